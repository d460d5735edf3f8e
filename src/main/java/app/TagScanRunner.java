package app;

import app.activity.DbProvider;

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
			db.execSQL("UPDATE folder_files SET tag_status=0, title_tag=NULL, artist_tag=NULL, album_tag=NULL");
		}
		int scanned = 0;
		try (SQLiteStatement update = db.compileStatement("UPDATE folder_files SET title_tag=?, artist_tag=?, album_tag=?, track_tag=?,"
						+ " year=?, duration=?, aa_status=?, tag_status=1 WHERE _id=?");
				TagReader reader = new TagReader(context);
				Cursor c = db.rawQuery("SELECT folder_files._id, folders.path, folder_files.name, folder_files.file_type FROM folder_files"
						+ " INNER JOIN folders ON folders._id=folder_files.folder_id WHERE folder_files.tag_status=0", null)) {
			db.beginTransactionNonExclusive();
			try {
				while (c.moveToNext()) {
					String name = c.getString(2);
					int res = reader.scan(c.getString(1) + name, null, c.getInt(3), 0x20 | 0x100);
					TagAndMeta tags = reader.tagAndMeta;
					update.bindString(1, (res & TagAndMeta.HAS_TAG) != 0 && tags.title != null ? tags.title : name);
					bindOrNull(update, 2, tags.artist);
					bindOrNull(update, 3, tags.album);
					update.bindLong(4, tags.track);
					update.bindLong(5, tags.getNormalizedYear());
					update.bindLong(6, tags.durationMS);
					update.bindLong(7, (res & TagAndMeta.HAS_AA) != 0 ? 1 : 0);
					update.bindLong(8, c.getLong(0));
					update.executeUpdateDelete();
					scanned++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		Log.w(TAG, "tags scanned files=" + scanned + " cause=" + intent.getStringExtra("cause"));
		// The library changed: media clients reload their lists
		MsgBus.Helper.fromContextOrNoop(context, R.id.bus_control).post(R.id.bus_msg_reload_tab_and_folders, 0, 0, null);
	}

	private static void bindOrNull(SQLiteStatement st, int index, String value) {
		if (value != null) {
			st.bindString(index, value);
		} else {
			st.bindNull(index);
		}
	}
}
