/*
 * Forwards drawing and most drawable queries to one inner drawable. It registers itself as that
 * drawable's callback, so the inner drawable's invalidate and schedule requests come back out as
 * its own and reach whatever holds the wrapper. Bounds are stored on both, so the wrapper's
 * getBounds matches what the inner drawable draws into.
 */
package app.activity;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable and hands on bounds, state, hotspot and callbacks to it.
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {
	protected final Drawable wrapped;

	public DrawableWrapper(Drawable wrapped) {
		this.wrapped = wrapped;
		// A drawable has a single callback, so this replaces any callback the inner drawable
		// already had.
		wrapped.setCallback(this);
	}

	@Override public void draw(Canvas canvas) {
		wrapped.draw(canvas);
	}

	@Override public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		wrapped.setBounds(left, top, right, bottom);
	}

	@Override public void setHotspot(float x, float y) {
		wrapped.setHotspot(x, y);
	}

	@Override public void setHotspotBounds(int left, int top, int right, int bottom) {
		wrapped.setHotspotBounds(left, top, right, bottom);
	}

	@Override public boolean isStateful() {
		return wrapped.isStateful();
	}

	@Override protected boolean onStateChange(int[] state) {
		// Forwarded from onStateChange, so Drawable.setState still stores the wrapper's own state;
		// the result says whether the inner drawable's look changed, which makes setState
		// invalidate.
		return wrapped.setState(state);
	}

	@Override public void jumpToCurrentState() {
		wrapped.jumpToCurrentState();
	}

	@Override public boolean setVisible(boolean visible, boolean restart) {
		// The non-short-circuit | updates both; the result is true if either visibility changed.
		return wrapped.setVisible(visible, restart) | super.setVisible(visible, restart);
	}

	@Override public boolean getPadding(Rect padding) {
		return wrapped.getPadding(padding);
	}

	@Override public void getOutline(Outline outline) {
		wrapped.getOutline(outline);
	}

	@Override public int getIntrinsicWidth() {
		return wrapped.getIntrinsicWidth();
	}

	@Override public int getIntrinsicHeight() {
		return wrapped.getIntrinsicHeight();
	}

	@Override public void setAlpha(int alpha) {
		wrapped.setAlpha(alpha);
	}

	@Override public void setColorFilter(ColorFilter colorFilter) {
		wrapped.setColorFilter(colorFilter);
	}

	@Override public int getOpacity() {
		return wrapped.getOpacity();
	}

	@Override public void invalidateDrawable(Drawable who) {
		invalidateSelf();
	}

	@Override public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
	}

	@Override public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(what);
	}
}
