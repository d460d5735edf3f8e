package app.activity;

import android.database.sqlite.SQLiteDatabase;

/**
 * Playlist rows kept in step with their entries.
 */
public final class PlaylistDb {
	/** num_all_files: the playlist's entries; num_files: those whose file is still in the library. */
	public static void updateCounts(SQLiteDatabase db, long playlistId) {
		db.execSQL("UPDATE playlists SET num_all_files=(SELECT COUNT(*) FROM playlist_entries WHERE playlist_id=?1),"
				+ " num_files=(SELECT COUNT(*) FROM playlist_entries INNER JOIN folder_files ON folder_files._id=playlist_entries.folder_file_id"
				+ " WHERE playlist_id=?1) WHERE _id=?1", new Object[] {playlistId});
	}
}
