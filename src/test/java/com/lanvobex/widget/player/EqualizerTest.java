package com.lanvobex.widget.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.BandPanelLayout;
import app.activity.ButtonGroup;
import app.activity.DbProvider;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.AlertDialogActivity;
import com.lanvobex.widget.base.FastLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer of the now playing screen: its knobs, band rows and response graph */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EqualizerTest {
	private final List<int[]> sent = new ArrayList<>();

	private StartupActivity start() {
		StartupActivity act = Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		MsgBus.Helper.subscribeTo(act, R.id.msg_bus, (b, what, a1, a2, o) -> sent.add(new int[]{ what, a1, a2 }));
		MsgBus.Helper.subscribeTo(act, R.id.msg_bus_activity, (b, what, a1, a2, o) -> sent.add(new int[]{ what, a1, a2 }));
		idle(0);
		return act;
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean res = v.dispatchTouchEvent(e);
		e.recycle();
		return res;
	}

	private int[] last(int what) {
		int[] res = null;
		for(int[] m : sent) if(m[0] == what) res = m;
		return res;
	}

	private static String value(KnobLabelAndValue label) {
		return label.valueText;
	}

	@Test
	public void roundKnobTakesDragKeysAndTypedText() {
		StartupActivity act = start();
		RoundKnob bass = act.findViewById(R.id.eq_bass);
		KnobLabelAndValue label = act.findViewById(R.id.eq_bass_label);
		assertEquals("0%", value(label));

		// a drag around the knob turns it: 3 moves of 20 degrees clockwise from its bottom
		float cx = bass.getWidth() / 2f, cy = bass.getHeight() / 2f, r = bass.getWidth() / 4f;
		assertTrue(touch(bass, MotionEvent.ACTION_DOWN, cx, cy + r));
		for(int i = 1; i <= 3; i++) {
			double a = Math.toRadians(90 + 20 * i);
			touch(bass, MotionEvent.ACTION_MOVE, cx + (float)(r * Math.cos(a)), cy + (float)(r * Math.sin(a)));
		}
		touch(bass, MotionEvent.ACTION_UP, cx, cy);
		assertEquals(0.2, bass.getProgress(), 0.001);
		assertEquals("20%", value(label));
		// the equalizer took it as the bass gain: on the graph's bus and state
		assertEquals(R.id.state_bus_bass, last(R.id.msg_bus_eq_global_gains_range_change)[1]);
		assertEquals(0.2f, Float.intBitsToFloat(last(R.id.msg_bus_eq_global_gains_range_change)[2]), 0.001);
		assertEquals(0.2f, StateBus.Helper.fromContextOrThrow(act, R.id.msg_bus_activity).getFloatState(R.id.state_bus_bass), 0.001);

		// a move past the 30 degree step limit turns it 30 degrees only (0.1)
		assertTrue(touch(bass, MotionEvent.ACTION_DOWN, cx, cy + r));
		touch(bass, MotionEvent.ACTION_MOVE, cx - r, cy);
		touch(bass, MotionEvent.ACTION_UP, cx, cy);
		assertEquals(0.3, bass.getProgress(), 0.001);

		// arrows move it only while it is pressed (center toggles that)
		bass.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(0.3, bass.getProgress(), 0.001);
		bass.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		bass.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(0.31, bass.getProgress(), 0.001);
		assertEquals("31%", value(label));

		// a long press on the label opens the edit dialog with the value; OK sets the typed one
		assertTrue(label.performLongClick());
		Intent dialogIntent = shadowOf(act).getNextStartedActivityForResult().intent;
		AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, dialogIntent).setup().get();
		EditText text = dialog.findViewById(R.id.app_text);
		assertEquals("0.31", text.getText().toString());
		text.setText(" 0,55 ");
		dialog.findViewById(R.id._button_positive).performClick();
		idle(500);
		assertEquals(0.55, bass.getProgress(), 0.001);
		assertEquals("55%", value(label));
	}

	@Test
	public void bandRowsSendTheirEditsAndTheGraphFollows() {
		StartupActivity act = start();
		FastLayout list = act.findViewById(R.id.eq_bands);
		BandPanelLayout row = null;
		for(int i = 0; i < list.getChildCount(); i++) {
			if(list.getChildAt(i) instanceof BandPanelLayout) { row = (BandPanelLayout)list.getChildAt(i); break; }
		}
		Band band = band(act, 0);
		int serial = band.changeSerial;
		FrequencyResponseScroller graph = act.findViewById(R.id.eq_graph);
		assertEquals(0, curvePixelsAbove(graph, 0));

		// the gain slider: dragging its thumb up raises the band's gain, shown by the gain knob too
		LinearKnob slider = (LinearKnob)findFirst(row, LinearKnob.class);
		Rect thumb = slider.thumb.getBounds();
		assertTrue(touch(slider, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY()));
		touch(slider, MotionEvent.ACTION_MOVE, thumb.centerX(), thumb.centerY() - (slider.getHeight() / 10f));
		touch(slider, MotionEvent.ACTION_UP, thumb.centerX(), thumb.centerY() - (slider.getHeight() / 10f));
		int[] gain = last(R.id.msg_band_gain_chgd_bbb);
		assertEquals(0, gain[1]);
		float db = Float.intBitsToFloat(gain[2]);
		assertTrue(db > 1 && db < 15);
		assertEquals(db / 15, band.gain, 1e-4);
		assertTrue(band.changeSerial > serial);
		assertEquals(band.getNormalizedGain(), Float.intBitsToFloat(last(R.id.msg_bus_im_eq_band_gain)[2]), 1e-4);
		idle(500);
		RoundKnob gainKnob = (RoundKnob)findFirst(row, RoundKnob.class, 1);
		assertEquals(db, gainKnob.getProgress(), 0.01);
		// the graph draws the band's boost above its axis
		assertTrue(curvePixelsAbove(graph, 0) > 0);

		// a tap on the track above the thumb steps the gain 0.05 up, on the 0.05 grid
		float before = (band.gain + 1) / 2;
		thumb = slider.thumb.getBounds();
		touch(slider, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.top - 4);
		touch(slider, MotionEvent.ACTION_UP, thumb.centerX(), thumb.top - 4);
		idle(1000);
		assertEquals(Math.round((before + 0.05f) * 20) / 20f, (band.gain + 1) / 2, 1e-4);
		// accessibility: forward (up) and backward while the value is inside 0..1
		AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
		slider.onInitializeAccessibilityNodeInfo(info);
		assertTrue(info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD));
		slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
		assertEquals(Math.round((before + 0.05f) * 20) / 20f + 0.05f, (band.gain + 1) / 2, 1e-4);

		// typed text is in dB, mapped back to the slider's 0..1; arrows step 0.025 while pressed
		slider.setValueFromText("-7,5");
		idle(1000);
		assertEquals(-0.5f, band.gain, 1e-4);
		slider.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		idle(1000);
		assertEquals(-0.45f, band.gain, 1e-4);

		// type and channel buttons, and a color
		ButtonGroup types = (ButtonGroup)findFirst(row, ButtonGroup.class, 1);
		types.getChildAt(2).performClick();
		assertEquals(2, band.type);
		assertEquals(R.id.msg_band_type_chgd_bbb, last(R.id.msg_band_type_chgd_bbb)[0]);
		assertTrue(types.getChildAt(2).isActivated());
		ButtonGroup channels = (ButtonGroup)findFirst(row, ButtonGroup.class, 0);
		channels.getChildAt(1).performClick();
		assertEquals(1, band.channels);
		ColorCircleSelector colors = (ColorCircleSelector)findFirst(row, ColorCircleSelector.class);
		colors.selectColor(ColorCircleSelector.COLORS[3]);
		assertEquals(ColorCircleSelector.COLORS[3], band.color);
		assertEquals(ColorCircleSelector.COLORS[3], last(R.id.msg_bus_im_eq_band_color_change)[2]);
		idle(300);
		assertEquals(ColorCircleSelector.COLORS[3], row.getColor());

		// the Q knob sends its Q
		RoundKnob q = (RoundKnob)findFirst(row, RoundKnob.class, 0);
		q.setValueFromText("4");
		idle(500);
		assertEquals(4f, band.q, 1e-3);
		assertEquals(4f, Float.intBitsToFloat(last(R.id.msg_band_q_chgd_bbb)[2]), 1e-3);

		// delete takes the row away
		int count = bandCount(act);
		findFirst(row, com.lanvobex.widget.base.BusActionButton.class).performClick();
		assertEquals(count - 1, bandCount(act));
		idle(0);
		assertEquals(R.id.msg_bus_eq_reload, last(R.id.msg_bus_eq_reload)[0]);
	}

	/** A tap on the track under the gain slider's thumb steps the band down to its bottom, -15 dB */
	@Test
	public void tapUnderTheGainSliderThumbReachesTheBottom() {
		StartupActivity act = start();
		LinearKnob slider = (LinearKnob)findFirst(act.findViewById(R.id.eq_bands), LinearKnob.class);
		slider.setValueFromText("-13.5");
		idle(1000);
		assertEquals(-0.9f, band(act, 0).gain, 1e-4);
		Rect thumb = slider.thumb.getBounds();
		touch(slider, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.bottom + 1);
		touch(slider, MotionEvent.ACTION_UP, thumb.centerX(), thumb.bottom + 1);
		idle(1000);
		assertEquals(-1f, band(act, 0).gain, 1e-4);
	}

	@Test
	public void trebleKnobShowsItsShelfAtOnce() {
		StartupActivity act = start();
		FrequencyResponseScroller graph = act.findViewById(R.id.eq_graph);
		assertEquals(0, curvePixelsAbove(graph, 3));
		// the treble shelf fills the right of the graph as the knob turns
		((RoundKnob)act.findViewById(R.id.eq_treble)).setValueFromText("0.9");
		idle(0);
		assertTrue(curvePixelsAbove(graph, 3) > 1000);
	}

	/** Pixels of the curves drawn above the graph's axis, in its quarter q (0: the left one, where the first band's boost is) */
	private static int curvePixelsAbove(FrequencyResponseScroller graph, int q) {
		View curves = graph.getChildAt(graph.getChildCount() - 1);
		Bitmap b = Bitmap.createBitmap(curves.getWidth(), curves.getHeight(), Bitmap.Config.ARGB_8888);
		curves.draw(new Canvas(b));
		int n = 0;
		for(int x = b.getWidth() * q / 4; x < b.getWidth() * (q + 1) / 4; x++) {
			for(int y = 0; y < b.getHeight() / 2 - 3; y++) {
				if(b.getPixel(x, y) != 0) n++;
			}
		}
		return n;
	}

	/** The equalizer's bands, as it publishes them for the graph */
	private static Band[] bands(StartupActivity act) {
		return StateBus.Helper.fromContextOrThrow(act, R.id.msg_bus_activity).getObjectState(R.id.state_bus_bands);
	}

	private static Band band(StartupActivity act, int position) {
		return bands(act)[position];
	}

	private static int bandCount(StartupActivity act) {
		return bands(act).length;
	}

	/** The n-th descendant of group that is a type, depth first */
	private static View findFirst(ViewGroup group, Class<?> type, int n) {
		int[] left = { n };
		return find(group, type, left);
	}

	private static View findFirst(ViewGroup group, Class<?> type) {
		return findFirst(group, type, 0);
	}

	private static View find(ViewGroup group, Class<?> type, int[] left) {
		for(int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if(type.isInstance(v) && left[0]-- == 0) return v;
			if(v instanceof ViewGroup) {
				View found = find((ViewGroup)v, type, left);
				if(found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void presetRowsOfTheLibraryApplyTheirBands() {
		// a preset of the user's, next to the built-in ones; the player runs
		ContentValues v = new ContentValues();
		v.put("name", "Mine");
		v.put("_data", "100=3;1000=-3;5000=1.5;12000=0");
		Context app = RuntimeEnvironment.getApplication();
		((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase().insert("eq_presets", null, v);
		Robolectric.buildService(PlayerService.class).create();
		StartupActivity act = start();
		com.lanvobex.widget.base.PowerList presets = act.findViewById(R.id.eq_presets);
		ViewGroup items = (ViewGroup)presets.getChildAt(0);
		assertEquals(4, items.getChildCount());
		assertEquals("Mine", ((TextView)items.getChildAt(2)).getText().toString());

		// by key: the item is selected and keeps the focus; its bands replace the equalizer's, the player's too
		presets.getViewRootImpl().touchModeChanged(false);
		idle(0);
		items.getChildAt(2).performClick();
		assertTrue(items.getChildAt(2).isActivated() && !items.getChildAt(0).isActivated());
		assertTrue(items.getChildAt(2).isFocused());
		assertEquals(4, bandCount(act));
		assertEquals(1000f, band(act, 1).frequency, 0);
		assertEquals(-3f / 15, band(act, 1).gain, 1e-6);
		idle(0);
		assertEquals("100=3.0;1000=-3.0;5000=1.5;12000=0.0",
				StateBus.Helper.fromContextOrThrow(act, R.id.state_bus_service_plugin_state).getStringState(R.id.state_eq_string));

		// by touch: the list moves to the item
		presets.getViewRootImpl().touchModeChanged(true);
		View treble = items.getChildAt(3);
		touch(treble, MotionEvent.ACTION_DOWN, 5, 5);
		touch(treble, MotionEvent.ACTION_UP, 5, 5);
		idle(1000);
		assertTrue(treble.isActivated() && !treble.isFocused());
		assertEquals(6f / 15, band(act, 4).gain, 1e-6);
		assertEquals(items.getHeight() - presets.getHeight(), presets.getScrollY());
		assertEquals(R.id.msg_bus_eq_reload, last(R.id.msg_bus_eq_reload)[0]);
	}

	@Test
	public void responseTextIsParsed() {
		float[][] r = FrequencyResponseScroller.parseResponse("preamp=3;31=0.5;bass=0.25;62=x;125=-1;treble=0.75");
		assertEquals(3, r[0].length);
		assertEquals(0.5f, r[0][0], 0);
		assertEquals(0f, r[0][1], 0);
		assertEquals(-1f, r[0][2], 0);
		assertEquals(0.25f, r[1][0], 0);
		assertEquals(0.75f, r[1][1], 0);
		assertNull(FrequencyResponseScroller.parseResponse("31=1;62=2;125=3"));
		assertNull(FrequencyResponseScroller.parseResponse(""));
	}

	@Test
	public void graphHighlightScrollsTheBandRows() {
		StartupActivity act = start();
		FrequencyResponseScroller graph = act.findViewById(R.id.eq_graph);
		FastLayout list = act.findViewById(R.id.eq_bands);
		assertTrue(graph.highlightShown);
		Rect h = new Rect(graph.highlightRect);
		assertEquals(0, h.left);
		assertEquals(list.getWidth() * graph.getWidth() / list.getMaxWidth(), h.width(), 1);

		// dragging the highlight scrolls the rows by the drag times the range over the width
		assertTrue(touch(graph, MotionEvent.ACTION_DOWN, h.centerX(), 10));
		touch(graph, MotionEvent.ACTION_MOVE, h.centerX() + 30, 10);
		touch(graph, MotionEvent.ACTION_UP, h.centerX() + 30, 10);
		assertEquals(30f * list.getMaxWidth() / graph.getWidth(), list.getScrollX(), 2);
		assertEquals(30, graph.highlightRect.left, 1);

		// a tap near the end goes (animated) to the end
		touch(graph, MotionEvent.ACTION_DOWN, graph.getWidth() - 2, 10);
		touch(graph, MotionEvent.ACTION_UP, graph.getWidth() - 2, 10);
		idle(1000);
		assertEquals(list.getMaxWidth() - list.getWidth(), list.getScrollX());
		assertEquals(graph.getWidth(), graph.highlightRect.right, 1);
	}
}
