/*
 * Layout code writes an item's placement here through setters that set a changedFlags bit only
 * when a value really differs. KnobHost.apply later copies the values to its view and resets the
 * flags to 0. rotationX, rotationY and level have no setters, so writing them sets no bit.
 */
package app.activity;

import android.graphics.Rect;

/**
 * Where a knob layout puts one item: bounds, scale, rotation and alpha. changedFlags tells which of
 * them moved since the host last applied them.
 */
public final class Knob {
	/**
	 * Each flag is its own bit, so several can be set together: a changed scale and alpha leave
	 * changedFlags at 2 | 8 = 10.
	 */
	public static final int CHANGED_BOUNDS = 1;
	public static final int CHANGED_SCALE = 2;
	public static final int CHANGED_ROTATION_X = 4;
	public static final int CHANGED_ALPHA = 8;
	public static final int CHANGED_ROTATION_Y = 0x10;
	public static final int CHANGED_SPACING = 0x20;

	public final Rect bounds = new Rect();
	public float rotationX, rotationY;
	public float level;
	public float scaleX = 1, scaleY = 1;
	public float alpha = 1;
	public int spacing;
	/**
	 * KnobHost.setView sets this to -1, every bit at once, so the next apply lays out the new view
	 * and copies all values.
	 */
	public int changedFlags;

	public void setBounds(int left, int top, int right, int bottom) {
		// Comparing all four edges first keeps an unchanged rectangle from setting CHANGED_BOUNDS,
		// which would make KnobHost.apply measure and lay out the view again.
		if (bounds.left != left || bounds.top != top || bounds.right != right || bounds.bottom != bottom) {
			bounds.set(left, top, right, bottom);
			changedFlags |= CHANGED_BOUNDS;
		}
	}

	public void setSpacing(int spacing) {
		if (this.spacing != spacing) {
			this.spacing = spacing;
			changedFlags |= CHANGED_SPACING;
		}
	}

	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			this.scaleX = scaleX;
			changedFlags |= CHANGED_SCALE;
		}
	}

	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			this.scaleY = scaleY;
			changedFlags |= CHANGED_SCALE;
		}
	}

	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			changedFlags |= CHANGED_ALPHA;
		}
	}
}
