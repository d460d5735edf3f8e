package com.lanvobex.audioplayer.player;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import app.activity.AppSettings;
import app.activity.AppSettings2;
import app.activity.DbProvider;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.RatingBar;
import com.lanvobex.widget.player.Seek;
import com.lanvobex.widget.player.SleepTimerPopupLayout;
import com.lanvobex.widget.player.Waveseek;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The now playing screen's controls against the player service playing a scanned library */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControlsTest {
	private Application app;
	private MediaPlayer mp;
	private StartupActivity act;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestLibrary.playAnything();
		ShadowMediaPlayer.setCreateListener((created, shadow) -> mp = created);
		TestLibrary.scan(app, TestLibrary.make(app, null));
	}

	private ServiceController<PlayerService> service;

	/** Plays a track of the library and opens the now playing screen */
	private void playAndOpen(String title) {
		Intent play = new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY).setData(track(title))
				.setClass(app, PlayerService.class);
		service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
		idle(0);
		act = Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		idle(0);
	}

	private long fileId(String title) {
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		try(Cursor c = db.rawQuery("SELECT _id, folder_id FROM folder_files WHERE title_tag=?", new String[]{ title })) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	private Uri track(String title) {
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		try(Cursor c = db.rawQuery("SELECT folder_id, _id FROM folder_files WHERE title_tag=?", new String[]{ title })) {
			assertTrue(c.moveToFirst());
			return AppSettings.from(app).folders.getUri().buildUpon().appendEncodedPath(c.getString(0)).appendEncodedPath("files")
					.appendEncodedPath(c.getString(1)).build();
		}
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View v, float x) {
		long now = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void seekBarsShowThePositionAndSeekThePlayer() {
		playAndOpen("a2");
		Seek seek = act.findViewById(R.id.np_seek);
		Waveseek wave = act.findViewById(R.id.np_waveseek);
		assertTrue(seek.isEnabled());
		int duration = mp.getDuration();
		idle(1000);
		// the bar follows the player's position, published twice a second
		int pos = StateBus.Helper.fromContextOrThrow(app, R.id.stateBusServiceId).getIntState(R.id.state_track_pos);
		assertTrue(pos >= 500);
		assertEquals(10000L * pos / duration, seek.getProgress(), 2);

		// a tap at three quarters of the bar seeks the player there
		tap(seek, seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.75f);
		idle(0);
		assertEquals(duration * 0.75, mp.getCurrentPosition(), duration * 0.03);
		assertEquals(7500, seek.getProgress(), 150);

		// the waveform bar: a track without a scanned waveform gets a made-up one, six humps of 0.33
		float[] w = wave.currentWaveform();
		assertEquals(100, w.length);
		float max = 0;
		for(float v : w) max = Math.max(max, v);
		assertEquals(0.33f, max, 0.01f);
		assertTrue(wave.isEnabled());
		tap(wave, wave.getWidth() * 0.25f);
		idle(0);
		assertEquals(duration * 0.25, mp.getCurrentPosition(), duration * 0.03);
	}

	@Test
	public void ratingBarRatesThePlayingTrack() {
		playAndOpen("a3");
		RatingBar rating = act.findViewById(R.id.np_rating);
		assertTrue(rating.isEnabled());
		int star = rating.getHeight();
		// a tap on the third star: stored and drawn, also after play/pause
		tap(rating, rating.getPaddingLeft() + star * 2.5f);
		idle(500);
		assertEquals(3, storedRating("a3"));
		assertEquals(3, starsDrawn(rating));
		service.withIntent(new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_TOGGLE_PLAY_PAUSE)
				.setClass(app, PlayerService.class)).startCommand(0, 2);
		idle(500);
		assertFalse(mp.isPlaying());
		assertEquals(3, starsDrawn(rating));
		// enter steps it up, wrapping to none after five
		rating.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(4, storedRating("a3"));
		rating.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		rating.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(0, storedRating("a3"));
		// a drag across sets the star under the finger
		long now = SystemClock.uptimeMillis();
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, star * 0.5f, 5, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, star * 4.5f, 5, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, star * 4.5f, 5, 0));
		idle(500);
		assertEquals(5, storedRating("a3"));
	}

	/** The stars drawn filled: the slots whose middle has the star's colour */
	private static int starsDrawn(RatingBar bar) {
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		int n = 0;
		for(int i = 0; i < 5; i++) {
			if(b.getPixel(bar.getPaddingLeft() + bar.getHeight() * i + bar.getHeight() / 2, bar.getHeight() / 2) == 0xFFFFB300) n++;
		}
		return n;
	}

	private int storedRating(String title) {
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		try(Cursor c = db.rawQuery("SELECT rating FROM folder_files WHERE _id=?", new String[]{ Long.toString(fileId(title)) })) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		}
	}

	/** The panel's Set sends the picked minutes to the player, whose timer state the panel shows; Off clears it */
	@Test
	public void sleepTimerSetOffAndPlayToEnd() {
		playAndOpen("b1");
		SleepTimerPopupLayout panel = act.findViewById(R.id.np_sleep);
		SeekBar minutes = panel.findViewById(R.id.seek_control);
		FastTextView value = panel.findViewById(R.id.seek_value);
		FastTextView status = panel.findViewById(R.id.sleep_status);
		assertEquals("Timer: off", status.getTextString());
		assertFalse(panel.isActivated());

		minutes.setProgress(2);
		assertEquals("10 min", value.getTextString());
		panel.findViewById(R.id.sleep_set).performClick();
		idle(0);
		assertTrue(status.getTextString(), status.getTextString().matches("Timer: in (10|9) min(utes)?\\.?"));
		assertTrue(panel.isActivated());
		assertEquals(2, AppSettings2.sleep_seekbar);

		panel.findViewById(R.id.sleep_off).performClick();
		idle(0);
		assertEquals("Timer: off", status.getTextString());
		assertFalse(panel.isActivated());

		// 5 minutes, to the end of the track (which repeats): the time runs out while the track plays on, then it stops
		// at the track's end
		service.withIntent(new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_REPEAT_MODE)
				.putExtra("repeat", 3).setClass(app, PlayerService.class)).startCommand(0, 2);
		minutes.setProgress(1);
		FastCheckBox toEnd = panel.findViewById(R.id.play_to_end);
		toEnd.performClick();
		panel.findViewById(R.id.sleep_set).performClick();
		idle(0);
		assertTrue(mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusMillis(1200));
		assertTrue(AppSettings2.sleep_play_to_end);
		assertTrue(mp.isPlaying());
		assertEquals("Timer: -:--", status.getTextString());
		idle(mp.getDuration());
		assertFalse(mp.isPlaying());
		assertEquals(R.id.statePaused, StateBus.Helper.fromContextOrThrow(app, R.id.stateBusServiceId).getIntState(R.id.playbackState));
		assertEquals("Timer: off", status.getTextString());
		assertFalse(panel.isActivated());
	}
}
