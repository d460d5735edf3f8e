/*
 * Tests the info dialog, the tag editor, the stream address editor and the library links they
 * open, on a library built by the app's own scan of one generated MP3. library() writes the file
 * with jaudiotagger, adds a two-value genre, points the music folder setting at it, scans, and
 * keeps the track and folder ids that later steps use. open() starts the dialog as the app does
 * and waits for its background load by queuing a latch on the same executor, then idling the main
 * looper. Links are followed on the window bus, which gets a command only once the dialog loses
 * focus.
 */
package com.lanvobex.audioplayer.dialogs;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activity.AppSettings;
import app.activity.ArtDownloader;
import app.activity.BackgroundExecutor;
import app.activity.ExternalLinks;
import app.activity.ExtraSpan;
import app.activity.TitleFormatter;

import com.lanvobex.audioplayer.AudioBrowserActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.TestFiles;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.TestScan;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.player.data.IdAndPath;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoActivityTest.FdBitmapFactory.class)
public class InfoActivityTest {
	/**
	 * Host fix: Android's decodeFileDescriptor leaves the descriptor to its owner, the host's closes it, and the owner's
	 * own close later (the album art's TagAndMeta) would then close a descriptor opened since. Decodes its bytes instead.
	 */
	@Implements(BitmapFactory.class)
	public static class FdBitmapFactory extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
			try {
				// Reads the bytes through a new stream on the same descriptor and does not close
				// that stream here, so closing the descriptor stays with its owner.
				byte[] data = new FileInputStream(fd).readAllBytes();
				return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch(IOException e) {
				// A failed read gives null, the same result as a failed decode.
				return null;
			}
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private File track;
	private long id;
	private long folderId;
	/**
	 * Byte count of the cover PNG, which the info screen must show in its art size line.
	 */
	private int artSize;

	/** The library: one tagged track with a 20x10 PNG cover, scanned by the app's scan */
	@Before
	public void library() throws Exception {
		// A blank 20x10 image encoded as PNG becomes the embedded cover; its width and height
		// appear again in aart_size.
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		File music = new File(app.getFilesDir(), "Music");
		artSize = png.size();
		// Written under Music/A with title a1, Artist A, Album A, track 1 and the cover bytes,
		// values the asserts below expect.
		track = TestFiles.mp3(music, "A/01 a1.mp3", 100, "a1", "Artist A", "Album A", 1, png.toByteArray());
		AudioFile af = AudioFileIO.read(track);
		// Two genres in one field, split by "; ", which the info screen shows as one line with a
		// link for each.
		af.getTag().setField(FieldKey.GENRE, "Rock; Pop");
		af.commit();
		// Storage permission is granted before the scan runs.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The scan takes its folder from this setting, so only the test's Music folder is scanned.
		TypedPrefs.music_folders = music.getPath();
		TestScan.run(app, new Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").putExtra("cause", "test"));
		// The library holds just this one file, so the first row gives both ids.
		try(Cursor c = app.getContentResolver().query(files(), new String[] { "folder_files._id", "folder_files.folder_id" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			id = c.getLong(0);
			folderId = c.getLong(1);
		}
	}

	private Uri files() {
		return AppSettings.from(app).filesEntity.getUri();
	}

	/**
	 * Updates one column of the track's row through the content provider; the tests use it to set
	 * play stats or the file type before opening the screen.
	 */
	private void setRow(String column, long value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		app.getContentResolver().update(ContentUris.withAppendedId(files(), id), cv, null, null);
	}

	/** Opens the info screen as the app does (for the track, or null for the current one) and waits for its load */
	private ActivityController<InfoActivity> open(IdAndPath item) throws Exception {
		// ExternalLinks queues the start, and the next started activity is that intent, built into
		// the screen below.
		ExternalLinks.launch(app, "dialogs.InfoActivity", 0, 0, item);
		ActivityController<InfoActivity> c = Robolectric.buildActivity(InfoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		CountDownLatch loaded = new CountDownLatch(1);
		// The latch task is queued after the screen's load on the same executor; awaiting it and
		// then idling the main looper lets the loaded values reach the views.
		BackgroundExecutor.executor.execute(loaded::countDown);
		loaded.await();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static String text(InfoActivity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** What the window is told on bus_window */
	private List<Object> window(int cmd) {
		List<Object> got = new ArrayList<>();
		// Keeps only the given command's payloads; the subscription lasts for the rest of the
		// test.
		MsgBus.Helper.subscribeTo(app, R.id.bus_window, (bus, what, a1, a2, obj) -> { if(what == cmd) got.add(obj); });
		return got;
	}

	@Test
	public void showsLibraryTrackTagsFileArtAndStats() throws Exception {
		setRow("played_times", 3);
		// A time two hours back, which the stats line shows as "2 hr. ago".
		setRow("played_at", System.currentTimeMillis() - 2 * 3600 * 1000);

		InfoActivity a = open(new IdAndPath(id, track.getPath())).get();
		assertEquals("a1", text(a, R.id.fl_title));
		assertEquals("Artist A", text(a, R.id.fl_artist));
		assertEquals("Album A", text(a, R.id.fl_album));
		assertEquals("Rock; Pop", text(a, R.id.fl_genre));
		assertEquals("1", text(a, R.id.fl_track));
		assertEquals(track.getPath(), text(a, R.id.fl_file));
		// The format line is matched by pattern and case-insensitively; whatever follows the
		// channel count is not checked.
		assertTrue(text(a, R.id.fl_format), text(a, R.id.fl_format).matches("(?i)mp3, 128 kbps, 44100 Hz, 2 ch, .*"));
		assertEquals("00:02", text(a, R.id.fl_duration));
		// "WxH TYPE (size)"; the host's image decoder leaves the type out
		assertTrue(text(a, R.id.aart_size), text(a, R.id.aart_size).matches("20x10 .*\\(" + artSize + " bytes\\)"));
		assertEquals("3", text(a, R.id.stats_count));
		assertEquals("2 hr. ago", text(a, R.id.stats_last));
		// A supported file type gives a visible, enabled action button;
		// writeIsRefusedForUnsupportedFormat shows the other case.
		assertTrue(a.findViewById(R.id.but_action).isShown() && a.findViewById(R.id.but_action).isEnabled());
	}

	@Test
	public void showsCurrentTrackAndClosesWithoutOne() throws Exception {
		// With no track playing, opening for the current track finishes the screen at once.
		assertTrue(open(null).get().isFinishing());

		// the player plays the track
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2600, 0));
		// The track's URI under its folder, folders/<folderId>/files/<id>, built from the ids the
		// scan produced.
		Uri folderTrack = AppSettings.from(app).folders.getUri().buildUpon().appendPath(Long.toString(folderId)).appendPath("files")
				.appendPath(Long.toString(id)).build();
		Intent play = new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY).setData(folderTrack)
				.setComponent(PlayerService.getComponentName(app));
		// startCommand delivers the play intent; idling runs the player's posted work before the
		// screen asks for the current track.
		Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		InfoActivity a = open(null).get();
		assertFalse(a.isFinishing());
		assertEquals("a1", text(a, R.id.fl_title));
		assertEquals(track.getPath(), text(a, R.id.fl_file));
	}

	@Test
	public void writeOpensEditorThatWritesTagsAndLibraryRescans() throws Exception {
		// the app's window, which the info dialog leaves the editing to
		Robolectric.buildActivity(StartupActivity.class).setup();
		ActivityController<InfoActivity> info = open(new IdAndPath(id, track.getPath()));
		info.get().findViewById(R.id.but_action).performClick();
		assertTrue(info.get().isFinishing());
		// Losing focus after finishing is when the dialog passes on its action; the link test
		// shows nothing reaches the window bus before it.
		info.windowFocusChanged(false);

		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(AudioFileDetailsActivity.class.getName(), edit.getComponent().getClassName());
		AudioFileDetailsActivity editor = Robolectric.buildActivity(AudioFileDetailsActivity.class, edit).setup().get();
		TextView title = editor.findViewById(R.id.fl_title);
		assertEquals("a1", title.getText().toString());
		title.setText("New title");
		assertTrue(editor.findViewById(R.id.but_save).isShown());
		editor.findViewById(R.id.but_save).performClick();
		// The toast confirms the write before the file itself is read back.
		assertEquals(app.getString(R.string.info_tags_written), ShadowToast.getTextOfLatestToast());

		assertEquals("New title", AudioFileIO.read(track).getTag().getFirst(FieldKey.TITLE));
		assertEquals("Artist A", AudioFileIO.read(track).getTag().getFirst(FieldKey.ARTIST));
		// Saving started a scan service; running it updates the library row checked next.
		TestScan.run(app, shadowOf(app).getNextStartedService());
		try(Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(files(), id), new String[] { "folder_files.title_tag" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("New title", c.getString(0));
		}
	}

	@Test
	public void reloadArtSearchesTheWebWhoseAddressIsBlanked() throws Exception {
		Robolectric.buildActivity(StartupActivity.class).setup();
		open(new IdAndPath(id, track.getPath())).get().findViewById(R.id.but_reload).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		CountDownLatch searched = new CountDownLatch(1);
		BackgroundExecutor.executor.execute(searched::countDown);
		searched.await();
		// the search url is the bare query (its address is blanked): refused before any connection, nothing shown
		ShadowLog.LogItem log = ShadowLog.getLogsForTag("ArtLoader").get(0);
		// The error logged under ArtLoader says the search URL has no scheme, and the stack shows
		// it was thrown in ArtDownloader.searchUrls.
		assertTrue(log.throwable.getMessage(), log.throwable.getMessage().contains("no scheme was found for Artist"));
		assertTrue(Arrays.stream(log.throwable.getStackTrace()).anyMatch(e -> e.toString().startsWith(ArtDownloader.class.getName() + ".searchUrls(")));
		// No album art is set in the service's state after the failed search.
		assertNull(StateBus.Helper.fromContextMainThOrThrow(app, R.id.stateBusServiceId).getObjectState(R.id.state_album_art));
	}

	@Test
	public void writeIsRefusedForUnsupportedFormat() throws Exception {
		// A file_type that the editor does not take: the tags still show, but the write button is
		// disabled.
		setRow("file_type", 17);
		InfoActivity a = open(new IdAndPath(id, track.getPath())).get();
		assertEquals("a1", text(a, R.id.fl_title));
		assertFalse(a.findViewById(R.id.but_action).isEnabled());
	}

	@Test
	public void editorReportsTagsItCannotWrite() throws Exception {
		Intent edit = new Intent(app, AudioFileDetailsActivity.class).putExtra("id", id).putExtra("path", track.getPath());
		AudioFileDetailsActivity editor = Robolectric.buildActivity(AudioFileDetailsActivity.class, edit).setup().get();
		// Deleting the file after the editor has loaded makes the save fail.
		assertTrue(track.delete());
		editor.findViewById(R.id.but_save).performClick();
		assertEquals(app.getString(R.string.info_tags_not_written), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		// A failed write starts no rescan.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void editorRefusesAMistypedNumberAndKeepsTheFilesTags() throws Exception {
		AudioFile af = AudioFileIO.read(track);
		af.getTag().setField(FieldKey.YEAR, "1999");
		af.commit();
		Intent edit = new Intent(app, AudioFileDetailsActivity.class).putExtra("id", id).putExtra("path", track.getPath());
		AudioFileDetailsActivity editor = Robolectric.buildActivity(AudioFileDetailsActivity.class, edit).setup().get();
		TextView year = editor.findViewById(R.id.fl_year);
		assertEquals("1999", year.getText().toString());
		year.setText("19x9");
		editor.findViewById(R.id.but_save).performClick();
		// A year that is not a number is refused before writing: the editor stays open and the
		// file keeps 1999.
		assertEquals(app.getString(R.string.info_year_not_number), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals("1999", AudioFileIO.read(track).getTag().getFirst(FieldKey.YEAR));
		// The year is restored so that only the track number is wrong on the next save.
		year.setText("1999");
		((TextView)editor.findViewById(R.id.fl_track)).setText("1x");
		editor.findViewById(R.id.but_save).performClick();
		assertEquals(app.getString(R.string.info_track_not_number), ShadowToast.getTextOfLatestToast());
		// The refused track number leaves the file's track at 1.
		assertEquals("1", AudioFileIO.read(track).getTag().getFirst(FieldKey.TRACK));
	}

	@Test
	public void linksOpenTheLibraryBrowserAtTheirName() throws Exception {
		// Subscribed before any link is clicked, so the list gathers every browse command in
		// order.
		List<Object> browse = window(R.id.cmd_show_audiobrowser_at_uri);
		AppSettings lib = AppSettings.from(app);

		// a genre of several: one link each
		ActivityController<InfoActivity> c = open(new IdAndPath(id, track.getPath()));
		TextView genre = c.get().findViewById(R.id.fl_genre);
		ExtraSpan[] genres = ((Spanned)genre.getText()).getSpans(0, genre.length(), ExtraSpan.class);
		// "Rock; Pop" gives two link spans; index 1 is Pop.
		assertEquals(2, genres.length);
		genres[1].onClick(genre);
		assertTrue(c.get().isFinishing());
		// Nothing reaches the window bus until the dialog loses focus on the next line.
		assertTrue(browse.isEmpty());
		c.windowFocusChanged(false);
		assertEquals(lib.genres.getUri().buildUpon().appendQueryParameter("name", "Pop").build(), browse.get(0));

		// the artist line as a whole
		c = open(new IdAndPath(id, track.getPath()));
		c.get().findViewById(R.id.fl_artist).performClick();
		c.windowFocusChanged(false);
		assertEquals(lib.artists.getUri().buildUpon().appendQueryParameter("name", "Artist A").build(), browse.get(1));

		// the file's folder
		c = open(new IdAndPath(id, track.getPath()));
		TextView file = c.get().findViewById(R.id.fl_file);
		ExtraSpan[] folder = ((Spanned)file.getText()).getSpans(0, file.length(), ExtraSpan.class);
		// The folder link spans from the start of the text to the end of the parent directory's
		// path.
		assertEquals(track.getParent(), file.getText().subSequence(0, ((Spanned)file.getText()).getSpanEnd(folder[0])).toString());
		folder[0].onClick(file);
		c.windowFocusChanged(false);
		// The folder link's URI is the library root with the file's full path as its name.
		assertEquals(lib.getUri().buildUpon().appendQueryParameter("name", track.getPath()).build(), browse.get(2));
	}

	@Test
	public void artistLinkOpensTheLibraryAtTheArtistWhoseTrackPlays() throws Exception {
		Robolectric.buildActivity(StartupActivity.class).setup();
		ActivityController<InfoActivity> info = open(new IdAndPath(id, track.getPath()));
		info.get().findViewById(R.id.fl_artist).performClick();
		info.windowFocusChanged(false);

		// The artist link starts AudioBrowserActivity at that artist, whose one row is the test
		// track.
		AudioBrowserActivity lib = Robolectric.buildActivity(AudioBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Artist A", lib.getTitle().toString());
		ViewGroup rows = (ViewGroup)((ViewGroup)lib.findViewById(R.id.library_list)).getChildAt(0);
		assertEquals(1, rows.getChildCount());
		assertEquals("a1", ((TextView)rows.getChildAt(0)).getText().toString());
		assertEquals(track.getPath(), playTapped(rows.getChildAt(0)));
	}

	/** The path of the track that the player plays for a tapped row of the library screen */
	private String playTapped(android.view.View row) {
		row.performClick();
		Intent play = null;
		// Empties the started-service queue and keeps the last intent, which must be the play
		// command.
		for(Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) play = i;
		assertEquals(PlayerService.CMD_OPEN_TO_PLAY, play.getIntExtra("cmd", 0));

		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2600, 0));
		Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The current-track state holds a TitleFormatter whose track path names the file being
		// played.
		TitleFormatter playing = StateBus.Helper.fromContextMainThOrThrow(app, R.id.stateBusServiceId).getObjectState(R.id.state_current_track);
		return playing.track.path;
	}

	@Test
	public void libraryListsEachGenreOfATagAndPlaysAPlaylistsTappedTrack() throws Exception {
		AppSettings lib = AppSettings.from(app);
		// "Rock; Pop": the info screen's Pop link lists the track
		AudioBrowserActivity pop = Robolectric.buildActivity(AudioBrowserActivity.class,
				new Intent().setData(lib.genres.getUri().buildUpon().appendQueryParameter("name", "Pop").build())).setup().get();
		assertEquals("Pop", pop.getTitle().toString());
		ViewGroup rows = (ViewGroup)((ViewGroup)pop.findViewById(R.id.library_list)).getChildAt(0);
		assertEquals("a1", ((TextView)rows.getChildAt(0)).getText().toString());

		// a playlist whose track is its second entry, after a stream
		ContentValues row = new ContentValues();
		row.put("playlist", "mix");
		android.database.sqlite.SQLiteDatabase db = ((app.activity.DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		// A new empty playlist; its id builds the URI for its entries.
		long mix = db.insertOrThrow("playlists", null, row);
		Uri entries = lib.playlists.buildCategoryUri(mix, 0, -1).build();
		row.clear();
		row.put("name", "http://radio.example/live");
		row.put("folder_id", folderId);
		row.put("file_type", 23);
		row.put("track_number", 0);
		// A folder_files row with a URL as its name, inserted so that it becomes entry 0 of the
		// playlist and the track entry 1.
		long stream = db.insertOrThrow("folder_files", null, row);
		for(long file : new long[] { stream, id }) {
			row.clear();
			row.put("folder_file_id", file);
			// Entries go in through the provider in this order, stream first, then the track.
			app.getContentResolver().insert(entries, row);
		}
		AudioBrowserActivity list = Robolectric.buildActivity(AudioBrowserActivity.class, new Intent().setData(entries)).setup().get();
		rows = (ViewGroup)((ViewGroup)list.findViewById(R.id.library_list)).getChildAt(0);
		// Row 1 is the track, listed after the stream.
		assertEquals("a1", ((TextView)rows.getChildAt(1)).getText().toString());
		assertEquals(track.getPath(), playTapped(rows.getChildAt(1)));
	}

	@Test
	public void streamUrlEditLandsInItsRowUnlessRefused() throws Exception {
		ContentValues stream = new ContentValues();
		stream.put("name", "http://radio.example/live");
		stream.put("folder_id", folderId);
		stream.put("file_type", 23);
		stream.put("track_number", 0);
		long streamId = ((app.activity.DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase().insertOrThrow("folder_files", null, stream);
		ActivityController<InfoActivity> info = open(new IdAndPath(streamId, "http://radio.example/live"));
		info.get().findViewById(R.id.but_action).performClick();
		info.windowFocusChanged(false);

		EditNameActivity edit = Robolectric.buildActivity(EditNameActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextView url = edit.findViewById(R.id.app_text);
		assertEquals("http://radio.example/live", url.getText().toString());
		url.setText("ftp://radio.example/live");
		// An ftp address is refused: the editor stays open and the row keeps its old URL; the
		// https one below is accepted and saved.
		edit.findViewById(android.R.id.button1).performClick();
		assertFalse(edit.isFinishing());
		assertEquals("http://radio.example/live", name(streamId));
		url.setText("https://radio.example/new");
		edit.findViewById(android.R.id.button1).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("https://radio.example/new", name(streamId));
	}

	private String name(long row) {
		// Reads one file's name column by its id, through the same files URI that the app uses.
		try(Cursor c = app.getContentResolver().query(files(), new String[] { "folder_files.name" }, "folder_files._id=?",
				new String[] { Long.toString(row) }, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}
}
