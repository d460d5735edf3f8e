package com.lanvobex.widget.player;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.activity.CoverFlowView;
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
	private static StartupActivity start() {
		return Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void selectionMenuShowsOnItsMessageAndHidesOnBackOrItsItem() {
		StartupActivity act = start();
		View menu = act.findViewById(R.id.np_selection_menu);
		List<Integer> panel = new ArrayList<>();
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
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.STREAM_MUSIC, act.getVolumeControlStream());
	}

	@Test
	public void coverFlowPlacesItsCoversByTheGeometryRules() {
		StartupActivity act = start();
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

	@Test
	public void artOpensOverAScrimAndClosesOnBackOrScrim() {
		StartupActivity act = start();
		View art = act.findViewById(R.id.np_art);
		ViewGroup panel = (ViewGroup)art.getParent();
		MenuPlaceholderLayout layer = act.findViewById(R.id.np_placeholder);
		int width = art.getWidth();

		art.performClick();
		idle(500);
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
		assertEquals(0, layer.getChildCount());
		assertEquals(width, art.getWidth());
		assertTrue(!act.isFinishing());

		art.performClick();
		idle(500);
		scrim = layer.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		scrim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(500);
		assertSame(panel, art.getParent());
	}
}
