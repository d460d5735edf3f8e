package app.activity;

import android.database.sqlite.SQLiteDatabase;

/**
 * A list whose rows RestProvider deletes through the list itself.
 */
public interface DeletableEntity {
	int delete(SQLiteDatabase db, int code, String where, String[] whereArgs);
}
