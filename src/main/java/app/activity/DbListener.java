package app.activity;

import android.database.sqlite.SQLiteDatabase;

/**
 * A holder of a writable database that others reach through it.
 */
public interface DbListener {
	SQLiteDatabase getWritableDatabase();
}
