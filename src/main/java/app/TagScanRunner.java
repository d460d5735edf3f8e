package app;

import app.activity.DbProvider;
import app.activity.MediaPaths;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.widget.MsgBus;

/**
 * The tag part of a library scan: reads the tags, duration and art flag of every file whose tag_status is 0 into its
 * folder_files row, and marks it read (tag_status 1).
 */
public class TagScanRunner {
	private static final String TAG = "TagScanRunner";

	private final Context context;

	public TagScanRunner(Context context) {
		this.context = context;
	}

	/** Runs the tag scan for a scan intent (extra eraseTags: the tags of every file are read anew). */
	public void run(Intent intent) {
		SQLiteDatabase db = ((DbProvider)context.getApplicationContext().getSystemService("__DbAPI")).getWritableDatabase();
		if (intent.getBooleanExtra("eraseTags", false)) {
			// only the rows read below (of a folder): a stream row from a playlist keeps its title
			db.execSQL("UPDATE folder_files SET tag_status=0, title_tag=NULL, artist_tag=NULL, album_tag=NULL WHERE folder_id IN (SELECT _id FROM folders)");
		}
		int scanned = 0;
		try (SQLiteStatement update = db.compileStatement("UPDATE folder_files SET title_tag=?, artist_tag=?, album_tag=?, track_tag=?,"
						+ " year=?, duration=?, aa_status=?, album_id=?, artist_id=?, album_artist_id=?, composer_id=?, tag_status=1 WHERE _id=?");
				TagReader reader = new TagReader(context);
				Cursor c = db.rawQuery("SELECT folder_files._id, folders.path, folder_files.name, folder_files.file_type, folder_files.file_path, folder_files.tag_status FROM folder_files"
						+ " INNER JOIN folders ON folders._id=folder_files.folder_id ORDER BY folder_files._id", null)) {
			db.beginTransactionNonExclusive();
			try {
				while (c.moveToNext()) {
					// the row set stays the same while rows are marked read, so a refilled window keeps its place
					if (c.getInt(5) != 0) {
						continue;
					}
					String name = c.getString(2);
					// a provider's document is named by its own id (file_path), not by its folder's path and its name
					String path = MediaPaths.isAtPath(c.getString(1)) ? c.getString(4) : c.getString(1) + name;
					int res = reader.scan(path, null, c.getInt(3), 0x20 | 0x100);
					TagAndMeta tags = reader.tagAndMeta;
					update.bindString(1, (res & TagAndMeta.HAS_TAG) != 0 && tags.title != null ? tags.title : name);
					bindOrNull(update, 2, tags.artist);
					bindOrNull(update, 3, tags.album);
					update.bindLong(4, tags.track);
					update.bindLong(5, tags.getNormalizedYear());
					update.bindLong(6, tags.durationMS);
					update.bindLong(7, (res & TagAndMeta.HAS_AA) != 0 ? 1 : 0);
					bindId(update, 8, categoryId(db, "albums", "album", tags.album));
					bindId(update, 9, categoryId(db, "artists", "artist", tags.artist));
					bindId(update, 10, categoryId(db, "album_artists", "album_artist", tags.albumArtist != null ? tags.albumArtist : tags.artist));
					bindId(update, 11, categoryId(db, "composers", "composer", tags.composer));
					update.bindLong(12, c.getLong(0));
					update.executeUpdateDelete();
					String fileId = c.getString(0);
					db.delete("genre_entries", "folder_file_id=?", new String[] { fileId });
					// a tag of several genres ("Rock; Pop", named apart as the info screen links them) is in each
					for (String genreName : tags.genre != null ? tags.genre.split("\\s*[;/,]\\s*") : new String[0]) {
						long genre = categoryId(db, "genres", "genre", genreName);
						if (genre != 0) {
							ContentValues cv = new ContentValues();
							cv.put("genre_id", genre);
							cv.put("folder_file_id", fileId);
							db.insert("genre_entries", null, cv);
						}
					}
					scanned++;
				}
				countCategories(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		Log.w(TAG, "tags scanned files=" + scanned + " cause=" + intent.getStringExtra("cause"));
		// The library changed: media clients reload their lists
		MsgBus.Helper.fromContextOrNoop(context, R.id.bus_control).post(R.id.bus_msg_reload_tab_and_folders, 0, 0, null);
	}

	/** The id of the row of table named name (made when missing), 0 for no name. */
	private static long categoryId(SQLiteDatabase db, String table, String column, String name) {
		if (name == null || name.trim().isEmpty()) {
			return 0;
		}
		try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE " + column + "=? COLLATE NOCASE", new String[] { name })) {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		ContentValues cv = new ContentValues();
		cv.put(column, name);
		if (table.equals("album_artists")) {
			cv.put("album_artist_sort", name.toLowerCase());
		}
		cv.put("created_at", System.currentTimeMillis() / 1000);
		return db.insert(table, null, cv);
	}

	/** Counts each category's files, and drops the categories left without any. */
	private static void countCategories(SQLiteDatabase db) {
		String[][] categories = { { "albums", "album_id" }, { "artists", "artist_id" }, { "album_artists", "album_artist_id" },
				{ "composers", "composer_id" } };
		for (String[] cat : categories) {
			db.execSQL("UPDATE " + cat[0] + " SET num_files=(SELECT COUNT(*) FROM folder_files WHERE " + cat[1] + "=" + cat[0] + "._id)");
			db.execSQL("DELETE FROM " + cat[0] + " WHERE num_files=0");
		}
		db.execSQL("DELETE FROM genre_entries WHERE folder_file_id NOT IN (SELECT _id FROM folder_files)");
		db.execSQL("UPDATE genres SET num_files=(SELECT COUNT(*) FROM genre_entries WHERE genre_id=genres._id)");
		db.execSQL("DELETE FROM genres WHERE num_files=0");
	}

	private static void bindId(SQLiteStatement st, int index, long id) {
		if (id != 0) {
			st.bindLong(index, id);
		} else {
			st.bindNull(index);
		}
	}

	private static void bindOrNull(SQLiteStatement st, int index, String value) {
		if (value != null) {
			st.bindString(index, value);
		} else {
			st.bindNull(index);
		}
	}
}
