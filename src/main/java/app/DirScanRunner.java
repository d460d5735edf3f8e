package app;

import app.activity.DbProvider;
import app.activity.DeviceQuirks;
import app.activity.MediaPaths;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvobex.audioplayer.scanner.DirAndSAFScanner;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The folder part of a library scan: walks the configured music folders into the folders and folder_files tables. New and
 * changed files get tag_status 0, so the tag scan that follows reads them; folders and files no longer found are
 * deleted, and so are folders holding no media.
 */
public class DirScanRunner {
	private static final String TAG = "DirScanRunner";

	public static class Result {
		/** Media files found */
		public int files;
		/** The highest folder_files id after the scan */
		public long maxFilesId;
	}

	public Result result;
	private final Context context;

	public DirScanRunner(Context context) {
		this.context = context;
	}

	/**
	 * Runs the walk for a scan intent (extra fullRescan: every file's tags are read again; scanProviders: the folders
	 * reached through a document provider are walked too, else their rows are kept). A cancelled walk changes nothing
	 * and leaves no result.
	 */
	public void prepare(Intent intent) {
		SQLiteDatabase db = ((DbProvider)context.getApplicationContext().getSystemService("__DbAPI")).getWritableDatabase();
		String[] roots = DeviceQuirks.getRootPaths(context);
		boolean scanProviders = intent.getBooleanExtra("scanProviders", false);
		Walker walker = new Walker(context, db, System.currentTimeMillis() / 1000);
		db.beginTransactionNonExclusive();
		try {
			for (String root : roots) {
				if (MediaPaths.isAtPath(root) ? !scanProviders : !new java.io.File(root).isDirectory()) {
					Log.w(TAG, "skipping missing folder " + root);
					continue;
				}
				try {
					walker.scan(root, null);
				} catch (MediaPaths.PathNotFoundException ex) {
					Log.w(TAG, "skipping missing folder " + root);
				}
			}
			if (walker.isCancelled()) {
				Log.w(TAG, "folders scan cancelled");
				return;
			}
			// Folders not seen in this walk (their files go with them through folders_trigger)
			java.util.ArrayList<String> gone = new java.util.ArrayList<>();
			try (Cursor c = db.rawQuery("SELECT _id, path FROM folders WHERE is_cue=0", null)) {
				while (c.moveToNext()) {
					if (!walker.seen.contains(c.getLong(0)) && (scanProviders || !MediaPaths.isAtPath(c.getString(1)))) {
						gone.add(c.getString(0));
					}
				}
			}
			for (String id : gone) {
				db.delete("folders", "_id=?", new String[] { id });
			}
			if (intent.getBooleanExtra("fullRescan", false)) {
				db.execSQL("UPDATE folder_files SET tag_status=0");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			walker.close();
		}
		Result res = new Result();
		res.files = walker.files;
		res.maxFilesId = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM folder_files", null);
		result = res;
		Log.w(TAG, "folders scanned files=" + res.files);
		// The playlist files of the music folders, resolved against the library just walked
		new PlaylistScanRunner(context).run(intent);
	}

	/** What the walk passes along for one folder. */
	private static final class Folder {
		final Folder parent;
		long id;
		/** file name -> {_id, updated_at} of the rows the folder had */
		final HashMap<String, long[]> rows = new HashMap<>();
		int numFiles;
		int numSubfolders;

		Folder(Folder parent) {
			this.parent = parent;
		}
	}

	private static final class Walker extends DirAndSAFScanner {
		final SQLiteDatabase db;
		final long now;
		int files;
		/** The folders this walk saw */
		final HashSet<Long> seen = new HashSet<>();

		Walker(Context context, SQLiteDatabase db, long now) {
			super(context, true, null, false, true);
			this.db = db;
			this.now = now;
		}

		@Override
		public Object startDirectory(String path, String name, String mime, long id, int flags, Object passAlong) {
			Folder parent = (Folder)passAlong;
			Folder folder = new Folder(parent);
			String dirPath = path.endsWith("/") ? path : path + "/";
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			// the folder's own name, which playlists name it by
			cv.put("short_name", name);
			cv.put("parent_name", parent != null ? new java.io.File(path).getParentFile().getName() : null);
			cv.put("parent_id", parent != null ? parent.id : null);
			cv.put("dir_modified_at", id);
			cv.put("updated_at", now);
			try (Cursor c = db.rawQuery("SELECT _id FROM folders WHERE path=? AND is_cue=0", new String[] { dirPath })) {
				if (c.moveToFirst()) {
					folder.id = c.getLong(0);
					db.update("folders", cv, "_id=?", new String[] { Long.toString(folder.id) });
				}
			}
			if (folder.id == 0) {
				cv.put("path", dirPath);
				cv.put("sort_path", dirPath);
				cv.put("is_cue", 0);
				cv.put("created_at", now);
				folder.id = db.insert("folders", null, cv);
			}
			seen.add(folder.id);
			try (Cursor c = db.rawQuery("SELECT name, _id, updated_at FROM folder_files WHERE folder_id=?", new String[] { Long.toString(folder.id) })) {
				while (c.moveToNext()) {
					folder.rows.put(c.getString(0), new long[] { c.getLong(1), c.getLong(2) });
				}
			}
			return folder;
		}

		@Override
		public boolean fileFound(String path, int flags, int mediaType, int directoryDepth, long fileId, long dbId, String name, String title,
				String mime, Object passAlong) {
			Folder folder = (Folder)passAlong;
			long mtime = dbId;
			long[] row = folder.rows.remove(name);
			if (row == null || row[1] != mtime) {
				ContentValues cv = new ContentValues();
				cv.put("updated_at", mtime);
				cv.put("file_type", mediaType);
				cv.put("tag_status", 0);
				if (row == null) {
					int i = 0;
					while (i < name.length() && Character.isDigit(name.charAt(i))) {
						i++;
					}
					cv.put("track_number", i > 0 && i < 9 ? Integer.parseInt(name.substring(0, i)) : 0);
					while (i > 0 && i < name.length() && " .-_".indexOf(name.charAt(i)) >= 0) {
						i++;
					}
					cv.put("name", name);
					// the whole path, which playlists may name the file by
					cv.put("file_path", path);
					cv.put("name_without_number", name.substring(i));
					cv.put("folder_id", folder.id);
					cv.put("file_created_at", mtime);
					cv.put("created_at", now);
					db.insert("folder_files", null, cv);
				} else {
					db.update("folder_files", cv, "_id=?", new String[] { Long.toString(row[0]) });
				}
			}
			folder.numFiles++;
			files++;
			return true;
		}

		@Override
		public boolean endDirectory(String path, Object passAlong) {
			Folder folder = (Folder)passAlong;
			for (long[] gone : folder.rows.values()) {
				db.delete("folder_files", "_id=?", new String[] { Long.toString(gone[0]) });
			}
			if (folder.numFiles == 0 && folder.numSubfolders == 0) {
				db.delete("folders", "_id=?", new String[] { Long.toString(folder.id) });
			} else {
				ContentValues cv = new ContentValues();
				cv.put("num_files", folder.numFiles);
				cv.put("num_subfolders", folder.numSubfolders);
				db.update("folders", cv, "_id=?", new String[] { Long.toString(folder.id) });
				if (folder.parent != null) {
					folder.parent.numSubfolders++;
				}
			}
			return true;
		}
	}
}
