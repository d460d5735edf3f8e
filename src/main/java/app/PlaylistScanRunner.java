package app;

import app.activity.AppSettings;
import app.activity.DbProvider;
import app.activity.DeviceQuirks;
import app.activity.FileNameUtils;
import app.activity.MediaPaths;
import app.activity.PlaylistDb;
import app.activity.PlaylistProcessor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.MsgBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The playlist part of a library scan: playlist files (PlaylistProcessor.EXTENSIONS) in the music folders become
 * playlists whose entries are resolved against the library. A changed file is parsed again (every one with the
 * extras resolvePlaylists or reparsePlaylists), and a playlist whose file is gone is removed. A change is announced on
 * the control bus (prefs_msg_changed_list_entities with the playlists list).
 */
public class PlaylistScanRunner {
	private static final String TAG = "PlaylistScanRunner";

	private final Context context;

	public PlaylistScanRunner(Context context) {
		this.context = context;
	}

	public void run(Intent intent) {
		final boolean sync = intent.getBooleanExtra("resolvePlaylists", false) || intent.getBooleanExtra("reparsePlaylists", false);
		final SQLiteDatabase db = ((DbProvider)context.getApplicationContext().getSystemService("__DbAPI")).getWritableDatabase();

		final ArrayList<String> found = new ArrayList<>();
		for(String root : DeviceQuirks.getRootPaths(context)) {
			find(new File(root), found);
		}
		// path -> {_id, mtime} of the playlists imported from files
		final HashMap<String, long[]> known = new HashMap<>();
		try(Cursor c = db.rawQuery("SELECT path, _id, mtime FROM playlists WHERE path IS NOT NULL", null)) {
			while(c.moveToNext()) {
				known.put(c.getString(0), new long[] {c.getLong(1), c.getLong(2)});
			}
		}

		int changed = 0;
		db.beginTransactionNonExclusive();
		try(PlaylistProcessor processor = new PlaylistProcessor(context, db, new MediaPaths.SafResolver(), System.currentTimeMillis() / 1000)) {
			for(String path : found) {
				final long[] row = known.remove(path);
				if(row != null) {
					if(processor.refreshPlaylist(Long.toString(row[0]), (int)row[1], path, sync, TypedPrefs.pl_import_ratings)) {
						PlaylistDb.updateCounts(db, row[0]);
						changed++;
					}
				} else {
					final long id = processor.createPlaylist(path, path, FileNameUtils.stripExtension(FileNameUtils.getName(path)));
					if(id != 0) {
						final ContentValues cv = new ContentValues();
						cv.put("path", path);
						db.update("playlists", cv, "_id=?", new String[] {Long.toString(id)});
						changed++;
					}
				}
			}
			// Not found under the music folders: removed when the file is gone.
			for(java.util.Map.Entry<String, long[]> e : known.entrySet()) {
				final String id = Long.toString(e.getValue()[0]);
				if(processor.refreshPlaylist(id, (int)e.getValue()[1], e.getKey(), false, TypedPrefs.pl_import_ratings)
						|| DatabaseUtils.queryNumEntries(db, "playlists", "_id=?", new String[] {id}) == 0) {
					changed++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.w(TAG, "playlists found=" + found.size() + " changed=" + changed);
		if(changed > 0) {
			MsgBus.Helper.fromContextOrNoop(context, R.id.bus_control).post(R.id.prefs_msg_changed_list_entities, 0, 0, AppSettings.from(context).playlists);
		}
	}

	private static void find(File dir, ArrayList<String> out) {
		final File[] files = dir.listFiles();
		if(files == null) return;
		for(File f : files) {
			if(f.isDirectory()) {
				find(f, out);
			} else {
				final String ext = FileNameUtils.getExtension(f.getName()).toLowerCase(Locale.ROOT);
				for(String e : PlaylistProcessor.EXTENSIONS) {
					if(e.equals(ext)) {
						out.add(f.getPath());
						break;
					}
				}
			}
		}
	}
}
