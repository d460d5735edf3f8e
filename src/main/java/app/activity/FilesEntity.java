package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A list of tracks (folder_files rows): all of them, or those of one category whose id is the uri's path
 * segment 1 (".../folders/5/files" lists folder 5). Lists of entries (playlists, the queue) end their
 * projection with the entry id.
 */
public class FilesEntity extends ListEntity {
	static final String FILES_AND_FOLDERS = "folder_files INNER JOIN folders ON folders._id=folder_files.folder_id";
	static final String[] COLUMNS = {
			"folder_files._id", "folder_files.name", "folder_files.title_tag", "folder_files.artist_tag",
			"folder_files.album_tag", "folder_files.duration", "folder_files.track_number", "folder_files.folder_id",
			"folders.path", "folder_files.rating", "folder_files.played_at", "folder_files.file_type"
	};
	private static final String[] FILTER_COLUMNS = {
			"IFNULL(folder_files.title_tag, '')", "IFNULL(folder_files.artist_tag, '')", "IFNULL(folder_files.album_tag, '')", "IFNULL(folder_files.name, '')"
	};

	private final String tables;
	private final String categoryColumn;
	private final String sortOrder;
	private final String[] columns;

	/**
	 * @param categoryColumn the column that equals the uri's path segment 1, or null for all tracks
	 * @param entryIdColumn the entry id appended to the projection, or null
	 */
	public FilesEntity(Uri uri, String tables, String categoryColumn, String sortOrder, String entryIdColumn) {
		super(uri, "folder_files");
		this.tables = tables;
		this.categoryColumn = categoryColumn;
		this.sortOrder = sortOrder;
		if(entryIdColumn != null) {
			columns = new String[COLUMNS.length + 1];
			System.arraycopy(COLUMNS, 0, columns, 0, COLUMNS.length);
			columns[COLUMNS.length] = entryIdColumn;
		} else {
			columns = COLUMNS;
		}
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] q4) {
		qb.setTables(tables);
		if(categoryColumn != null) {
			qb.appendWhere(categoryColumn + "=?");
			args.add(Long.toString(ColumnNames.getPathSegmentLong(1, uri)));
		}
		appendFilter(filter, FILTER_COLUMNS, where, args);
		q4[1] = sortOrder;
		return columns;
	}
}
