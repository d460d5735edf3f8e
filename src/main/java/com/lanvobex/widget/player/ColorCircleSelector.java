/*
 * Draws COLORS in a row of equal square cells, size pixels each, and enlarges the circle of the
 * selected entry. A touch-up maps its x to a cell and calls selectColor. selectColor records the
 * index, redraws, and reports the color to the nearest ancestor ColorSelectListener found by
 * Utils.findAncestor.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.NonOverlappingView;

/**
 * A row of color circles; a tap picks one for the nearest ColorSelectListener above. The first entry,
 * 0, means no color and is drawn as a ring.
 */
public class ColorCircleSelector extends NonOverlappingView {
	public static final int[] COLORS = {0, 0xffe53935, 0xfffb8c00, 0xfffdd835, 0xff43a047, 0xff1e88e5, 0xff8e24aa};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;
	/**
	 * Index into COLORS; -1 until a listed color is selected, so no circle is enlarged.
	 */
	private int selected = -1;

	public ColorCircleSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 24 dp rounded to pixels: density 2.0 gives 48.5, truncated to 48 px per cell.
		size = (int)(24 * getResources().getDisplayMetrics().density + .5f);
		// The ring's stroke is an eighth of a cell, 6 px for a 48 px cell.
		paint.setStrokeWidth(size / 8f);
		setClickable(true);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for one cell per color plus padding, 7 × 48 = 336 by 48 px at density 2;
		// resolveSize lets the parent's spec override this.
		setMeasuredDimension(resolveSize(size * COLORS.length + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override protected void onDraw(Canvas canvas) {
		// The radius is 40% of a cell (19.2 px of 48), and unselected circles use 75% of it.
		final float r = size * .4f, cy = getPaddingTop() + size / 2f;
		for (int i = 0; i < COLORS.length; i++) {
			final float cx = getPaddingLeft() + size * i + size / 2f;
			paint.setStyle(COLORS[i] == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
			paint.setColor(COLORS[i] == 0 ? 0xff808080 : COLORS[i]);
			canvas.drawCircle(cx, cy, i == selected ? r : r * .75f, paint);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_UP) {
			// Floor keeps a touch left of the padding negative instead of rounding it to cell 0; x
			// = 100 with no padding and 48 px cells gives cell 2.
			final int i = (int)Math.floor((event.getX() - getPaddingLeft()) / size);
			if (i >= 0 && i < COLORS.length) {
				selectColor(COLORS[i]);
			}
		}
		// The touch still goes to View's own handling, so pressed state and clicks work as usual.
		return super.onTouchEvent(event);
	}

	/** Marks color and tells the listener */
	public final void selectColor(int color) {
		for (int i = 0; i < COLORS.length; i++) {
			// A color not in COLORS leaves selected unchanged, but the listener is still told of
			// it.
			if (COLORS[i] == color) selected = i;
		}
		invalidate();
		// The listener is looked up on each selection, not cached.
		final ColorSelectListener l = Utils.findAncestor(this, ColorSelectListener.class, null);
		if (l != null) l.onColorSelected(this, color);
	}

	public interface ColorSelectListener {
		void onColorSelected(ColorCircleSelector selector, int color);
	}
}
