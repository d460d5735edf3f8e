package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The library's folders, in path order. "no_empty=1" leaves out folders without files.
 */
public class FolderEntity extends ListEntity {
	static final String[] COLUMNS = {
			"folders._id", "folders.name", "folders.path", "folders.parent_name", "folders.num_files", "folders.parent_id",
			"folders.is_cue"
	};
	private static final String[] FILTER_COLUMNS = { "IFNULL(folders.name, '')", "IFNULL(folders.path, '')" };

	public FolderEntity(Uri uri) {
		super(uri, "folders");
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] q4) {
		qb.setTables("folders");
		if(ColumnNames.getQueryParameterBoolean(uri, "no_empty")) {
			qb.appendWhere("folders.num_files>0");
		}
		appendFilter(filter, FILTER_COLUMNS, where, args);
		q4[1] = "IFNULL(folders.sort_path, folders.path) COLLATE NOCASE";
		return COLUMNS;
	}
}
