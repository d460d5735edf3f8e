package app.activity;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersDbHelperTest {
	/** Each table with the columns that the app's code reads or writes. */
	private static final String[][] SCHEMA = {
			{ "folders", "_id", "volume_id", "name", "parent_name", "path", "thumb", "num_files", "parent_id", "is_cue", "short_name",
					"sort_path", "shuffle_order", "played_at", "created_at", "updated_at" },
			{ "folder_files", "_id", "name", "name_without_number", "track_number", "track_number_alt", "tag_status", "track_tag",
					"folder_id", "title_tag", "artist_tag", "album_tag", "duration", "updated_at", "file_type", "file_created_at",
					"created_at", "meta", "wave", "rating", "played_at", "played_fully_at", "played_times", "last_pos", "album_id",
					"artist_id", "album_artist_id", "composer_id", "file_path", "shuffle_order", "bit_rate", "cue_folder_id", "offset_ms" },
			{ "raw_files", "_id", "track_number", "track_tag", "tag_status", "wave", "path", "name", "name_without_number", "title_tag",
					"album_tag", "album", "artist_tag", "artist", "duration", "file_type", "aa_status", "bit_rate" },
			{ "playlists", "_id", "playlist", "mtime", "created_at", "updated_at", "num_files", "num_all_files", "shuffle_order" },
			{ "playlist_entries", "_id", "playlist_id", "folder_file_id", "sort", "folder_path", "file_name" },
			{ "queue", "_id", "folder_file_id", "created_at", "sort", "shuffle_order" },
			{ "albums", "_id", "album", "num_files", "shuffle_order" },
			{ "artists", "_id", "artist", "num_files", "shuffle_order" },
			{ "album_artists", "_id", "album_artist", "num_files", "shuffle_order" },
			{ "composers", "_id", "composer", "num_files", "shuffle_order" },
			{ "genres", "_id", "genre", "num_files", "shuffle_order" },
			{ "genre_entries", "_id", "genre_id", "folder_file_id" },
			{ "eq_presets", "_id", "name", "preset", "_data", "bind_to_speaker", "bind_to_wired", "bind_to_bt", "bind_to_usb",
					"bind_to_other", "bind_to_cc" },
			{ "reverb_presets", "_id", "name", "_data" },
			{ "storages", "_id", "path", "path_hash", "updated_at" },
			{ "milk_preset_containers", "_id", "uri", "uri_extra", "type", "name" },
			{ "milk_presets", "_id", "parent_id", "fragment", "name", "author", "rating", "shuffle_order", "updated_at" },
	};

	@Test
	public void newDatabaseHasTheWholeSchemaAt216() {
		Application app = RuntimeEnvironment.getApplication();
		// The provider comes from the app's custom system service name, the same way the app code
		// reaches it.
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		assertEquals(216, db.getVersion());
		for(String[] table : SCHEMA) {
			Set<String> columns = new HashSet<>();
			// In each table_info row, column 1 is the column name.
			try(Cursor c = db.rawQuery("PRAGMA table_info(" + table[0] + ")", null)) {
				while(c.moveToNext()) columns.add(c.getString(1));
			}
			for(int i = 1; i < table.length; i++) {
				// The failure message names the missing column as table.column.
				assertTrue(table[0] + "." + table[i], columns.contains(table[i]));
			}
		}
		// the standard reverb presets are seeded
		try(Cursor c = db.rawQuery("SELECT name FROM reverb_presets ORDER BY _id", null)) {
			assertEquals(6, c.getCount());
		}
	}

	@Test
	public void upgradeRequestsARescanOnlyWhenAStepChangedTheLibrary() {
		Application app = RuntimeEnvironment.getApplication();
		FoldersDbHelper helper = new FoldersDbHelper(app);
		// Only the stored version number goes back; reopening then runs every upgrade step from
		// 200 to 216.
		helper.getWritableDatabase().setVersion(200);
		helper.close();
		// Clears earlier service starts, so only what the upgrade starts is seen.
		shadowOf(app).clearStartedServices();

		// no step after 200 touches the library
		helper = new FoldersDbHelper(app);
		assertEquals(216, helper.getWritableDatabase().getVersion());
		// No service started: the steps from 200 on don't touch the library.
		assertNull(shadowOf(app).getNextStartedService());
		// Moving to 134 makes the next open run step 135.
		helper.getWritableDatabase().setVersion(134);
		helper.close();

		// step 135 adds bit rates, which the scan fills in
		helper = new FoldersDbHelper(app);
		// Opening the database runs the upgrade, and that starts the scan.
		helper.getWritableDatabase();
		Intent scan = shadowOf(app).getNextStartedService();
		assertNotNull(scan);
		assertEquals("com.lanvobex.audioplayer.ACTION_SCAN_DIRS", scan.getAction());
		// The cause extra marks the scan as coming from the migration.
		assertEquals("db migration", scan.getStringExtra("cause"));
		helper.close();
	}
}
