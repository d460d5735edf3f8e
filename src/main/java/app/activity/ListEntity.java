package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A library list: a query over one main table whose rows the list shows.
 */
public abstract class ListEntity extends Entities implements QueryEntity {
	/** The table of the listed rows; its shuffle_order column orders a shuffled list. */
	protected final String table;

	protected ListEntity(Uri uri, String table) {
		super(uri);
		this.table = table;
	}

	/** The order of the shuffled list (the "shs" query parameter). */
	public String getSortOrder() {
		return table + ".shuffle_order";
	}

	/** The list without a filter (match kind 0x2). */
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] q4) {
		return getColumns(db, uri, qb, null, null, args, q4);
	}

	/** Adds the filter's LIKE clauses over columns to where and args, when there is a filter. */
	static void appendFilter(String filter, String[] columns, StringBuilder where, ArrayList<String> args) {
		if(filter != null && where != null) {
			ColumnNames.appendLikeClauses(filter, columns, where, args);
		}
	}
}
