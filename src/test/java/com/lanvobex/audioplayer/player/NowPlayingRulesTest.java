package com.lanvobex.audioplayer.player;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.MsgBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activity.AppSettings;
import app.activity.DbProvider;
import app.activity.MediaPaths;
import app.activity.NowPlayingController;
import app.activity.Track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Now playing's rules, on the scanned test library (folders A: a1 a2 a3, B: b1 b2), as the player service drives them */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingRulesTest {
	private Application app;
	private SQLiteDatabase db;
	private NowPlayingController npc;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestLibrary.scan(app, TestLibrary.make(app, null));
		db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		npc = new NowPlayingController(app, AppSettings.from(app), null, MsgBus.Helper.fromContextOrThrow(app, R.id.bus_app), new MediaPaths.SafResolver());
		npc.postCreate();
	}

	@After
	public void tearDown() {
		npc.release();
		TypedPrefs.queue_start = 1;
		TypedPrefs.queue_end = 0;
	}

	private long id(String title) {
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM folder_files WHERE title_tag=?", new String[]{ title });
	}

	private Uri track(String title) {
		long folder = DatabaseUtils.longForQuery(db, "SELECT folder_id FROM folder_files WHERE _id=?", new String[]{ Long.toString(id(title)) });
		return AppSettings.from(app).folders.getUri().buildUpon().appendEncodedPath(Long.toString(folder)).appendEncodedPath("files")
				.appendEncodedPath(Long.toString(id(title))).build();
	}

	private String title() {
		return npc.getTrack().title;
	}

	@Test
	public void repeatModesListEndAndCategoryWrap() {
		assertEquals(1, npc.toUri(track("a3"), false, -1, false, null));
		assertEquals("a3", title());
		assertEquals(3, npc.getTrack().count);
		// the next-track text tells what the end of the list brings
		assertEquals(app.getString(R.string.np_info_stop), npc.getTrack().nextInfo);

		// at the list's end: a track's end stops, a skip goes on into the next folder
		assertEquals(-3, npc.next(true, false));
		assertEquals("a3", title());
		assertEquals(2, npc.next(false, false));
		assertEquals("b1", title());

		// repeat track replays only at a track's end; list repeat wraps; repeat 2 advances into the next folder, which wraps
		npc.setRepeatMode(3);
		assertEquals(3, npc.next(true, false));
		assertEquals("b1", title());
		assertEquals(1, npc.next(false, false));
		assertEquals("b2", title());
		npc.setRepeatMode(1);
		assertEquals(1, npc.next(true, false));
		assertEquals("b1", title());
		npc.setRepeatMode(2);
		npc.toPos(1);
		assertEquals(2, npc.next(true, false));
		assertEquals("a1", title());

		// back from a folder's first track: the previous folder's last one
		npc.setRepeatMode(0);
		assertEquals(2, npc.prev());
		assertEquals("b2", title());
		assertEquals(2, npc.prevCategory());
		assertEquals("a1", title());
	}

	@Test
	public void shuffleAllSpansTheLibraryAndLeavingItReturnsToTheTracksFolder() {
		npc.toUri(track("a2"), false, -1, false, null);
		// a new order is drawn and played from its start
		assertTrue(npc.setShuffleMode(1, false));
		assertEquals(5, npc.getTrack().count);
		assertEquals(0, npc.getTrack().position);
		assertFalse(npc.supportsCategoryNavigation());

		String shuffled = title();
		assertTrue(npc.setShuffleMode(0, false));
		assertEquals(shuffled, title());
		assertEquals(shuffled.startsWith("a")? 3 : 2, npc.getTrack().count);
		assertEquals(shuffled.charAt(1) - '1', npc.getTrack().position);
		assertTrue(npc.supportsCategoryNavigation());

		// shuffled within the list, list repeat draws a new order at the end (and says so first)
		npc.toUri(track("a2"), false, -1, false, null);
		npc.setShuffleMode(2, false);
		assertEquals(3, npc.getTrack().count);
		npc.setRepeatMode(1);
		npc.toPos(2);
		assertEquals(app.getString(R.string.np_info_list_reshuffle), npc.getTrack().nextInfo);
		assertTrue(npc.next(true, false) > 0);
		assertEquals(3, npc.getTrack().count);
	}

	/** The new order is drawn around the playing track: it stays current, and at the list's end it heads the new order */
	@Test
	public void reshuffleKeepsThePlayingTrackAndListRepeatDoesNotReplayTheFinishedOne() {
		for(int i = 0; i < 5; i++) {
			npc.toUri(track("a3"), false, -1, false, null);
			npc.setShuffleMode(1, false);
			assertEquals("a3", title());
			assertEquals(5, npc.getTrack().count);
			npc.setShuffleMode(0, false);
		}
		npc.setShuffleMode(1, false);
		npc.setRepeatMode(1);
		for(int i = 0; i < 5; i++) {
			npc.toPos(4);
			String finished = title();
			assertTrue(npc.next(true, false) > 0);
			assertEquals(1, npc.getTrack().position);
			assertFalse(finished.equals(title()));
			npc.prev();
			assertEquals(finished, title());
		}

		// shuffle within folder A draws the order of A's tracks only
		String orderOfB = "SELECT group_concat(shuffle_order) FROM folder_files WHERE title_tag LIKE 'b%'";
		String before = DatabaseUtils.stringForQuery(db, orderOfB, null);
		npc.toUri(track("a3"), false, -1, false, null);
		npc.setShuffleMode(2, false);
		assertEquals("a3", title());
		assertEquals(3, npc.getTrack().count);
		assertEquals(before, DatabaseUtils.stringForQuery(db, orderOfB, null));
	}

	/** A playlist's uri names its entry, not the track: shuffle-all still keeps the entry's track */
	@Test
	public void shuffleAllFromAPlaylistKeepsThePlayingTrack() {
		ContentValues v = new ContentValues();
		v.put("playlist", "mix");
		Uri entries = AppSettings.from(app).playlists.buildCategoryUri(db.insert("playlists", null, v), 0, -1).build();
		// entries b2, b1, a3... so entry 1 is b2 while track 1 is a1
		for(String t : new String[]{ "b2", "b1", "a3", "a2", "a1" }) {
			v.clear();
			v.put("folder_file_id", id(t));
			app.getContentResolver().insert(entries, v);
		}
		npc.toUri(entries.buildUpon().appendEncodedPath("1").build(), false, -1, false, null);
		assertEquals("b2", title());
		npc.setShuffleMode(1, false);
		assertEquals("b2", title());
	}

	@Test
	public void pendingQueueStartsAfterTheSongAndItsEndReturnsToTheList() {
		TypedPrefs.queue_start = 2;
		TypedPrefs.queue_end = 1;
		npc.toUri(track("a1"), false, -1, false, null);
		ContentValues v = new ContentValues();
		v.put("folder_file_id", id("b2"));
		assertNotNull(app.getContentResolver().insert(AppSettings.from(app).queueEntity.getUri(), v));
		assertFalse(npc.onQueueUpdated(true));

		assertEquals(2, npc.next(true, false));
		assertEquals("b2", title());
		assertEquals(AppSettings.from(app).queueEntity.getListType(), npc.getTrack().listType);

		// played through: back to the list, past the track the queue interrupted
		db.execSQL("UPDATE folder_files SET played_at=? WHERE _id=?", new Object[]{ System.currentTimeMillis() + 1000, id("b2") });
		assertEquals(2, npc.next(true, false));
		assertEquals("a2", title());
		assertEquals(3, npc.getTrack().count);
	}

	/** A stored waveform of 401 to 403 bytes is 100 floats, the rest ignored */
	@Test
	public void waveformWithTrailingBytesStillBuildsTheTrack() {
		db.execSQL("UPDATE folder_files SET wave=? WHERE _id IN (?, ?)", new Object[]{ new byte[400], id("a1"), id("a2") });
		db.execSQL("UPDATE folder_files SET wave=? WHERE _id=?", new Object[]{ new byte[403], id("a3") });
		npc.toUri(track("a1"), false, -1, false, null);
		npc.next(false, false);
		npc.next(false, false);
		Track t = npc.getTrack();
		assertNotNull(t);
		assertEquals("a3", t.title);
		assertEquals(100, t.wave.length);
	}
}
