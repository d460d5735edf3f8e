/*
 * Tests BrowserService, the app's media browser service, against a small library written straight
 * into its SQLite tables. setUp creates the service and then PlayerService from the intent that
 * creating the browser starts. One test connects a TestBrowserClient, browses the root, albums,
 * artists, playlists and the folder hierarchy, runs a text search and an album-focused search, and
 * posts library-change messages on the control bus to see which ids the client is told to reload.
 * The other passes a root child limit and expects a tab root cut to that size.
 */
package com.lanvobex.audioplayer.data.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.TestBrowserClient;

import app.activity.AppSettings;
import app.activity.DbProvider;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.widget.MsgBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserServiceTest {
	private Application app;
	private BrowserService service;

	/** A folder with a subfolder, three tracks with their albums and artist, and a playlist, as the scan leaves them. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The database comes from the app's own system service and is written directly, so the
		// rows are those the test lists rather than a scan's output.
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, num_files, parent_id) VALUES (1, 'Music', '/m/', '/m/', 2, NULL), (2, 'Live', '/m/Live/', '/m/Live/', 1, 1)");
		db.execSQL("INSERT INTO albums (_id, album, num_files) VALUES (1, 'Blue', 2), (2, 'Red', 1)");
		db.execSQL("INSERT INTO artists (_id, artist, num_files) VALUES (1, 'Ann', 3)");
		// In folder 1 the track numbers are 2 for Alpha and 1 for Beta, so lists ordered by track
		// put Beta first, as the album and folder lists below show.
		db.execSQL("INSERT INTO folder_files (_id, name, track_number, folder_id, title_tag, artist_tag, album_id, artist_id, album_tag) VALUES"
				+ " (1, 'a.mp3', 2, 1, 'Alpha', 'Ann', 1, 1, 'Blue'), (2, 'b.mp3', 1, 1, 'Beta', 'Ann', 1, 1, 'Blue'), (3, 'c.mp3', 1, 2, 'Gamma', 'Ann', 2, 1, 'Red')");
		db.execSQL("INSERT INTO playlists (_id, playlist, num_files) VALUES (1, 'Mix', 1)");
		// Playlist 1 holds only file 3, Gamma, which playlists/1 lists below.
		db.execSQL("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (1, 3, 0)");
		service = Robolectric.buildService(BrowserService.class).create().get();
		// the browser starts the player, whose media session its clients get
		Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create();
	}

	/** "id title flags" of each item (flags: p playable, b browsable) */
	private static List<String> items(List<MediaBrowserCompat.MediaItem> list) {
		List<String> out = new ArrayList<>();
		for(MediaBrowserCompat.MediaItem i : list) {
			// An item that is neither playable nor browsable gets an empty flag part, leaving a
			// trailing space.
			out.add(i.getMediaId() + " " + i.getDescription().getTitle() + " " + (i.isPlayable() ? "p" : "") + (i.isBrowsable() ? "b" : ""));
		}
		return out;
	}

	@Test
	public void clientBrowsesSearchesAndHearsOfChanges() throws Exception {
		// No hints are passed, so the client gets the ordinary "/" root rather than the tab root
		// of the other test.
		TestBrowserClient client = new TestBrowserClient(service, "com.example.player", null);
		MediaBrowserServiceCompat.BrowserRoot root = client.connect();
		assertEquals("/", root.getRootId());
		assertTrue(root.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));

		// Each browsed list starts with a playable "All songs shuffled" item with shf=2, whose
		// path names the files of that list: files for the root, albums/1/files for albums/1.
		assertEquals(List.of("files?shf=2 All songs shuffled p", "folders_hier Folders b", "albums Albums b", "artists Artists b", "genres Genres b",
				"playlists Playlists b"), items(client.browse("/")));
		assertEquals(List.of("albums?shf=2 All songs shuffled p", "albums/1 Blue b", "albums/2 Red b"), items(client.browse("albums")));
		assertEquals(List.of("albums/1/files?shf=2 All songs shuffled p", "albums/1/files/2 Beta p", "albums/1/files/1 Alpha p"),
				items(client.browse("albums/1")));
		// Artist 1 has all three tracks: Beta and Alpha from folder 1, then Gamma from folder 2.
		assertEquals(List.of("artists/1/files?shf=2 All songs shuffled p", "artists/1/files/2 Beta p", "artists/1/files/1 Alpha p",
				"artists/1/files/3 Gamma p"), items(client.browse("artists/1")));
		assertEquals(List.of("playlists?shf=2 All songs shuffled p", "playlists/1 Mix b"), items(client.browse("playlists")));
		assertEquals(List.of("playlists/1/files?shf=2 All songs shuffled p", "playlists/1/files/3 Gamma p"), items(client.browse("playlists/1")));
		// The folder hierarchy: subfolders, then the folder's tracks
		assertEquals(List.of("folders/0/folders?shf=2 All songs shuffled p", "folders_hier/1 Music b"), items(client.browse("folders_hier")));
		// Music's subfolder Live comes before Music's own tracks; Gamma lies in Live, so it is not
		// among them.
		assertEquals(List.of("folders/1/folders?shf=2 All songs shuffled p", "folders_hier/2 Live b", "folders/1/files/2 Beta p",
				"folders/1/files/1 Alpha p"), items(client.browse("folders_hier/1")));

		// The query "alp" finds only Alpha, whose title differs from it in case.
		assertEquals(List.of("files/1 Alpha p"), items(client.search("alp", null)));
		Bundle extras = new Bundle();
		extras.putString("android.intent.extra.focus", "vnd.android.cursor.item/album");
		extras.putString("query", "re");
		// With the album focus, "re" matches Red but not Blue, and the hit comes back as a
		// browsable album, not as files.
		assertEquals(List.of("albums/2 Red b"), items(client.search(null, extras)));
		// An empty query gives an empty list.
		assertEquals(List.of(), client.search("", null));

		// A library change reloads the root and the lists of the change
		int loads = client.loads.size();
		MsgBus control = MsgBus.Helper.fromContextOrThrow(app, R.id.bus_control);
		control.post(R.id.bus_msg_reload_tab_and_folders, 0, 0, null);
		client.awaitLoads(loads + 1);
		assertEquals("/", client.loads.get(loads));
		// With the playlists entity as payload, only the playlists id is reloaded.
		control.post(R.id.prefs_msg_changed_list_entities, 0, 0, AppSettings.from(app).playlists);
		client.awaitLoads(loads + 2);
		assertEquals("playlists", client.loads.get(loads + 1));
	}

	@Test
	public void tabsFitTheChildLimit() throws Exception {
		Bundle hints = new Bundle();
		// With a root limit of 3 the service answers with the _tabs_ root, whose list holds just
		// Library, Playlists and Albums.
		hints.putInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", 3);
		TestBrowserClient client = new TestBrowserClient(service, "com.example.car", hints);
		assertEquals("_tabs_", client.connect().getRootId());
		assertEquals(List.of("/ Library b", "playlists Playlists b", "albums Albums b"), items(client.browse("_tabs_")));
	}
}
