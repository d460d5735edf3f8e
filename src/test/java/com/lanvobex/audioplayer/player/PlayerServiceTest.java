package com.lanvobex.audioplayer.player;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.PowerampAPIActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.widget.StateBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import app.activity.AppSettings;
import app.activity.DbProvider;
import app.activity.TitleFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	private Application app;
	private File music;
	private ServiceController<PlayerService> service;
	private ShadowMediaPlayer player;
	private MediaPlayer mp;
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestLibrary.playAnything();
		ShadowMediaPlayer.setCreateListener((created, shadow) -> { mp = created; player = shadow; });
		music = TestLibrary.make(app, null);
		TestLibrary.scan(app, music);
	}

	/** An external app's command, through PowerampAPIActivity to the service */
	private void api(int cmd, Uri data, String extra, int value) {
		Intent intent = new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", cmd).putExtra("pak", "com.example");
		if(data != null) intent.setData(data);
		if(extra != null) intent.putExtra(extra, value);
		Robolectric.buildActivity(PowerampAPIActivity.class, intent).create();
		deliver(shadowOf(app).getNextStartedService());
	}

	private void deliver(Intent started) {
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		if(service == null) {
			service = Robolectric.buildService(PlayerService.class, started).create();
		}
		service.withIntent(started).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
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
		assertEquals(DataSource.toDataSource(new File(music, "A/02 a2.mp3").getPath()), player.getDataSource());

		api(PlayerService.CMD_PAUSE, null, null, 0);
		assertTrue(!playing() && !mp.isPlaying());
		api(PlayerService.CMD_TOGGLE_PLAY_PAUSE, null, null, 0);
		assertTrue(playing() && mp.isPlaying());

		api(PlayerService.CMD_NEXT, null, null, 0);
		assertEquals("a3", title());
		assertTrue(mp.isPlaying());
		api(PlayerService.CMD_PREVIOUS, null, null, 0);
		assertEquals("a2", title());

		// a manual skip past the list's end goes on into the next folder; list repeat wraps instead
		api(PlayerService.CMD_NEXT, null, null, 0);
		api(PlayerService.CMD_NEXT, null, null, 0);
		assertEquals("b1", title());
		api(PlayerService.CMD_REPEAT_MODE, null, "repeat", 1);
		assertEquals(1, state().getIntState(R.id.state_repeat_mode));
		api(PlayerService.CMD_NEXT, null, null, 0);
		api(PlayerService.CMD_NEXT, null, null, 0);
		assertEquals("b1", title());
		// the widget's repeat button steps to the next mode
		api(PlayerService.CMD_REPEAT, null, null, 0);
		assertEquals(2, state().getIntState(R.id.state_repeat_mode));

		api(PlayerService.CMD_SHUFFLE_MODE, null, "shuffle", 2);
		assertEquals(2, state().getIntState(R.id.state_shuffle_mode));
		assertEquals("b1", title());
		assertTrue(mp.isPlaying());

		api(PlayerService.CMD_STOP, null, null, 0);
		assertTrue(!playing() && !mp.isPlaying());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
