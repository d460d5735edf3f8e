package app.activity;

import android.database.sqlite.SQLiteDatabase;

/**
 * A list whose rows RestProvider deletes through the list itself.
 */
public interface DeletableEntity {
	int delete(SQLiteDatabase db, int code, String where, String[] whereArgs);

	/** Files on this device (shown in the full library only) */
	interface Local {
	}

	/** Files of other devices or services (shown in the full library only) */
	interface Remote {
	}

	/** What a list change message carries when no list changed. */
	final class Placeholder {
	}
}
