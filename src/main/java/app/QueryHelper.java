package app;

import app.activity.ListEntity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

/**
 * Runs library searches.
 */
public final class QueryHelper {
	/** The rows of the search's list that its text matches (as the list's own filter does), in the list's order. */
	public static Cursor query(SQLiteDatabase db, EntityQuery query, String[] columns) {
		final ListEntity list = (ListEntity)query.entity;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final StringBuilder where = new StringBuilder();
		final ArrayList<String> args = new ArrayList<>();
		final String[] clauses = new String[4];
		if(list.getColumns(db, list.getUri(), qb, query.text, where, args, clauses) == null) {
			return null;
		}
		return qb.query(db, columns, where.length() > 0 ? where.toString() : null, args.toArray(new String[0]), clauses[0], clauses[3], clauses[1], clauses[2]);
	}
}
