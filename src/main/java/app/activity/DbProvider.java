package app.activity;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hands out the library database (folders.db).
 */
public interface DbProvider {
	SQLiteDatabase getReadableDatabase();

	SQLiteDatabase getWritableDatabase();
}
