package com.lanvobex.audioplayer.player;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import app.activity.CoverFlowView;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
		// a1 has a red cover
		BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 256; i++) red.setRGB(i % 16, i / 16, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(red, "png", png);
		TestLibrary.scan(app, TestLibrary.make(app, png.toByteArray()));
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

	/** Runs what the screen started as Android would: each start goes to the one player service */
	private void runStarted() {
		idle(0);
		for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if(started.getComponent() == null || !PlayerService.class.getName().equals(started.getComponent().getClassName())) continue;
			if(service == null) service = Robolectric.buildService(PlayerService.class, started).create();
			service.withIntent(started).startCommand(0, 1);
			idle(0);
		}
	}

	private void press(int id) {
		act.findViewById(id).performClick();
		runStarted();
	}

	/** The colour at the middle of the view's background, or its resource id for a drawable resource */
	private static int art(View v) {
		android.graphics.drawable.Drawable d = v instanceof android.widget.ImageView? ((android.widget.ImageView)v).getDrawable() : v.getBackground();
		if(!(d instanceof BitmapDrawable) || shadowOf(d).getCreatedFromResId() > 0) {
			return shadowOf(d).getCreatedFromResId();
		}
		android.graphics.Bitmap b = ((BitmapDrawable)d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** A fresh library: play starts it; the screen shows each track's title, "artist - album" and art in turn */
	@Test
	public void screenShowsThePlayingTrackAndItsButtonsMoveThePlayer() {
		act = Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		runStarted();
		FastTextView title = act.findViewById(R.id.np_title), artistAlbum = act.findViewById(R.id.np_artist_album);
		FastTextView play = act.findViewById(R.id.np_play);
		View art = act.findViewById(R.id.np_art);
		assertEquals(R.drawable.ic_stat_note_art_default, art(art));

		press(R.id.np_play);
		assertTrue(mp.isPlaying());
		assertEquals("a1", title.getTextString());
		assertEquals("Artist A - Album A", artistAlbum.getTextString());
		assertEquals(Color.RED, art(art));
		assertEquals("Pause", play.getTextString());
		// a2 has no art: the default art
		press(R.id.np_next);
		assertEquals("a2", title.getTextString());
		assertEquals(R.drawable.ic_stat_note_art_default, art(art));
		press(R.id.np_prev);
		assertEquals("a1", title.getTextString());
		assertEquals(Color.RED, art(art));
		press(R.id.np_play);
		assertFalse(mp.isPlaying());
		assertEquals("Play", play.getTextString());
	}

	/** The covers of the playing track's list (Album A), placed by the cover flow's geometry */
	@Test
	public void coverFlowPlacesItsCoversByTheGeometryRules() {
		playAndOpen("a1");
		CoverFlowView flow = act.findViewById(R.id.np_covers);
		float size = Math.min(flow.getWidth(), flow.getHeight()) * 0.9f;
		int step = (int)(0.7f * size + 0.5f);
		View first = flow.getChildAt(0), second = flow.getChildAt(1), third = flow.getChildAt(2);
		// the selected cover in front in the middle; the next one step to the right, smaller, turned and faded out
		assertEquals(Math.round(flow.getWidth() / 2f - size / 2), first.getLeft());
		assertEquals((int)(size + 0.5f), first.getWidth());
		assertEquals(1f, first.getAlpha(), 0);
		assertEquals(first.getLeft() + step, second.getLeft());
		assertEquals(0.8f, second.getScaleX(), 1e-6);
		assertEquals(-30f, second.getRotationY(), 1e-6);
		assertEquals(0f, second.getAlpha(), 0);
		assertEquals(View.INVISIBLE, third.getVisibility());

		// half an item dragged to the left: both halfway, half faded
		float extent = 0.7f * size;
		float y = flow.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, y, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200 - extent / 2, y, 0));
		assertEquals((1 - 0.5f - 0.05f) / 0.95f, second.getAlpha(), 1e-3);
		assertEquals(0.9f, second.getScaleX(), 1e-3);
		// let go past the half: the next cover comes to the front
		flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 200 - extent * 0.6f, y, 0));
		idle(0);
		assertEquals(1f, second.getAlpha(), 0);
		assertEquals(Math.round(flow.getWidth() / 2f - size / 2), second.getLeft());
		assertEquals(View.VISIBLE, third.getVisibility());
	}

	/** The covers show the list's tracks' art; the playing track's cover is in front */
	@Test
	public void coverFlowShowsTheListsArtAndFollowsTheTrack() {
		playAndOpen("a2");
		CoverFlowView flow = act.findViewById(R.id.np_covers);
		View a1 = flow.getChildAt(0), a2 = flow.getChildAt(1);
		int front = a2.getLeft();
		assertTrue(a1.getLeft() < front);
		assertEquals(Color.RED, art(a1));
		assertEquals(R.drawable.ic_stat_note_art_default, art(a2));
		press(R.id.np_prev);
		assertEquals(front, a1.getLeft());
		assertTrue(a2.getLeft() > front);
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

	/** A touch on the rating bar that is cancelled before release (the screen took the gesture) rates nothing */
	@Test
	public void cancelledTouchOnTheRatingBarKeepsTheRating() {
		playAndOpen("a3");
		RatingBar rating = act.findViewById(R.id.np_rating);
		int star = rating.getHeight();
		long now = SystemClock.uptimeMillis();
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, star * 3.5f, 5, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, star * 3.5f, 5, 0));
		idle(500);
		assertEquals(0, storedRating("a3"));
		assertEquals(0, starsDrawn(rating));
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
