/*
 * Robolectric tests of the app's content provider through ContentResolver: library lists, query
 * parameters, writes, file access, batches and preference calls. setUp fills the library database
 * directly with two folders and three tracks, plus their albums, artist and genre. It also writes
 * a three-byte b.mp3 into the Music folder so that a file row can be opened. Each test builds URIs
 * under the root from AppSettings and reads one column of each result with column, so checks
 * compare plain string lists in cursor order. The preference test changes static settings fields
 * and puts them back in a finally block.
 */
package com.lanvobex.audioplayer.rest;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.activity.AppSettings;
import app.activity.DbProvider;
import app.activity.MediaPaths;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestProviderTest {
	private Application app;
	private ContentResolver cr;
	private SQLiteDatabase db;
	private Uri root;
	private File musicDir;

	/** Two folders with three tracks, as the scan leaves them, with their albums, artists and a genre. */
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		root = AppSettings.from(app).rootUri;
		// This is the database the provider serves, so rows written here are visible through the
		// resolver.
		db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		musicDir = new File(app.getFilesDir(), "Music");
		musicDir.mkdirs();
		try(FileOutputStream out = new FileOutputStream(new File(musicDir, "b.mp3"))) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// Folder paths end with a slash. Folder 1 points at the real Music directory so b.mp3 can
		// be opened; folder 2 points at a path with no files.
		String path = musicDir.getPath() + "/";
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, num_files) VALUES (1, 'Music', ?, ?, 2), (2, 'Empty', '/x/Empty/', '/x/Empty/', 0)",
				new Object[] { path, path });
		db.execSQL("INSERT INTO albums (_id, album, num_files) VALUES (1, 'Blue', 2), (2, 'Red', 1)");
		db.execSQL("INSERT INTO artists (_id, artist, num_files) VALUES (1, 'Ann', 3)");
		db.execSQL("INSERT INTO genres (_id, genre, num_files) VALUES (1, 'Jazz', 1)");
		// The shuffle order puts Beta first, then Gamma, then Alpha; Alpha is track 2 and Beta
		// track 1 in folder 1.
		db.execSQL("INSERT INTO folder_files (_id, name, track_number, folder_id, title_tag, album_id, artist_id, album_tag, shuffle_order) VALUES"
				+ " (1, 'a.mp3', 2, 1, 'Alpha', 1, 1, 'Blue', 3), (2, 'b.mp3', 1, 1, 'Beta', 1, 1, 'Blue', 1), (3, 'c.mp3', 1, 2, 'Gamma', 2, 1, 'Red', 2)");
		// Only Gamma is in the Jazz genre.
		db.execSQL("INSERT INTO genre_entries (genre_id, folder_file_id) VALUES (1, 3)");
	}

	/**
	 * Reads column col of every row as a string; a null cursor fails the assertion with the URI as
	 * the message.
	 */
	private List<String> column(Uri uri, int col, String sort) {
		List<String> res = new ArrayList<>();
		try(Cursor c = cr.query(uri, null, null, null, sort)) {
			assertNotNull(uri.toString(), c);
			while(c.moveToNext()) res.add(c.getString(col));
		}
		return res;
	}

	private Uri uri(String path) {
		// The path is appended to the root's text, so a query string stays part of the URI.
		return Uri.parse(root + path);
	}

	@Test
	public void appServesTheProviderAndItsLibrary() {
		assertSame(AppSettings.from(app), app.getSystemService("RestLibrary"));
		RestProvider provider = (RestProvider)app.getSystemService("__RestProvider");
		// The provider writes to the same database instance that the DbProvider service returns.
		assertSame(db, provider.getWritableDatabase());
		assertEquals("com.lanvobex.audioplayer.data", AppSettings.from(app).authority);
	}

	@Test
	public void queriesTheLibraryLists() {
		assertEquals(List.of("Music", "Empty"), column(uri("folders"), 1, null));
		// no_empty=1 drops folder 2, whose num_files is 0.
		assertEquals(List.of("Music"), column(uri("folders?no_empty=1"), 1, null));
		// A folder's files come in track order: Beta is track 1 and Alpha track 2.
		assertEquals(List.of("Beta", "Alpha"), column(uri("folders/1/files"), 2, null));
		assertEquals(List.of("Alpha", "Beta", "Gamma"), column(uri("files"), 2, null));
		assertEquals(List.of("Blue", "Red"), column(uri("albums"), 1, null));
		assertEquals(List.of("Beta", "Alpha"), column(uri("albums/1/files"), 2, null));
		assertEquals(List.of("Beta", "Alpha", "Gamma"), column(uri("artists/1/files"), 2, null));
		assertEquals(List.of("Jazz"), column(uri("genres"), 1, null));
		assertEquals(List.of("Gamma"), column(uri("genres/1/files"), 2, null));
		assertEquals(List.of(), column(uri("composers"), 1, null));
		assertEquals(List.of(), column(uri("album_artists"), 1, null));
		// Six reverb presets are listed even though the test inserted none.
		assertEquals(6, column(uri("reverb_presets"), 1, null).size());
		assertEquals(List.of("Small Room"), column(uri("reverb_presets/1"), 1, null));
		assertEquals(List.of("Bass boost", "Flat", "Treble boost"), column(uri("eq_presets"), 1, null));
		// Column 0 of a single file row is its _id.
		assertEquals(List.of("2"), column(uri("files/2"), 0, null));
		assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), column(uri("folder_files"), 1, null));
		// An unknown path gives a null cursor rather than an exception.
		assertEquals(null, cr.query(uri("nothing"), null, null, null, null));
	}

	@Test
	public void queryParametersFilterLimitAndShuffle() {
		// each word of the filter must match; the caller's selection and arguments come after the filter's
		assertEquals(List.of("Alpha"), column(uri("files?flt=alp"), 2, null));
		// 'a' matches all three titles, and the caller's folder 2 selection leaves only Gamma.
		try(Cursor c = cr.query(uri("files?flt=a"), null, "folder_files.folder_id=?", new String[] { "2" }, null)) {
			assertEquals(1, c.getCount());
		}
		// lim=1,2 reads as offset 1 and count 2, which skips Alpha; lim=1 alone is a count of one.
		assertEquals(List.of("Beta", "Gamma"), column(uri("files?lim=1,2"), 2, null));
		assertEquals(List.of("Alpha"), column(uri("files?lim=1"), 2, null));
		// "shs" orders by the list's shuffle order
		assertEquals(List.of("Beta", "Gamma", "Alpha"), column(uri("files?shs=1"), 2, "folder_files.title_tag"));
		try {
			// A limit part that isn't a number is rejected with IllegalArgumentException.
			cr.query(uri("files?lim=1,x"), null, null, null, null);
			fail();
		} catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void playlistsQueueAndPresetsAreWritten() {
		ContentValues v = new ContentValues();
		v.put("playlist", "Mix");
		Uri playlist = cr.insert(uri("playlists"), v);
		// The new playlist's URI carries its row id, 1.
		assertEquals(uri("playlists/1"), playlist);
		Uri entries = uri("playlists/1/files");
		for(long fileId : new long[] { 3, 1 }) {
			v = new ContentValues();
			v.put("folder_file_id", fileId);
			assertNotNull(cr.insert(entries, v));
		}
		// Entries are listed in insertion order, file 3 then file 1, not by title.
		assertEquals(List.of("Gamma", "Alpha"), column(entries, 2, null));
		// Column 2 of the playlist row counts its entries: 2 here, and 1 after the delete below.
		assertEquals(List.of("2"), column(uri("playlists"), 2, null));
		assertEquals(1, cr.delete(entries, "playlist_entries.folder_file_id=?", new String[] { "3" }));
		assertEquals(List.of("1"), column(uri("playlists"), 2, null));
		v = new ContentValues();
		v.put("sort", 5);
		// Updating through the entries URI touches the one remaining entry.
		assertEquals(1, cr.update(entries, v, null, null));
		assertEquals(1, cr.delete(uri("playlists"), "playlist=?", new String[] { "Mix" }));
		// Deleting the playlist also removed its entries.
		assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "playlist_entries"));

		v = new ContentValues();
		v.put("folder_file_id", 2);
		assertNotNull(cr.insert(uri("queue"), v));
		assertEquals(List.of("Beta"), column(uri("queue"), 2, null));
		assertEquals(1, cr.delete(uri("queue"), null, null));

		v = new ContentValues();
		v.put("title_tag", "Beta 2");
		assertEquals(1, cr.update(uri("files/2"), v, null, null));
		assertEquals(List.of("Beta 2"), column(uri("files/2"), 2, null));
		v = new ContentValues();
		v.put("name", "Hall");
		v.put("_data", "EnvironmentalReverb;roomLevel=0");
		// The inserted preset gets id 7, after the six presets already listed.
		assertEquals(uri("reverb_presets/7"), cr.insert(uri("reverb_presets"), v));
		assertEquals(1, cr.delete(uri("reverb_presets/7"), null, null));
		// deleting a folder deletes its files
		assertEquals(1, cr.delete(uri("folders"), "_id=?", new String[] { "2" }));
		assertEquals(List.of("Alpha", "Beta 2"), column(uri("files"), 2, null));
		try {
			// A delete on the bare files URI throws IllegalArgumentException.
			cr.delete(uri("files"), null, null);
			fail();
		} catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void playlistCountsLeaveOutEntriesWhoseFileLeftTheLibrary() {
		ContentValues v = new ContentValues();
		v.put("playlist", "Mix");
		cr.insert(uri("playlists"), v);
		Uri entries = uri("playlists/1/files");
		for(long fileId : new long[] { 3, 1 }) {
			v = new ContentValues();
			v.put("folder_file_id", fileId);
			cr.insert(entries, v);
		}
		// c.mp3 leaves the library with its folder, then a track is added
		assertEquals(1, cr.delete(uri("folders"), "_id=?", new String[] { "2" }));
		// v still holds folder_file_id 1 from the loop; put replaces it with 2.
		v.put("folder_file_id", 2);
		cr.insert(entries, v);
		String counts = "SELECT num_files || ' of ' || num_all_files FROM playlists";
		// num_all_files counts all three entries, while num_files counts only the two whose file
		// is still in the library.
		assertEquals("2 of 3", android.database.DatabaseUtils.stringForQuery(db, counts, null));
		assertEquals(1, cr.delete(entries, "playlist_entries.folder_file_id=?", new String[] { "1" }));
		// Removing file 1's entry leaves file 2 and the orphaned entry of file 3, which gives 1 of
		// 2.
		assertEquals("1 of 2", android.database.DatabaseUtils.stringForQuery(db, counts, null));
	}

	@Test
	public void fileRowsHaveATypeAndOpen() throws IOException {
		// A file row has an audio type, and a list URI has a row type.
		assertEquals("audio/*", cr.getType(uri("files/2")));
		assertEquals("vnd.android.cursor.item/vnd.lanvobex.row", cr.getType(uri("folders")));
		// the app opens a library file through its content path, as any other
		ParcelFileDescriptor pfd = MediaPaths.openDescriptor(app, uri("files/2").toString(), "r");
		try(InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
			// The descriptor reads the three bytes that setUp wrote to b.mp3, which sits under
			// folder 1's path.
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		try {
			cr.openFileDescriptor(uri("files/1"), "r"); // a.mp3 isn't on the disk
			fail();
		} catch(java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void batchAndBulkInsertRunInOneTransaction() throws Exception {
		ContentValues a = new ContentValues();
		a.put("folder_file_id", 1);
		ContentValues b = new ContentValues();
		b.put("folder_file_id", 2);
		// Both rows go in, and the count returned is 2.
		assertEquals(2, cr.bulkInsert(uri("queue"), new ContentValues[] { a, b }));
		assertEquals(List.of("Alpha", "Beta"), column(uri("queue"), 2, null));

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newDelete(uri("queue")).build());
		ops.add(ContentProviderOperation.newDelete(uri("files")).build());
		try {
			// The second delete fails, and the first delete must be undone with it.
			cr.applyBatch(root.getAuthority(), ops);
			fail();
		} catch(IllegalArgumentException | OperationApplicationException expected) {
		}
		// the failed batch left the queue as it was
		assertEquals(2, column(uri("queue"), 0, null).size());
		ops.remove(1);
		// Without the failing delete the batch runs, and its single result counts the two queue
		// rows removed.
		assertEquals(2, cr.applyBatch(root.getAuthority(), ops)[0].count.intValue());
	}

	@Test
	public void preferencesAreReadAndWrittenByCall() {
		Bundle set = new Bundle();
		set.putInt("queue_start", 3);
		set.putBoolean("title_filename", true);
		set.putInt("not_a_preference", 1);
		// set_preference returns a bundle of the prior values of the keys it applied.
		Bundle prior = cr.call(root, "set_preference", null, set);
		try {
			checkPreferences(prior);
		} finally {
			// These static fields outlive the test's Application, so they are reset even when a
			// check fails.
			TypedPrefs.queue_start = 1;
			AppSettings.Settings.title_filename = false;
		}
	}

	private void checkPreferences(Bundle prior) {
		assertNotNull(prior);
		// An unknown key is not reported back.
		assertFalse(prior.containsKey("not_a_preference"));
		// Queued main-thread work runs before the static fields are read.
		shadowOf(Looper.getMainLooper()).idle();
		// the app's settings follow
		assertEquals(3, TypedPrefs.queue_start);
		assertTrue(AppSettings.Settings.title_filename);

		Bundle keys = new Bundle();
		// A key with a null value asks for that one preference, and the answer holds only it.
		keys.putString("queue_start", null);
		Bundle got = cr.call(root, "preference", null, keys);
		assertEquals(1, got.size());
		assertEquals(3, got.getInt("queue_start"));
		// Null extras return all preferences, title_filename among them.
		assertTrue(cr.call(root, "preference", null, null).getBoolean("title_filename"));
	}
}
