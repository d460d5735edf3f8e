/*
 * Checks how FastLayout places its children from their layout attributes. child() builds each
 * child's params from an AttributeSet the way inflation would. layOut() measures the layout, with
 * a width that is unspecified when negative and exact otherwise, then lays it out at the origin.
 * Each test compares the children's resulting bounds with the worked values.
 */
package com.lanvobex.widget.base;

import android.content.Context;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The layout rules FastLayout reads from its children's layout attributes */
@RunWith(RobolectricTestRunner.class)
public class FastLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final FastLayout layout = new FastLayout(context);

	/** Adds a child with the given layout attributes (attr id, value pairs) */
	private View child(int id, Object... attrs) {
		final org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
		// The varargs run as pairs of an attribute id and its string value.
		for(int i = 0; i < attrs.length; i += 2) b.addAttribute((Integer)attrs[i], (String)attrs[i + 1]);
		final View v = new View(context);
		v.setId(id);
		layout.addView(v, layout.generateLayoutParams(b.build()));
		return v;
	}

	private void layOut(int w, int h) {
		// A negative width switches the width spec to UNSPECIFIED, so that axis has no bound.
		layout.measure(View.MeasureSpec.makeMeasureSpec(w, w < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
	}

	private static void assertBounds(View v, int l, int t, int r, int b) {
		assertEquals("left", l, v.getLeft());
		assertEquals("top", t, v.getTop());
		assertEquals("right", r, v.getRight());
		assertEquals("bottom", b, v.getBottom());
	}

	/**
	 * Shorthands for the two layout size attributes used in almost every child.
	 */
	private static final int W = android.R.attr.layout_width, H = android.R.attr.layout_height;

	@Test
	public void marginsGravityAnchorsAndFractions() {
		final View corner = child(R.id._title, W, "100px", H, "50px", android.R.attr.layout_gravity, "right|bottom",
				android.R.attr.layout_margin, "10px");
		final View center = child(R.id._content, W, "100px", H, "50px", android.R.attr.layout_gravity, "center");
		final View leftOf = child(R.id._message_text, W, "40px", H, "20px", R.attr.layout_rightAnchor, "@id/_title",
				R.attr.layout_alignTop, "@id/_title", android.R.attr.layout_marginRight, "5px");
		final View below = child(View.NO_ID, W, "20px", H, "20px", R.attr.layout_topAnchor, "@id/_content",
				R.attr.layout_leftAnchor, "25%");
		final View span = child(View.NO_ID, W, "0px", H, "10px", R.attr.layout_leftAnchor, "@id/_content",
				R.attr.layout_rightAnchor, "-3");
		final View half = child(View.NO_ID, W, "10px", H, "10px", R.attr.layout_widthFraction, "50%", android.R.attr.layout_marginLeft, "4px",
				android.R.attr.layout_marginRight, "6px");
		layOut(300, 200);

		// With a 10 px margin and right|bottom gravity in 300 by 200, the left is 300 − 10 − 100 =
		// 190 and the top is 200 − 10 − 50 = 140.
		assertBounds(corner, 190, 140, 290, 190);
		// Centred: (300 − 100) / 2 = 100 and (200 − 50) / 2 = 75.
		assertBounds(center, 100, 75, 200, 125);
		// its right edge at the anchor's left, less both margins; its top at the anchor's top
		assertBounds(leftOf, 135, 140, 175, 160);
		// The top is at the anchor's bottom, 125, and the left at 25% of 300, which is 75.
		assertBounds(below, 75, 125, 95, 145);
		// from the anchor's right edge to the content's right
		assertBounds(span, 200, 0, 300, 10);
		// 50% of 300 is 150. Less the 4 + 6 margins that leaves 140, starting after the 4 px left
		// margin.
		assertBounds(half, 4, 0, 144, 10);
	}

	@Test
	public void flexWeightsLimitsWrapAndEmptyChildren() {
		final View fixed = child(View.NO_ID, W, "60px", H, "10px", R.attr.layout_flex, "0x400");
		final View one = child(View.NO_ID, W, "0px", H, "10px", R.attr.layout_flex, "0x400", R.attr.layout_flexWeight, "1");
		final View two = child(View.NO_ID, W, "0px", H, "10px", R.attr.layout_flex, "0x400", R.attr.layout_flexWeight, "0.5");
		layOut(300, 100);
		// 240 px left after the fixed child: 120 a weighted child, times its weight
		assertBounds(fixed, 0, 0, 60, 10);
		assertBounds(one, 60, 0, 180, 10);
		// The two weighted children take 120 and 60, ending at 240 and leaving 60 px unfilled at
		// the right.
		assertBounds(two, 180, 0, 240, 10);

		layout.removeAllViews();
		final View capped = child(View.NO_ID, W, "0px", H, "10px", R.attr.layout_flex, "0x400", R.attr.layout_flexWeight, "1",
				R.attr.layout_maxWidth, "50px");
		final View least = child(View.NO_ID, W, "5px", H, "5px", R.attr.layout_minWidth, "30px", R.attr.layout_minHeight, "12px");
		layOut(300, 100);
		assertEquals(50, capped.getWidth());
		assertEquals(30, least.getWidth());
		// The minimums raise the 5 px child to 30 by 12.
		assertEquals(12, least.getHeight());

		// a line wraps when the next child doesn't fit; an empty text that hides when empty takes no place
		layout.removeAllViews();
		final View[] row = new View[3];
		for(int i = 0; i < 3; i++) row[i] = child(View.NO_ID, W, "120px", H, "30px", R.attr.layout_flow, "0x800000");
		layOut(300, 200);
		assertBounds(row[0], 0, 0, 120, 30);
		assertBounds(row[1], 120, 0, 240, 30);
		// The third child would end at 360, past 300, so it starts a new line at the first line's
		// height, 30.
		assertBounds(row[2], 0, 30, 120, 60);

		layout.removeAllViews();
		final FastTextView empty = new FastTextView(context);
		empty.setPadding(0, 5, 0, 5);
		layout.addView(empty, layout.generateLayoutParams(Robolectric.buildAttributeSet().addAttribute(W, "match_parent")
				.addAttribute(H, "wrap_content").addAttribute(R.attr.layout_flex, "0x800").addAttribute(R.attr.layout_hideWhenEmpty, "true").build()));
		final View next = child(View.NO_ID, W, "10px", H, "10px", R.attr.layout_flex, "0x800");
		layOut(300, 200);
		// While its text is empty, the text view takes no place, so the next child stays at the
		// top despite its 5 + 5 padding.
		assertEquals(0, next.getTop());
		empty.setTextValue("Title");
		layOut(300, 200);
		assertEquals(empty.getBottom(), next.getTop());
		// Once it has text, the view's height includes at least its 10 px of padding.
		assertTrue(next.getTop() >= 10);
	}

	@Test
	public void childBelowAGoneSiblingStartsAtItsBottomEdge() {
		final View gone = child(R.id._title, W, "100px", H, "10px", R.attr.layout_topAnchor, "10%", R.attr.layout_bottomAnchor, "50%");
		gone.setVisibility(View.GONE);
		final View below = child(View.NO_ID, W, "40px", H, "20px", R.attr.layout_topAnchor, "@id/_title");
		layOut(300, 200);
		// The gone view's anchored edges still resolve to 10% and 50% of 200, so the child below
		// starts at 100.
		assertEquals(100, below.getTop());
	}

	@Test
	public void unboundedAxisWithoutRightAnchorPlacesAtCursor() {
		final View lost = child(View.NO_ID, W, "40px", H, "10px", R.attr.layout_rightAnchor, "@id/_title");
		layOut(-1, 50);
		// The right anchor names an id that no child has, so on the unbounded axis the child falls
		// back to the layout cursor at 0, 0.
		assertBounds(lost, 0, 0, 40, 10);
	}
}
