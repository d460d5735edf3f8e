package app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.activity.ColumnNames;

import java.util.ArrayList;

/**
 * The queries of the visualizer preset provider (MilkRestProvider). Preset cursors start and end with the
 * preset id.
 */
public final class PresetQueries {
	private PresetQueries() {}

	private static final String TABLES = "milk_presets INNER JOIN milk_preset_containers ON milk_preset_containers._id=milk_presets.parent_id";
	private static final String[] COLUMNS = {
			"milk_presets._id", "milk_presets.name", "milk_presets.author", "milk_presets.fragment", "milk_presets.rating",
			"milk_preset_containers.name", "milk_presets._id"
	};
	private static final String[] FILTER_COLUMNS = { "IFNULL(milk_presets.name, '')", "IFNULL(milk_presets.author, '')" };

	/** All presets; the filter flt (when there is one) goes to sbFlt and args. queryOut: {groupBy, sort, limit}. */
	public static String[] buildAllQuery(SQLiteQueryBuilder qb, String flt, StringBuilder sbFlt, ArrayList<String> args, String[] queryOut) {
		qb.setTables(TABLES);
		if(flt != null && sbFlt != null) {
			ColumnNames.appendLikeClauses(flt, FILTER_COLUMNS, sbFlt, args);
		}
		queryOut[1] = "milk_presets.name COLLATE NOCASE";
		return COLUMNS;
	}

	/** The preset whose id is the uri's path segment 1. */
	public static String[] buildIdQuery(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] queryOut) {
		qb.setTables(TABLES);
		qb.appendWhere("milk_presets._id=?");
		args.add(Long.toString(ColumnNames.getPathSegmentLong(1, uri)));
		return COLUMNS;
	}

	/** The presets of the built-in container ("compiled:"), in name order. */
	public static Cursor queryCompiledPresets(SQLiteDatabase db) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES);
		qb.appendWhere("milk_preset_containers.uri='compiled:'");
		return qb.query(db, COLUMNS, null, null, null, null, "milk_presets.name COLLATE NOCASE");
	}
}
