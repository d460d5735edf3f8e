package app.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;

import com.lanvobex.audioplayer.rest.RestProvider;

import java.util.ArrayList;

/**
 * The playlists: a list of the playlists table, and (Entry) the tracks of one playlist in playlist order.
 * A playlist's num_files follows its entries as they are added and removed here.
 */
public class PlaylistsTable extends CategoryList implements Entities.InsertEntity {
	public PlaylistsTable(Uri uri) {
		super(uri, "playlists", "playlist");
	}

	/** A new playlist (values hold at least "playlist", its name), stamped with the time in seconds. */
	@Override
	public long insert(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		long now = System.currentTimeMillis() / 1000;
		for(String key : new String[] { "created_at", "updated_at", "mtime" }) {
			if(!v.containsKey(key)) {
				v.put(key, now);
			}
		}
		return db.insert("playlists", null, v);
	}

	/** Deletes the playlists that match where, with their entries. */
	public static int delete(SQLiteDatabase db, String where, String[] whereArgs) {
		String ids = "SELECT _id FROM playlists" + (where == null ? "" : " WHERE " + where);
		db.execSQL("DELETE FROM playlist_entries WHERE playlist_id IN (" + ids + ")", whereArgs == null ? new String[0] : whereArgs);
		return db.delete("playlists", where, whereArgs);
	}

	static void updateNumFiles(SQLiteDatabase db, String playlistId) {
		db.execSQL("UPDATE playlists SET num_files=(SELECT COUNT(*) FROM playlist_entries INNER JOIN folder_files ON folder_files._id=playlist_entries.folder_file_id WHERE playlist_id=?),"
				+ " num_all_files=(SELECT COUNT(*) FROM playlist_entries WHERE playlist_id=?), updated_at=? WHERE _id=?",
				new Object[] { playlistId, playlistId, System.currentTimeMillis() / 1000, playlistId });
	}

	/**
	 * The entries of the playlist whose id is path segment 1 ("playlists/3/files"): tracks in entry order with
	 * the entry id last. An insert appends a track (folder_file_id) at the end, a delete removes entries.
	 */
	public static class Entry extends FilesEntity implements Entities.InsertEntity, DeletableEntity {
		public Entry(Uri uri) {
			super(uri, "playlist_entries INNER JOIN folder_files ON folder_files._id=playlist_entries.folder_file_id"
					+ " LEFT JOIN folders ON folders._id=folder_files.folder_id",
					"playlist_entries.playlist_id", "playlist_entries.sort", "playlist_entries._id");
		}

		@Override
		public long insert(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values) {
			String playlistId = Long.toString(ColumnNames.getPathSegmentLong(1, uri));
			ContentValues v = new ContentValues(values);
			v.put("playlist_id", playlistId);
			if(!v.containsKey("sort")) {
				v.put("sort", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(sort), 0) + 1 FROM playlist_entries WHERE playlist_id=?",
						new String[] { playlistId }));
			}
			long id = db.insert("playlist_entries", null, v);
			if(id > 0) {
				updateNumFiles(db, playlistId);
			}
			return id;
		}

		/** The track of the entry entityId, 0 when there is none */
		public long resolveFileId(SQLiteDatabase db, long entityId) {
			try {
				return DatabaseUtils.longForQuery(db, "SELECT folder_file_id FROM playlist_entries WHERE _id=?", new String[] { Long.toString(entityId) });
			} catch(SQLiteDoneException e) {
				return 0;
			}
		}

		/** Deletes the entries that match where (e.g. "playlist_entries._id=?"). */
		@Override
		public int delete(SQLiteDatabase db, int code, String where, String[] whereArgs) {
			ArrayList<String> playlistIds = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT DISTINCT playlist_id FROM playlist_entries" + (where == null ? "" : " WHERE " + where), whereArgs);
			try {
				while(c.moveToNext()) {
					playlistIds.add(c.getString(0));
				}
			} finally {
				c.close();
			}
			int count = db.delete("playlist_entries", where, whereArgs);
			if(count > 0) {
				for(String playlistId : playlistIds) {
					updateNumFiles(db, playlistId);
				}
			}
			return count;
		}
	}
}
