package app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The visualizer preset tables: preset containers (a folder, an archive, the built-in set) and their presets.
 * Held in the library database (folders.db); this helper keeps them in milk.db when the preset provider runs
 * without the library.
 */
public final class MilkDbHelper extends SQLiteOpenHelper {
	public MilkDbHelper(Context context) {
		super(context, "milk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS milk_preset_containers (_id INTEGER PRIMARY KEY, uri TEXT NOT NULL,"
				+ " uri_extra TEXT NOT NULL DEFAULT '', type INTEGER NOT NULL DEFAULT 0, name TEXT, updated_at INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS milk_preset_containers_uri ON milk_preset_containers(uri)");
		db.execSQL("CREATE TABLE IF NOT EXISTS milk_presets (_id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL,"
				+ " fragment TEXT NOT NULL, name TEXT, author TEXT, rating INTEGER NOT NULL DEFAULT 0,"
				+ " shuffle_order INTEGER NOT NULL DEFAULT 0, updated_at INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS milk_presets_parent_id ON milk_presets(parent_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS milk_presets_fragment ON milk_presets(fragment)");
		db.execSQL("CREATE TRIGGER IF NOT EXISTS milk_preset_containers_trigger DELETE ON milk_preset_containers"
				+ " BEGIN DELETE FROM milk_presets WHERE parent_id=old._id; END");
	}
}
