/*
 * Robolectric tests that start the main screen and drive its now playing panel: the selection
 * menu, the volume keys and the album art shown over a scrim. Each test starts a fresh activity,
 * clicks, presses back or touches, then advances the main looper so posted steps and animations
 * run before asserting. The menu test also listens on the main message bus to check that the
 * player panel is told to show and then hide.
 */
package com.lanvobex.widget.player;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.activity.MenuItemView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.MenuPlaceholderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The now playing screen's selection menu, its art opened over a scrim and its volume keys */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Takes the activity through its full lifecycle with the open-main intent, so its views are
	 * laid out before any test looks them up.
	 */
	private static StartupActivity start() {
		return Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
	}

	/**
	 * Moves the main looper's clock on by ms, running every task and animation frame due in that
	 * time.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void selectionMenuShowsOnItsMessageAndHidesOnBackOrItsItem() {
		StartupActivity act = start();
		View menu = act.findViewById(R.id.np_selection_menu);
		List<Integer> panel = new ArrayList<>();
		// Records only the panel's show and hide messages, in arrival order, so one list check
		// covers both that each was sent and their order.
		MsgBus.Helper.subscribeTo(act, R.id.main_bus, (b, what, a1, a2, o) -> {
			if(what == R.id.show_player_pa || what == R.id.hide_player_pa) panel.add(what);
		});
		assertEquals(View.GONE, menu.getVisibility());

		act.findViewById(R.id.np_menu).performClick();
		idle(300);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ViewGroup content = menu.findViewById(R.id.psa_sel_menu_layout_content);
		assertTrue(content.getChildAt(0) instanceof MenuItemView);
		assertEquals(List.of(R.id.show_player_pa), panel);

		// Back must close the menu and leave the activity running, which the isFinishing check
		// confirms.
		act.onBackPressed();
		idle(600);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(List.of(R.id.show_player_pa, R.id.hide_player_pa), panel);
		assertTrue(!act.isFinishing());

		act.findViewById(R.id.np_menu).performClick();
		idle(300);
		assertEquals(View.VISIBLE, menu.getVisibility());
		content.findViewById(R.id.menu_close).performClick();
		idle(600);
		assertEquals(View.GONE, menu.getVisibility());
		// a picked item closes it too
		act.findViewById(R.id.np_menu).performClick();
		idle(300);
		content.findViewById(R.id.menu_info).performClick();
		idle(600);
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void volumeKeysChangeTheMusicVolume() {
		StartupActivity act = start();
		AudioManager am = act.getSystemService(AudioManager.class);
		// Flags 0 sets the volume without showing any UI, so one press of volume up should move it
		// from 5 to 6.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.STREAM_MUSIC, act.getVolumeControlStream());
	}

	@Test
	public void artOpensOverAScrimAndClosesOnBackOrScrim() {
		StartupActivity act = start();
		View art = act.findViewById(R.id.np_art);
		ViewGroup panel = (ViewGroup)art.getParent();
		MenuPlaceholderLayout layer = act.findViewById(R.id.np_placeholder);
		// Saved before opening, so the checks can show the art grew and later came back to exactly
		// this width.
		int width = art.getWidth();

		art.performClick();
		idle(500);
		// Opening moves the art itself out of its panel into the placeholder layer, with the scrim
		// as the layer's first child.
		assertSame(layer, art.getParent());
		View scrim = layer.getChildAt(0);
		assertNotSame(art, scrim);
		assertEquals(View.VISIBLE, scrim.getVisibility());
		assertEquals(1f, scrim.getAlpha(), 0);
		assertTrue(art.getWidth() > width);
		FastLayout.FastLayoutParams lp = (FastLayout.FastLayoutParams)art.getLayoutParams();
		assertEquals(art.getWidth(), lp.width);

		act.onBackPressed();
		idle(500);
		assertSame(panel, art.getParent());
		// Closing empties the layer, which removes the scrim along with the art.
		assertEquals(0, layer.getChildCount());
		assertEquals(width, art.getWidth());
		assertTrue(!act.isFinishing());

		art.performClick();
		idle(500);
		scrim = layer.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A touch down at (5, 5) on the scrim should close the art just as back does.
		scrim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(500);
		assertSame(panel, art.getParent());
	}
}
