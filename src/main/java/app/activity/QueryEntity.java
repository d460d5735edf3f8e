package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A list that RestProvider queries (match kind 0x1).
 */
public interface QueryEntity {
	/**
	 * Sets the tables (and its own where clause) on qb, adds the filter's clauses to where (when filter and where
	 * are given) and the selection arguments, in placeholder order, to args, and fills clauses with
	 * {groupBy, default sort order, default limit, having}. Returns the default projection.
	 */
	String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses);
}
