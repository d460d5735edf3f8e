/*
 * Robolectric tests with native text measurement that measure a FastTextView under an at-most
 * width and read its layout fields (lines, textBuffer, lineCount, maxLineWidth) directly. They
 * cover word wrapping, newline breaks, maxLines with an end ellipsis, breaking inside an over-long
 * word, caps, the compound drawable's offset, the empty state, and the enabled/disabled alpha.
 * Expected widths come from the view's own textPaint, so they match whatever font the run uses.
 */
package com.lanvobex.widget.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text layout of FastTextView, with real text measurement */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FastTextViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * attrs alternates attribute id and string value; an odd count fails when the last id has no
	 * value.
	 */
	private FastTextView view(Object... attrs) {
		final AttributeSetBuilder b = Robolectric.buildAttributeSet();
		for(int i = 0; i < attrs.length; i += 2) b.addAttribute((Integer)attrs[i], (String)attrs[i + 1]);
		return new FastTextView(context, b.build());
	}

	/**
	 * Rebuilds line i from the shared character buffer by start and length, adding the ellipsis
	 * character when the layout flagged the line as cut.
	 */
	private static String line(FastTextView v, int i) {
		final FastTextView.LayoutLine l = v.lines[i];
		return new String(v.textBuffer.data, l.start, l.length) + (l.ellipsized ? "\u2026" : "");
	}

	/**
	 * Rounding up keeps any width derived from this at or above the text's real measured width.
	 */
	private static int width(FastTextView v, String text) {
		return (int)Math.ceil(v.textPaint.measureText(text));
	}

	/**
	 * AT_MOST lets the view pick a narrower width than offered, and the unspecified height lets
	 * every line count.
	 */
	private static void measure(View v, int width) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	@Test
	public void wrapsAtWordsBreaksAtNewlinesAndEllipsizes() {
		final FastTextView v = view(android.R.attr.text, "one two three\nfour");
		// One pixel of slack lets "one two" fit on a line while "one two three" does not.
		final int w = width(v, "one two") + 1;
		measure(v, w);
		assertEquals(3, v.lineCount);
		assertEquals("one two", line(v, 0));
		assertEquals("three", line(v, 1));
		assertEquals("four", line(v, 2));
		// The widest line is "one two", whose rounded-up width is w - 1; the delta of 1 absorbs
		// that rounding.
		assertEquals(w - 1, v.maxLineWidth, 1);
		assertEquals(v.maxLineWidth, v.getMeasuredWidth());

		final FastTextView two = view(android.R.attr.text, "one two three four", android.R.attr.maxLines, "2",
				android.R.attr.ellipsize, "end");
		measure(two, w);
		assertEquals(2, two.lineCount);
		assertEquals("one two", line(two, 0));
		// the last line ends in an ellipsis as more text follows
		assertEquals("three\u2026", line(two, 1));

		final FastTextView word = view(android.R.attr.text, "abcdefghijkl");
		measure(word, width(word, "abcde") + 1);
		// a word wider than the line breaks inside
		assertEquals("abcde", line(word, 0));
		// Joining a possible third line keeps the check independent of how many lines the rest
		// needs.
		assertEquals("fghijkl", line(word, 1) + (word.lineCount > 2 ? line(word, 2) : ""));
	}

	@Test
	public void capsCompoundDrawableAndEmptyState() {
		final FastTextView v = view(android.R.attr.text, "Play", android.R.attr.textAllCaps, "true",
				android.R.attr.drawablePadding, "4px", R.attr.compoundMargin, "2px", R.attr.compoundWidth, "10px",
				R.attr.compoundHeight, "10px");
		// The returned string is the transformed text, not the "Play" given.
		assertEquals("PLAY", v.getTextString());
		assertFalse(v.isEmpty());
		v.setCompoundDrawable(new ColorDrawable(0xff00ff00));
		measure(v, 100);
		// the drawable sits left of the text: margin + drawable + padding
		assertEquals(16, v.getTextLeft());
		assertEquals(16 + width(v, "PLAY"), v.getMeasuredWidth(), 1);

		final FastTextView empty = view();
		assertTrue(empty.isEmpty());
		empty.setTextValue(null);
		assertTrue(empty.isEmpty());
	}

	@Test
	public void disablingFadesToDisabledAlpha() {
		final FrameLayout root = Robolectric.buildActivity(android.app.Activity.class).setup().get().findViewById(android.R.id.content);
		final FastTextView v = view(android.R.attr.text, "Save", android.R.attr.disabledAlpha, "0.4");
		root.addView(v);
		v.setEnabled(false);
		assertEquals(1f, v.getBaseAlpha(), 0.001f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0.4f, v.getBaseAlpha(), 0.001f);
		assertFalse(v.isEnabled());
		// without animation the change is at once; the view's own alpha multiplies
		v.setAlpha(0.5f);
		v.setEnabled(true, false);
		// Enabled base alpha of 1 times the view alpha of 0.5 gives 0.5.
		assertEquals(0.5f, v.getBaseAlpha(), 0.001f);
	}

	@Test
	public void disabledByAttributeShowsAtDisabledAlpha() {
		// A disabled state from attributes shows the disabled alpha at once, with no looper time
		// needed.
		final FastTextView v = view(android.R.attr.text, "Save", android.R.attr.enabled, "false", android.R.attr.disabledAlpha, "0.4");
		assertFalse(v.isEnabled());
		assertEquals(0.4f, v.getBaseAlpha(), 0.001f);
	}
}
