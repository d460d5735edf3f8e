package app.activity;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lanvobex.audioplayer.rest.RestProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * The folder_files table itself: its plain rows ("folder_files"), one file row ("files/#") with the file's
 * content, and the removal of folders with their files.
 */
public final class FolderFilesTable implements Entity, Entities.SelectEntity, Entities.FileEntity {
	private static final String[] COLUMNS = {
			"folder_files._id", "folder_files.name", "folder_files.folder_id", "folder_files.title_tag", "folder_files.artist_tag",
			"folder_files.album_tag", "folder_files.duration", "folder_files.track_number", "folder_files.file_type"
	};
	private static final String[] FILTER_COLUMNS = { "IFNULL(folder_files.name, '')", "IFNULL(folder_files.title_tag, '')" };
	private static final String PATH_QUERY = "SELECT CASE WHEN folder_files.file_path LIKE '@%' THEN folder_files.file_path"
			+ " ELSE folders.path||folder_files.name END FROM folder_files"
			+ " INNER JOIN folders ON folders._id=folder_files.folder_id WHERE folder_files._id=?";

	/** The rows of folder_files, joined with their folders when joinFolders; see QueryEntity.getColumns. */
	public String[] getColumns(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses, boolean joinFolders) {
		qb.setTables(joinFolders ? FilesEntity.FILES_AND_FOLDERS : "folder_files");
		ListEntity.appendFilter(filter, FILTER_COLUMNS, where, args);
		clauses[1] = "folder_files._id";
		return COLUMNS;
	}

	@Override
	public String[] getDefaultColumns(int code) {
		return FilesEntity.COLUMNS;
	}

	@Override
	public SQLiteQueryBuilder buildQuery(SQLiteQueryBuilder qb, Uri uri, int code, ArrayList<String> args, String[] projection) {
		qb.setTables(FilesEntity.FILES_AND_FOLDERS);
		qb.appendWhere("folder_files._id=?");
		args.add(Long.toString(ColumnNames.getLastPathSegmentLong(uri)));
		return qb;
	}

	@Override
	public String getMimeType(int code) {
		return "audio/*";
	}

	/** Opens the file of the row: a file system path directly, a document or content path through MediaPaths. */
	@Override
	public ParcelFileDescriptor openFile(RestProvider provider, Uri uri, String mode) throws FileNotFoundException {
		String path;
		try {
			path = DatabaseUtils.stringForQuery(provider.getReadableDatabase(), PATH_QUERY,
					new String[] { Long.toString(ColumnNames.getLastPathSegmentLong(uri)) });
		} catch(RuntimeException e) {
			throw new FileNotFoundException("no file row uri=" + uri);
		}
		ParcelFileDescriptor pfd = path.startsWith("/")
				? ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode))
				: MediaPaths.openDescriptor(provider.getContext(), path, mode);
		if(pfd == null) {
			throw new FileNotFoundException("can't open " + path);
		}
		return pfd;
	}

	/** Deletes the folders that match where; their files go with them (folders_trigger), and so do the files' queue entries. */
	public static int delete(SQLiteDatabase db, String where, String[] whereArgs) {
		int count = db.delete("folders", where, whereArgs);
		if(count > 0) {
			db.execSQL("DELETE FROM queue WHERE folder_file_id NOT IN (SELECT _id FROM folder_files)");
		}
		return count;
	}
}
