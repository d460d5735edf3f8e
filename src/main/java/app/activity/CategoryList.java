package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A list of one category table (albums, artists, album artists, composers, genres, playlists) in name order;
 * "no_empty=1" leaves out the rows without files.
 */
public class CategoryList extends ListEntity {
	private final String nameColumn;
	private final String[] columns;

	public CategoryList(Uri uri, String table, String nameColumn) {
		super(uri, table);
		this.nameColumn = table + '.' + nameColumn;
		columns = new String[] { table + "._id", this.nameColumn, table + ".num_files" };
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] q4) {
		qb.setTables(table);
		if(ColumnNames.getQueryParameterBoolean(uri, "no_empty")) {
			qb.appendWhere(table + ".num_files>0");
		}
		appendFilter(filter, new String[] { nameColumn }, where, args);
		q4[1] = nameColumn + " COLLATE NOCASE";
		return columns;
	}
}
