/*
 * Tests the app's layout inflater and its base widgets, mostly on views inflated from the real
 * dialog and startup layouts. The inflater test covers tag lookup, per-tag themes, included merge
 * layouts, behaviour tags and inflation into a parent at an index. The other tests cover the
 * scrolling and app bar behaviours, soft keyboard insets on SceneFastLayout, Shim, Space,
 * SmartSpacer and the upper toast's HTML text. ev() and exactly() give fixed touch points and
 * sizes, so the scroll and bounds values can be checked as exact numbers.
 */
package com.lanvobex.widget.base;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.activity.BaseLayoutInflater;
import app.activity.Behaviors;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.app.UpperToastFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The base views and behaviours, as the app's inflater builds them from the dialog's and the now playing screen's layouts */
@RunWith(RobolectricTestRunner.class)
public class BaseViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final BaseLayoutInflater inflater = Utils.appOf(context).getLayoutInflater();

	private static MotionEvent ev(int action, float y) {
		// A touch event at x = 10 and the given y. The down time of 0 is shared by every event, so
		// a gesture's events need not be linked by it.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
	}

	private static void exactly(View v, int w, int h) {
		// Measures at exactly w by h and lays out at the origin, so scroll ranges and child bounds
		// depend only on these two sizes.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	@Test
	public void inflaterResolvesTagsThemesIncludesAndBehaviours() {
		final ViewGroup root = (ViewGroup)inflater.inflate(R.layout._dialog, null);
		// bare tags from the app's widget package and from android.widget / android.view
		assertSame(FrameLayout.class, root.getClass());
		// Bare tags resolve both to android.widget classes (FrameLayout) and to this app's widget
		// package (SceneFastLayout).
		assertSame(SceneFastLayout.class, root.getChildAt(0).getClass());
		final FastLayout buttons = root.findViewById(R.id._buttons_container);
		// the included <merge> put the buttons straight into the row, in order
		assertEquals(7, buttons.getChildCount());
		assertEquals(R.id._button_neutral, buttons.getChildAt(0).getId());
		assertSame(View.class, buttons.getChildAt(5).getClass());
		assertEquals(R.id._toast_button, buttons.getChildAt(6).getId());
		// android:theme on a tag gives the view a themed context
		final View toast = root.findViewById(R.id._toast);
		assertTrue(toast.getContext() instanceof ContextThemeWrapper);
		// The toast's themed context must resolve a different primary text colour from the root's,
		// or the theme was not applied.
		assertNotEquals(textColor(root.getContext()), textColor(toast.getContext()));
		// behaviour tags were built for their parent
		assertNotNull(Behaviors.Finder.find(ScrollingBehavior.class, root.findViewById(R.id._content), R.id.scrollTargetIds));

		// inflation into a parent at an index, each added view reported
		final FastLayout content = root.findViewById(R.id._content);
		final View first = new View(context);
		content.addView(first, 0);
		final List<View> added = new ArrayList<>();
		// Inflates at index 0 of content, ahead of the view added just before, and records each
		// view the listener reports.
		inflater.inflateWithListener(R.layout._dialog_content_with_icon, content, 0, (child, parent) -> added.add(child));
		assertEquals(R.id._message_icon, ((ViewGroup)content.getChildAt(0)).getChildAt(0).getId());
		assertSame(first, content.getChildAt(1));
		// Four views are reported, and the last is the inflated layout's own root, so children are
		// reported before their parent.
		assertEquals(4, added.size());
		assertSame(content.getChildAt(0), added.get(3));
	}

	private static int textColor(Context c) {
		final TypedValue tv = new TypedValue();
		c.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
		// The attribute may point to a colour resource, which is then read through getColor, or it
		// may hold the colour itself in data.
		return tv.resourceId != 0 ? c.getColor(tv.resourceId) : tv.data;
	}

	@Test
	public void scrollingBehaviourDragsAndBringsFocusedChildIntoView() {
		final ViewGroup root = (ViewGroup)inflater.inflate(R.layout._dialog, null);
		// The root goes into a running activity so that requestFocus below works on an attached
		// view.
		Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(root);
		final FastLayout content = root.findViewById(R.id._content);
		// Padding is cleared so the scroll range is just the children's height.
		content.setPadding(0, 0, 0, 0);
		final View tall = new View(context);
		content.addView(tall, new FastLayout.FastLayoutParams(100, 300));
		final View button = new View(context);
		button.setFocusable(true);
		final FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(100, 50);
		// The anchor id is set before tall gets id 1, but both happen before layout, which is when
		// the anchor is resolved.
		lp.topAnchorId = 1;
		tall.setId(1);
		content.addView(button, lp);
		exactly(content, 100, 200);
		// The range is 300 + 50 = 350 in a 200 px viewport, so the scroll can reach at most 150.
		assertEquals(350, content.computeVerticalScrollRange());

		// a drag past the threshold scrolls the content with the finger, within its range
		assertFalse(content.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 150)) && content.getScrollY() != 0);
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100));
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 60));
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 60));
		// The 50 px move to y = 100 only starts the drag. The scroll then follows the 40 px from
		// 100 to 60.
		assertEquals(40, content.getScrollY());
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 150));
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 0));
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, -500));
		content.dispatchTouchEvent(ev(MotionEvent.ACTION_CANCEL, -500));
		// Dragging 650 px up would pass the end, so the scroll stops at 350 − 200 = 150. The
		// cancel keeps that position.
		assertEquals(150, content.getScrollY());

		content.scrollTo(0, 0);
		button.requestFocus();
		// The button spans 300..350, so bringing it into view scrolls to 350 − 200 = 150.
		assertEquals(150, content.getScrollY());
	}

	@Test
	public void appBarBehaviourScrollsUpToItsMaximum() {
		// the now playing screen's art frame
		final FastLayout list = ((ViewGroup)inflater.inflate(R.layout.startup, null)).findViewById(R.id.np_art_frame);
		exactly(list, 100, 100);
		list.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 90));
		list.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 70));
		list.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 40));
		// As above, the first 20 px (90 → 70) start the drag, and the next 30 px (70 → 40) scroll.
		assertEquals(30, list.getScrollY());
		list.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, -100));
		// Another 140 px would give 170, but the app bar stops at its maximum of 50.
		assertEquals(50, list.getScrollY());

		// a layout's scroll dimension sets the maximum
		assertEquals(20, new AAScrollingBehavior(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scrollThreshold, "20px").build(), new FastLayout(context)).maxScroll);
	}

	@Test
	public void softKeyboardInsetsReachContentWithoutTheKeyboard() {
		final ViewGroup root = (ViewGroup)inflater.inflate(R.layout._dialog, null);
		final SceneFastLayout scene = (SceneFastLayout)root.getChildAt(0);
		final WindowInsets keyboard = new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(0, 24, 0, 400)).build();
		scene.dispatchApplyWindowInsets(keyboard);
		// The 400 px bottom inset is dropped from the scene's insets, while the 24 px top is kept
		// and also applied as the scene's top margin.
		assertEquals(0, scene.getInsets().getSystemWindowInsetBottom());
		assertEquals(24, scene.getInsets().getSystemWindowInsetTop());
		assertEquals(24, ((ViewGroup.MarginLayoutParams)scene.getLayoutParams()).topMargin);

		// a navigation bar stays in the insets
		scene.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(0, 24, 0, 48)).build());
		// A 48 px bottom inset is kept, whereas the 400 px one above was removed.
		assertEquals(48, scene.getInsets().getSystemWindowInsetBottom());
	}

	@Test
	public void simpleViews() {
		// the now playing screen's shim under its selection menu
		final Shim shim = ((ViewGroup)inflater.inflate(R.layout.startup, null)).findViewById(R.id.np_shim);
		final List<String> got = new ArrayList<>();
		shim.listener = new Shim.ShimListener() {
			@Override public boolean onShimTouch(MotionEvent event) { got.add("touch"); return false; }
			@Override public boolean onShimClick() { got.add("click"); return true; }
		};
		// At full alpha the shim takes clicks. At 0.99 it does not, so any visible fade makes it
		// click-through.
		shim.setAlpha(1);
		assertTrue(shim.isClickable());
		shim.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 0));
		shim.performClick();
		// The touch reaches the listener before the click, and each is reported once.
		assertEquals(List.of("touch", "click"), got);
		shim.setAlpha(0.99f);
		assertFalse(shim.isClickable());
		assertEquals("Close", shim.getContentDescription());

		// the dialog's button row: the space before the buttons, the gap that goes with the negative button
		final FastLayout buttons = ((ViewGroup)inflater.inflate(R.layout._dialog, null)).findViewById(R.id._buttons_container);
		final Space space = buttons.findViewById(R.id._delim_3);
		space.setMinimumWidth(30);
		space.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The 20 px AT_MOST bound wins over the 30 px minimum width, and the height stays 0 when
		// unbounded.
		assertEquals(20, space.getMeasuredWidth());
		assertEquals(0, space.getMeasuredHeight());

		final View negative = buttons.findViewById(R.id._button_negative);
		final SmartSpacer spacer = buttons.findViewById(R.id._delim_2);
		negative.setVisibility(View.VISIBLE);
		exactly(buttons, 400, 48);
		// With the negative button visible, the spacer takes an 8 px gap.
		assertEquals(8, spacer.getWidth());
		negative.setVisibility(View.GONE);
		// Only a sibling's visibility changed, so the spacer has to be marked for layout before it
		// measures again.
		spacer.forceLayout();
		exactly(buttons, 400, 48);
		// With the negative button gone, the gap goes too.
		assertEquals(0, spacer.getWidth());
	}

	@Test
	public void upperToastShowsStringsAsHtml() {
		final UpperToastFrameLayout toast = new UpperToastFrameLayout(context, null);
		// A String is parsed as HTML, so the text loses its tags and gains a bold span over
		// "Saved".
		final CharSequence html = toast.formatText("<b>Saved</b> to folder");
		assertEquals("Saved to folder", html.toString());
		final StyleSpan[] spans = ((Spanned)html).getSpans(0, html.length(), StyleSpan.class);
		assertEquals(Typeface.BOLD, spans[0].getStyle());
		final Spanned plain = (Spanned)html;
		// Text that is already Spanned is returned as the same instance, without being parsed
		// again.
		assertSame(plain, toast.formatText(plain));
	}
}
