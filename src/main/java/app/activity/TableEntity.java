/*
 * Maps one app table to provider queries. getColumns serves the list, filtering on the one filter
 * column when there is one and ordering by the fixed sort order. buildQuery serves one row,
 * matching _id to the id read from path segment 1 of the uri.
 */
package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A plain table of rows kept by the app (eq presets, reverb presets, storages): its list, and one row by id
 * (".../#", path segment 1).
 */
public final class TableEntity extends Entities implements QueryEntity, Entities.SelectEntity {
	private final String table;
	private final String[] columns;
	private final String[] filterColumns;
	private final String sortOrder;

	public TableEntity(Uri uri, String table, String[] columns, String filterColumn, String sortOrder) {
		super(uri);
		this.table = table;
		this.columns = columns;
		// A single filter column becomes a one-element array. Without one, null is handed on to
		// appendFilter.
		this.filterColumns = filterColumn != null ? new String[] { filterColumn } : null;
		this.sortOrder = sortOrder;
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses) {
		qb.setTables(table);
		ListEntity.appendFilter(filter, filterColumns, where, args);
		// Slot 1 of clauses carries the sort order back to the caller that runs the query.
		clauses[1] = sortOrder;
		return columns;
	}

	@Override
	public String[] getDefaultColumns(int code) {
		return columns;
	}

	@Override
	public SQLiteQueryBuilder buildQuery(SQLiteQueryBuilder qb, Uri uri, int code, ArrayList<String> args, String[] projection) {
		qb.setTables(table);
		qb.appendWhere(table + "._id=?");
		args.add(Long.toString(ColumnNames.getPathSegmentLong(1, uri)));
		return qb;
	}
}
