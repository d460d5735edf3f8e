/*
 * Drives the player service end to end under Robolectric on a freshly scanned test library,
 * sending commands the way outside callers reach it: through the API activity, manifest
 * resolution, notification actions, the widget receiver, a media browser and a media session's
 * binder callback. Most commands take the api → deliver path: the caller starts the service with
 * an intent, deliver builds the ServiceController on first use, runs onStartCommand with a rising
 * start id, then drains the main looper. Results are read back from the state bus, the shadow
 * MediaPlayer, the folder_files table, broadcasts and notifications. The create listener repoints
 * mp and player at each MediaPlayer the service makes, and tearDown resets the static flags a test
 * may change.
 */
package com.lanvobex.audioplayer.player;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.TestBrowserClient;

import com.lanvobex.audioplayer.PowerampAPIActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.data.external.BrowserService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.StateBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.activity.AppSettings;
import app.activity.BuildFlags;
import app.activity.DbProvider;
import app.activity.MediaObjectState;
import app.activity.PeqPipelineHelperSamsungTest;
import app.activity.TitleFormatter;
import app.activity.Track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	private Application app;
	/**
	 * Root of the generated library; expected data sources are built as paths under it, such as
	 * "A/02 a2.mp3".
	 */
	private File music;
	/**
	 * Null until the first deliver creates the service; tests that destroy it set it back to null
	 * so the next deliver builds a new one.
	 */
	private ServiceController<PlayerService> service;
	private ShadowMediaPlayer player;
	private MediaPlayer mp;
	/**
	 * Pre-incremented per delivered command, so successive startCommand calls get ids 1, 2, 3 and
	 * so on.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestLibrary.playAnything();
		// Set before any service exists so the first MediaPlayer is caught; a later one replaces
		// both fields.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> { mp = created; player = shadow; });
		music = TestLibrary.make(app, png());
		// The scan fills folder_files before any test body runs, so the title lookups below find
		// rows.
		TestLibrary.scan(app, music);
	}

	@After
	public void tearDown() {
		// These statics outlive a test in the same JVM, so they go back to their defaults here.
		TypedPrefs.send_mediasession_q = false;
		BuildFlags.isSamsung = false;
	}

	/** A small PNG image, a1's album art */
	private static byte[] png() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A TYPE_INT_RGB image starts out all black; only a valid encoded image is needed, not
		// particular pixels.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** An external app's command, through PowerampAPIActivity to the service */
	private void api(int cmd, Uri data, String extra, int value) {
		// The intent carries the command number and a package extra, as an outside app's request
		// would.
		Intent intent = new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", cmd).putExtra("pak", "com.example");
		if(data != null) intent.setData(data);
		// The extra is put only when named, so commands such as pause send just the command
		// number.
		if(extra != null) intent.putExtra(extra, value);
		// create() runs the activity's onCreate, which starts the service; the started intent is
		// then taken from the shadow application.
		Robolectric.buildActivity(PowerampAPIActivity.class, intent).create();
		deliver(shadowOf(app).getNextStartedService());
	}

	private void deliver(Intent started) {
		// Fails here, naming the target, if a command was routed anywhere but the player service.
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		if(service == null) {
			// The first delivered intent also becomes the service's creation intent.
			service = Robolectric.buildService(PlayerService.class, started).create();
		}
		service.withIntent(started).startCommand(0, ++startId);
		// Drains the main looper so work the service posted has run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The command that the media session's callback, run on the main looper, starts the player with */
	private void deliverSessionCommand() {
		// The session callback posts its work to the main looper; without this idle no start
		// intent would exist yet and deliver would get null.
		shadowOf(Looper.getMainLooper()).idle();
		deliver(shadowOf(app).getNextStartedService());
	}

	private long dbLong(String sql, String... args) {
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		// longForQuery returns the first column of the first row, so each query here selects a
		// single value.
		return android.database.DatabaseUtils.longForQuery(db, sql, args);
	}

	private Track track() {
		// Unlike title(), this throws a NullPointerException when no track is published on the
		// bus.
		TitleFormatter tf = state().getObjectState(R.id.state_current_track);
		return tf.track;
	}

	private StateBus state() {
		return StateBus.Helper.fromContextMainThOrThrow(app, R.id.stateBusServiceId);
	}

	private String title() {
		TitleFormatter tf = state().getObjectState(R.id.state_current_track);
		return tf != null? tf.track.title : null;
	}

	private boolean playing() {
		return state().getIntState(R.id.playbackState) == R.id.statePlaying;
	}

	private Uri folderTrack(String folder, String title) {
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		// The join on folders picks the track by folder name as well as title; moveToFirst fails
		// the test on an unknown pair.
		try(Cursor c = db.rawQuery("SELECT folder_id, folder_files._id FROM folder_files JOIN folders ON folders._id=folder_id"
				+ " WHERE folders.name=? AND title_tag=?", new String[]{ folder, title })) {
			assertTrue(c.moveToFirst());
			return AppSettings.from(app).folders.getUri().buildUpon().appendEncodedPath(c.getString(0)).appendEncodedPath("files")
					.appendEncodedPath(c.getString(1)).build();
		}
	}

	@Test
	public void apiCommandsPlayPauseSkipStopAndSetModes() {
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a2"), null, 0);
		assertEquals("a2", title());
		assertTrue(playing());
		assertTrue(mp.isPlaying());
		// Proves the player was handed the scanned file itself, not just a track with a matching
		// title.
		assertEquals(DataSource.toDataSource(new File(music, "A/02 a2.mp3").getPath()), player.getDataSource());

		api(PlayerService.CMD_PAUSE, null, null, 0);
		assertTrue(!playing() && !mp.isPlaying());
		api(PlayerService.CMD_TOGGLE_PLAY_PAUSE, null, null, 0);
		assertTrue(playing() && mp.isPlaying());

		// From a2 in folder A (a1 a2 a3) the next track is a3, and previous returns to a2.
		api(PlayerService.CMD_NEXT, null, null, 0);
		assertEquals("a3", title());
		assertTrue(mp.isPlaying());
		api(PlayerService.CMD_PREVIOUS, null, null, 0);
		assertEquals("a2", title());

		// a manual skip past the list's end goes on into the next folder; list repeat wraps instead
		api(PlayerService.CMD_NEXT, null, null, 0);
		// Two skips from a2: the first reaches a3, the second passes the list's end into folder
		// B's first track.
		api(PlayerService.CMD_NEXT, null, null, 0);
		assertEquals("b1", title());
		// Mode 1 is list repeat: from b1 in the two-track folder B, two skips give b2 and then
		// wrap back to b1.
		api(PlayerService.CMD_REPEAT_MODE, null, "repeat", 1);
		assertEquals(1, state().getIntState(R.id.state_repeat_mode));
		api(PlayerService.CMD_NEXT, null, null, 0);
		api(PlayerService.CMD_NEXT, null, null, 0);
		assertEquals("b1", title());
		// the widget's repeat button steps to the next mode
		api(PlayerService.CMD_REPEAT, null, null, 0);
		// Steps from list repeat (1) to mode 2.
		assertEquals(2, state().getIntState(R.id.state_repeat_mode));

		// Changing shuffle keeps the playing track current and playing.
		api(PlayerService.CMD_SHUFFLE_MODE, null, "shuffle", 2);
		assertEquals(2, state().getIntState(R.id.state_shuffle_mode));
		assertEquals("b1", title());
		assertTrue(mp.isPlaying());

		// a voice search plays what it names
		Intent search = new Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(android.app.SearchManager.QUERY, "a3");
		// A play-from-search intent goes through the same API activity, which turns the query into
		// a start of the service.
		Robolectric.buildActivity(PowerampAPIActivity.class, search).create();
		deliver(shadowOf(app).getNextStartedService());
		assertEquals("a3", title());
		assertTrue(playing());

		// the status actions went out along the way
		java.util.List<String> sent = new java.util.ArrayList<>();
		// Collects the actions of every broadcast sent since the test began.
		for(Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
		assertTrue(sent.contains(PlayerService.ACTION_STATUS_CHANGED) && sent.contains(PlayerService.ACTION_AA_CHANGED)
				&& sent.contains(PlayerService.ACTION_PLAYING_MODE_CHANGED));

		api(PlayerService.CMD_STOP, null, null, 0);
		assertTrue(!playing() && !mp.isPlaying());
		// Stop removes notification id 1 and the service stops itself.
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** Another app's command with a library or file uri, naming no component: the manifest routes it to the player */
	@Test
	public void unnamedUriCommandReachesThePlayerThroughTheManifest() {
		// One library uri and one plain file uri, each sent with no component named.
		Uri[] uris = { folderTrack("B", "b2"), Uri.fromFile(new File(music, "A/03 a3.mp3")) };
		for(int i = 0; i < 2; i++) {
			// NEW_TASK is needed because the start comes from the application context rather than
			// an activity.
			app.startActivity(new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY)
					.setData(uris[i]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			Intent sent = shadowOf(app).getNextStartedActivity();
			// resolved as Android does: with the type that the uri's provider gives
			sent.setDataAndType(sent.getData(), sent.resolveType(app));
			// The manifest's filters choose the activity; its resolved class name is then set on
			// the intent so Robolectric can build it.
			android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(sent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
			Robolectric.buildActivity(PowerampAPIActivity.class, sent.setClassName(app, ri.activityInfo.name)).create();
			deliver(shadowOf(app).getNextStartedService());
			assertEquals(i == 0? "b2" : "a3", title());
			assertTrue(playing());
		}
	}

	@Test
	public void playsAFileOutsideTheLibraryAndJumpsToALibraryPath() throws Exception {
		// A file written under the cache directory, which the scanned library does not hold.
		File outside = TestFiles.mp3(app.getCacheDir(), "x/outside.mp3", 400, "Outside", "Someone", null, 0, null);
		api(PlayerService.CMD_OPEN_TO_PLAY, Uri.fromFile(outside), null, 0);
		assertEquals("Outside", title());
		// A file outside the library plays as a raw track in a one-track list.
		assertTrue(track().isRaw());
		assertEquals(1, track().count);
		assertTrue(playing() && mp.isPlaying());
		assertEquals(DataSource.toDataSource(outside.getPath()), player.getDataSource());

		// a path the library holds opens the library's track in its folder
		api(PlayerService.CMD_OPEN_TO_PLAY, Uri.fromFile(new File(music, "B/02 b2.mp3")), null, 0);
		assertEquals("b2", title());
		assertTrue(!track().isRaw());
		assertEquals(dbLong("SELECT _id FROM folder_files WHERE title_tag='b2'"), track().fileId);
		// Opened in folder B's list (b1 b2), so the count is 2 and previous reaches b1.
		assertEquals(2, track().count);
		api(PlayerService.CMD_PREVIOUS, null, null, 0);
		assertEquals("b1", title());
	}

	@Test
	public void nowPlayingIsRestoredAfterARestartAndPlayStatisticsAreStored() {
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a2"), null, 0);
		// Plays a2 for three seconds so that leaving it stores a position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		api(PlayerService.CMD_NEXT, null, null, 0);
		long a2 = dbLong("SELECT _id FROM folder_files WHERE title_tag='a2'");
		assertTrue(dbLong("SELECT played_at FROM folder_files WHERE _id=?", Long.toString(a2)) > 0);
		long pos = dbLong("SELECT last_pos FROM folder_files WHERE _id=?", Long.toString(a2));
		// The stored position is the time played, allowing up to half a second past the three
		// seconds idled.
		assertTrue("last_pos=" + pos, pos >= 3000 && pos < 3500);
		// a2 was left before its end, so it is not counted as played.
		assertEquals(0, dbLong("SELECT played_times FROM folder_files WHERE _id=?", Long.toString(a2)));

		// a3 plays to its end: counted as played, from the start next time; the list ends there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestLibrary.LENGTH + 100));
		// After LENGTH + 100 ms a3 has reached its end; with no repeat the folder's list ends
		// there.
		long a3 = dbLong("SELECT _id FROM folder_files WHERE title_tag='a3'");
		assertEquals(1, dbLong("SELECT played_times FROM folder_files WHERE _id=?", Long.toString(a3)));
		assertEquals(0, dbLong("SELECT last_pos FROM folder_files WHERE _id=?", Long.toString(a3)));
		assertTrue(dbLong("SELECT played_fully_at FROM folder_files WHERE _id=?", Long.toString(a3)) > 0);
		assertEquals("a3", title());
		assertTrue(!playing());

		// the launcher starts a new player, which opens the same track
		service.destroy();
		// Cleared so that the next deliver builds a new service from the launcher's start intent.
		service = null;
		Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup();
		deliver(shadowOf(app).getNextStartedService());
		assertEquals("a3", title());
		// The restored track is back in folder A's list, so previous reaches a2.
		assertEquals(3, track().count);
		assertTrue(!playing());
		api(PlayerService.CMD_PREVIOUS, null, null, 0);
		assertEquals("a2", title());
	}

	/** After a player error, play loads the track again and it plays on from where it stopped */
	@Test
	public void playAfterAPlayerErrorPlaysTheTrackOn() {
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a2"), null, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Fires the shadow player's error callback, which leaves the service not playing.
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(playing());
		api(PlayerService.CMD_TOGGLE_PLAY_PAUSE, null, null, 0);
		assertEquals("a2", title());
		assertTrue(playing() && mp.isPlaying());
		// The reloaded track resumes near the three seconds played before the error, within 500
		// ms.
		assertEquals(3000, mp.getCurrentPosition(), 500);
	}

	/** The list's last track counts once: leaving it after the list ended adds no play */
	@Test
	public void listsLastTrackCountsOncePerPlay() {
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a3"), null, 0);
		// a3 is the list's last track, so playing to its end also ends playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestLibrary.LENGTH + 100));
		assertTrue(!playing());
		String a3 = Long.toString(dbLong("SELECT _id FROM folder_files WHERE title_tag='a3'"));
		assertEquals(1, dbLong("SELECT played_times FROM folder_files WHERE _id=?", a3));
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a1"), null, 0);
		assertEquals("a1", title());
		// Opening another track after the list ended leaves a3's count at 1.
		assertEquals(1, dbLong("SELECT played_times FROM folder_files WHERE _id=?", a3));
	}

	/** A known duration 2 s short of the one the player reports is corrected as the track is left */
	@Test
	public void durationThePlayerReportsIsStored() {
		String a2 = Long.toString(dbLong("SELECT _id FROM folder_files WHERE title_tag='a2'"));
		((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase().execSQL("UPDATE folder_files SET duration=? WHERE _id=?",
				new Object[]{ TestLibrary.LENGTH - 2000, a2 });
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a2"), null, 0);
		api(PlayerService.CMD_NEXT, null, null, 0);
		// Leaving the track with next writes the player's reported length over the stored one.
		assertEquals(TestLibrary.LENGTH, dbLong("SELECT duration FROM folder_files WHERE _id=?", a2));
	}

	@Test
	public void notificationShowsTheTrackAndItsActionsSendTheirCommands() {
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a1"), null, 0);
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals("a1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Artist A - Album A", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The sub text is the track's position and the list's count, here 1 of 3 in folder A.
		assertEquals("1/3", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		// a1 carries the PNG cover, so the large icon is a bitmap.
		assertEquals(Icon.TYPE_BITMAP, n.getLargeIcon().getType());
		Intent content = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartupActivity.class.getName(), content.getComponent().getClassName());
		assertEquals(StartupActivity.ACTION_SHOW_CURRENT, content.getAction()); // status_lib: on as the settings screen has it

		// The actions are expected in this order; the loop checks each label against the command
		// its intent carries.
		String[] labels = { "Previous", "Pause", "Next", "Stop" };
		int[] cmds = { PlayerService.CMD_PREVIOUS, PlayerService.CMD_TOGGLE_PLAY_PAUSE, PlayerService.CMD_NEXT, PlayerService.CMD_STOP };
		for(int i = 0; i < 4; i++) {
			assertEquals(labels[i], n.actions[i].title.toString());
			assertEquals(cmds[i], shadowOf(n.actions[i].actionIntent).getSavedIntent().getIntExtra("cmd", 0));
		}

		// Delivers the Next action's saved intent directly, as firing its PendingIntent would.
		deliver(shadowOf(n.actions[2].actionIntent).getSavedIntent());
		assertEquals("a2", title());
		n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("2/3", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		// no art: the default art
		assertEquals(Icon.TYPE_RESOURCE, n.getLargeIcon().getType());
		assertEquals(R.drawable.ic_stat_note_art_default, n.getLargeIcon().getResId());

		deliver(shadowOf(n.actions[1].actionIntent).getSavedIntent());
		assertTrue(!playing());
		// Read from the notification manager under id 1 to see the label after pausing.
		n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		// While paused the second action is labelled Play.
		assertEquals("Play", n.actions[1].title.toString());
		deliver(shadowOf(n.actions[0].actionIntent).getSavedIntent());
		assertEquals("a1", title());
		deliver(shadowOf(n.actions[3].actionIntent).getSavedIntent());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
	}

	/** A widget's button (API 26+): a broadcast to the receiver, which hands the command to the player */
	@Test
	public void receiverHandsWidgetCommandsToThePlayerAndAnnouncesReloads() {
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("B", "b1"), null, 0);
		// The receiver is called directly with the command intent; it starts the service, picked
		// up by the deliver below.
		new PowerampAPIReceiver().onReceive(app, new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_NEXT)
				.setComponent(PowerampAPIReceiver.componentName(app)));
		deliver(shadowOf(app).getNextStartedService());
		assertEquals("b2", title());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PlayerService.ACTION_STATUS_CHANGED.equals(i.getAction())));

		// The reload action makes the receiver notify a content uri under the app's provider
		// authority.
		new PowerampAPIReceiver().onReceive(app, new Intent(PowerampAPIReceiver.ACTION_RELOAD_DATA));
		assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
				.anyMatch(u -> u.uri.getAuthority().equals(AppSettings.from(app).authority)));
	}

	/** The media framework's link that Robolectric lacks: a controller sees the metadata last set on its token's session */
	@Implements(MediaSession.class)
	public static class LinkedSession extends ShadowMediaSession {
		/**
		 * Keyed by token identity, so a lookup succeeds only with the same Token object the
		 * session handed out; static so the controller shadow can reach it.
		 */
		static final Map<MediaSession.Token, MediaMetadata> sent = new IdentityHashMap<>();
		@RealObject MediaSession session;

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			// Records the metadata instead of passing it into the framework, which Robolectric
			// does not link to controllers.
			sent.put(session.getSessionToken(), metadata);
		}
	}

	@Implements(MediaController.class)
	public static class LinkedController extends ShadowMediaController {
		@RealObject MediaController controller;

		@Implementation
		@Override
		protected MediaMetadata getMetadata() {
			// Null if the session has not set metadata yet.
			return LinkedSession.sent.get(controller.getSessionToken());
		}
	}

	/** The player's media session as the media framework reaches it with a client's transport controls */
	private static ISessionCallback controls(MediaSessionCompat session) throws Exception {
		// MediaSession's private mCbStub is the binder callback the framework calls; calling it
		// directly reproduces a client's transport controls.
		java.lang.reflect.Field f = MediaSession.class.getDeclaredField("mCbStub");
		f.setAccessible(true);
		return (ISessionCallback)f.get(session.getMediaSession());
	}

	/**
	 * A media client of the browser gets the player's session (the browser starts the player): it sees the playing track and
	 * the play state, and its transport controls reach the player, a stopped one too; the player's track answers the recents root
	 */
	@Test
	@Config(shadows = { LinkedSession.class, LinkedController.class })
	public void mediaClientSeesThePlayersTrackAndControlsIt() throws Exception {
		// Creating the browser service starts the player, whose start intent deliver runs next.
		BrowserService browser = Robolectric.buildService(BrowserService.class).create().get();
		deliver(shadowOf(app).getNextStartedService());
		// The core service's bus holds the media object under mdr_state, and its session token is
		// the one the browser offers.
		MediaObjectState media = StateBus.Helper.fromContextMainThOrThrow(app, R.id.core_service).getObjectState(R.id.mdr_state);
		assertSame(media.sessionCompat.getSessionToken(), browser.getSessionToken());
		MediaControllerCompat client = new MediaControllerCompat(app, browser.getSessionToken());
		ISessionCallback controls = controls(media.sessionCompat);
		String pkg = "com.example.car";
		int uid = Process.myUid();
		// The media id is the track uri with the app's root uri prefix cut off.
		controls.onPlayFromMediaId(pkg, 0, uid, folderTrack("A", "a1").toString().substring(AppSettings.from(app).rootUri.toString().length()), null);
		deliverSessionCommand();
		assertTrue(playing());
		MediaMetadataCompat meta = client.getMetadata();
		// Joined into one string so a single assert reports all four fields.
		assertEquals("a1 Artist A Album A " + TestLibrary.LENGTH, meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + " "
				+ meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " " + meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) + " "
				+ meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
		assertNotNull(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
		assertEquals(PlaybackStateCompat.STATE_PLAYING, client.getPlaybackState().getState());
		assertTrue((client.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SEEK_TO) != 0);

		// A seek is handled within the callback on the main looper, so idling is enough and no
		// service start follows.
		controls.onSeekTo(pkg, 0, uid, 9000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9000, mp.getCurrentPosition());
		assertEquals(9000, client.getPlaybackState().getPosition());
		Bundle args = new Bundle();
		args.putInt(MediaSessionCompat.ACTION_ARGUMENT_REPEAT_MODE, PlaybackStateCompat.REPEAT_MODE_ONE);
		// Each custom action starts the service once, hence the two deliveries; REPEAT_MODE_ONE
		// maps to repeat mode 3 and SHUFFLE_MODE_ALL to shuffle mode 1.
		controls.onCustomAction(pkg, 0, uid, MediaSessionCompat.ACTION_SET_REPEAT_MODE, args);
		args.putInt(MediaSessionCompat.ACTION_ARGUMENT_SHUFFLE_MODE, PlaybackStateCompat.SHUFFLE_MODE_ALL);
		controls.onCustomAction(pkg, 0, uid, MediaSessionCompat.ACTION_SET_SHUFFLE_MODE, args);
		deliverSessionCommand();
		deliverSessionCommand();
		assertEquals(3, state().getIntState(R.id.state_repeat_mode));
		assertEquals(1, state().getIntState(R.id.state_shuffle_mode));
		assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, client.getRepeatMode());
		assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, client.getShuffleMode());
		controls.onPause(pkg, 0, uid);
		deliverSessionCommand();
		assertEquals(PlaybackStateCompat.STATE_PAUSED, client.getPlaybackState().getState());

		Bundle hints = new Bundle();
		// The recent hint makes the browser answer with the recents root, whose first item is the
		// player's current track.
		hints.putBoolean("android.service.media.extra.RECENT", true);
		TestBrowserClient recents = new TestBrowserClient(browser, "com.android.systemui", hints);
		assertEquals("_recents_", recents.connect().getRootId());
		assertEquals(title(), recents.browse("_recents_").get(0).getDescription().getTitle().toString());

		// Stop ends the player and takes its session off mdr_state; play from the same controls starts a new player on it
		controls.onStop(pkg, 0, uid);
		deliverSessionCommand();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying the stopped service takes its media object off mdr_state.
		service.destroy();
		service = null;
		assertNull(StateBus.Helper.fromContextMainThOrThrow(app, R.id.core_service).getObjectState(R.id.mdr_state));
		// The old session's controls still reach the app and start a new player, which puts the
		// same media object back.
		controls.onPlay(pkg, 0, uid);
		deliverSessionCommand();
		assertTrue(playing());
		assertSame(media, StateBus.Helper.fromContextMainThOrThrow(app, R.id.core_service).getObjectState(R.id.mdr_state));
		assertNotNull(new TestBrowserClient(browser, pkg, null).connect());
	}

	/** On a Samsung device a played track gets the device's volume effect on the player's audio session, released as it stops */
	@Test
	@Config(shadows = PeqPipelineHelperSamsungTest.DeviceEffect.class)
	public void playedTrackGetsTheSamsungEffectOnThePlayersSession() {
		// The vendor flag makes the service attach the device effect; tearDown sets it back to
		// false.
		BuildFlags.isSamsung = true;
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a1"), null, 0);
		// The DeviceEffect shadow records every effect made; the last one is the one the played
		// track got.
		List<PeqPipelineHelperSamsungTest.DeviceEffect> made = PeqPipelineHelperSamsungTest.DeviceEffect.made;
		PeqPipelineHelperSamsungTest.DeviceEffect fx = made.get(made.size() - 1);
		// The effect must be of this type and attached to the player's own audio session.
		assertEquals("09e8ede0-ddde-11db-b4f6-0002a5d5c51b", fx.type);
		assertEquals(mp.getAudioSessionId(), fx.session);
		assertFalse(fx.released);
		// Stop releases the effect.
		api(PlayerService.CMD_STOP, null, null, 0);
		assertTrue(fx.released);
	}

	/** A track queued through the provider while playing starts at once (queue_start 1), and the media session gets the queue */
	@Test
	public void queuedTrackReachesThePlayerAndTheMediaSession() throws Exception {
		BrowserService browser = Robolectric.buildService(BrowserService.class).create().get();
		deliver(shadowOf(app).getNextStartedService());
		// a regular media client asks for the session's queue
		new TestBrowserClient(browser, "com.example.car", null).connect();
		// The client connected above makes the session keep a queue for it.
		api(PlayerService.CMD_OPEN_TO_PLAY, folderTrack("A", "a1"), null, 0);
		ContentValues v = new ContentValues();
		v.put("folder_file_id", dbLong("SELECT _id FROM folder_files WHERE title_tag='b2'"));
		// Inserting through the provider, not by SQL, lets the player hear of the queue change.
		assertNotNull(app.getContentResolver().insert(AppSettings.from(app).queueEntity.getUri(), v));
		// Idle lets the queue update reach the player, which starts b2 at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b2", title());
		assertTrue(playing() && mp.isPlaying());
		// The prefs_state bus holds the media object, whose playback queue starts with the queued
		// track.
		MediaObjectState media = StateBus.Helper.fromContextMainThOrThrow(app, R.id.prefs_state).getObjectState(R.id.bus_obj_state_media);
		assertEquals("b2", media.getPlayback().getQueue().get(0).getDescription().getTitle().toString());
	}
}
