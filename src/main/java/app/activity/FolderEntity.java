/*
 * Describes the library's folders list for the uri registry: single folder rows by id, folder
 * lists filtered by parent and by whether they hold files, and category uris that lead to a
 * folder's files list. getColumns builds the list query and buildQuery builds the single-row
 * query, both by filling the given SQLiteQueryBuilder and args in step. The folder's files list is
 * kept in filesEntity, which getFilesEntity hands out as it was set.
 */
package app.activity;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;

/**
 * The library's folders, in path order. "no_empty=1" leaves out folders without files.
 */
public class FolderEntity extends ListEntity implements ListEntity.CategoryEntity, ListEntity.ReshufflingList, Entities.SelectEntity,
		Entities.TopLevel {
	static final String[] COLUMNS = {
			"folders._id", "folders.name", "folders.path", "folders.parent_name", "folders.num_files", "folders.parent_id",
			"folders.is_cue"
	};
	private static final String[] FILTER_COLUMNS = { "IFNULL(folders.name, '')", "IFNULL(folders.path, '')" };

	/** The files list of a folder */
	FilesEntity filesEntity;

	public FolderEntity(Uri uri) {
		super(uri, "folders");
	}

	/** The subfolders of a folder ("folders/5/folders"), of the storage roots for 0 */
	public Uri.Builder buildUri(long parentId) {
		return uri.buildUpon().appendEncodedPath(Long.toString(parentId)).appendEncodedPath("folders");
	}

	/** One folder row ("folders/5") */
	@Override
	public String[] getDefaultColumns(int code) {
		return COLUMNS;
	}

	@Override
	public SQLiteQueryBuilder buildQuery(SQLiteQueryBuilder qb, Uri uri, int code, ArrayList<String> args, String[] projection) {
		// The single row is picked by the id that parseId takes from the uri, e.g. "folders/5"
		// selects folder 5.
		qb.setTables("folders");
		qb.appendWhere("folders._id=?");
		args.add(Long.toString(parseId(uri)));
		return qb;
	}

	@Override
	public String getIdColumn() {
		return "folders._id";
	}

	@Override
	public String getNameColumn() {
		return "folders.name";
	}

	@Override
	public String getArtColumn() {
		return "folders.path";
	}

	@Override
	public int getIconResId() {
		return R.styleable.LibraryIcons_libIconFolders;
	}

	/**
	 * orderKey and pos play no part; the uri is only this list's uri plus the folder id and
	 * "files", e.g. "folders/5/files".
	 */
	@Override
	public Uri.Builder buildCategoryUri(long catId, long orderKey, int pos) {
		return uri.buildUpon().appendEncodedPath(Long.toString(catId)).appendEncodedPath("files");
	}

	@Override
	public String getCategoryName(SQLiteDatabase db, long id, int catType) {
		return DatabaseUtils.stringForQuery(db, "SELECT name FROM folders WHERE _id=?", new String[] { Long.toString(id) });
	}

	@Override
	public int getCategoryType() {
		return listType;
	}

	@Override
	public FilesEntity getFilesEntity() {
		return filesEntity;
	}

	/**
	 * Only folderId is used, so a track's files uri is always its folder's files list, whatever
	 * its album or artist ids.
	 */
	@Override
	public Uri resolveFilesUri(SQLiteDatabase db, long fileId, long folderId, long albumId, long artistId, long albumArtistId) {
		return buildCategoryUri(folderId, 0, -1).build();
	}

	/**
	 * A folder entry is its own parent here, so the id comes back unchanged whether or not
	 * hierFlat is set.
	 */
	@Override
	public long resolveParentId(SQLiteDatabase db, long entryId, boolean hierFlat) {
		return entryId;
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses) {
		qb.setTables("folders");
		// appendWhere adds raw text with no separator, so the " AND " below is added only when
		// this clause is already there.
		final boolean noEmpty = ColumnNames.getQueryParameterBoolean(uri, "no_empty");
		if(noEmpty) {
			qb.appendWhere("folders.num_files>0");
		}
		// Three segments means a subfolder list such as "folders/5/folders?no_empty=1", which
		// gives "folders.num_files>0 AND folders.parent_id=?" with the argument "5".
		if(uri.getPathSegments().size() == 3) {
			final long parentId = ColumnNames.getPathSegmentLong(1, uri);
			qb.appendWhere(noEmpty? " AND " : "");
			if(parentId != 0) {
				qb.appendWhere("folders.parent_id=?");
				args.add(Long.toString(parentId));
			} else {
				// Parent 0 stands for the storage roots, which are the folders with no parent row.
				qb.appendWhere("folders.parent_id IS NULL");
			}
		}
		appendFilter(filter, FILTER_COLUMNS, where, args);
		// sort_path orders the folders where it is set; otherwise the plain path is used, ignoring
		// case.
		clauses[1] = "IFNULL(folders.sort_path, folders.path) COLLATE NOCASE";
		return COLUMNS;
	}

	/** The files of a folder and its subfolders, as one list */
	public static class FlatFolder extends FilesEntity.FolderFilesEntity {
		public FlatFolder(Uri uri, String tables, String categoryColumn, String sortOrder, String entryIdColumn) {
			super(uri, tables, categoryColumn, sortOrder, entryIdColumn);
		}
	}
}
