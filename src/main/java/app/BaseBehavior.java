package app;

import app.activity.LayoutHooks;
import app.activity.ScrollExtentAdjuster;
import app.activity.ViewBehavior;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scrolls a layout over its content (the content size a LayoutHooks.LayoutListener reports from its last measure):
 * drag, fling, optional snap to a child's edge, a shadow at the leading edge while scrolled, and scrolling a
 * requested rect (a focused child) into view.
 */
public class BaseBehavior<V extends View, C extends ScrollConfig<B>, B> extends ViewBehavior<V> implements ScrollExtentAdjuster {
	protected final C config;
	/** After a drag, scroll so the nearest child starts at the leading edge */
	public boolean snapEnabled;
	/** Children are clipped to the layout's padding */
	public boolean clipEnabled;
	private final Paint shadowPaint = new Paint();
	private final int shadowSize;
	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			final int pos = config.helper.step();
			if(pos != Integer.MIN_VALUE) {
				scrollToPosition(pos);
				view.postOnAnimation(this);
			} else if(snapEnabled) {
				snap();
			}
		}
	};

	public BaseBehavior(V view, boolean horizontal, C config) {
		super(view, horizontal);
		this.config = config;
		this.shadowSize = (int)(4 * view.getResources().getDisplayMetrics().density + 0.5f);
	}

	public final void setShadowColor(int color) {
		shadowPaint.setColor(color);
		view.invalidate();
	}

	/** Applies the clip setting and scrolls to offset */
	public final void setScrollOffset(int offset) {
		if(view instanceof ViewGroup) ((ViewGroup)view).setClipToPadding(clipEnabled);
		scrollToPosition(offset);
	}

	@Override
	protected int getScrollRange() {
		if(!(view instanceof LayoutHooks.LayoutListener)) return maxScroll;
		final LayoutHooks.LayoutListener l = (LayoutHooks.LayoutListener)view;
		return horizontal ? l.getMaxWidth() - view.getWidth() : l.getMaxHeight() - view.getHeight();
	}

	/** Scrolls so that rect (in child's coordinates) is inside the view; true if it scrolled */
	public boolean requestRectangleOnScreen(View child, Rect rect, boolean immediate) {
		final int start = (horizontal ? rect.left + child.getLeft() : rect.top + child.getTop());
		final int end = (horizontal ? rect.right + child.getLeft() : rect.bottom + child.getTop());
		final int pos = getScrollPosition();
		final int size = horizontal ? view.getWidth() : view.getHeight();
		int target = pos;
		if(end - start > size || start < pos) target = start;
		else if(end > pos + size) target = end - size;
		config.helper.stop();
		return scrollToPosition(target);
	}

	@Override
	public boolean onInterceptTouch(MotionEvent ev) {
		config.helper.track(ev);
		return super.onInterceptTouch(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if(ev.getActionMasked() != MotionEvent.ACTION_DOWN) config.helper.track(ev);
		return super.onTouch(v, ev);
	}

	@Override
	protected void onRelease() {
		final int velocity = -(int)config.helper.releaseVelocity(config.maxFlingVelocity);
		if(Math.abs(velocity) > config.minFlingVelocity) {
			config.helper.fling(getScrollPosition(), velocity, Math.max(0, getScrollRange()));
			view.postOnAnimation(flingStep);
		} else if(snapEnabled) {
			snap();
		}
	}

	private void snap() {
		if(!(view instanceof ViewGroup)) return;
		final ViewGroup g = (ViewGroup)view;
		final int pos = getScrollPosition();
		int best = pos, bestDist = Integer.MAX_VALUE;
		for(int i = 0; i < g.getChildCount(); i++) {
			final View c = g.getChildAt(i);
			if(c.getVisibility() == View.GONE) continue;
			final int edge = horizontal ? c.getLeft() : c.getTop();
			if(Math.abs(edge - pos) < bestDist) {
				bestDist = Math.abs(edge - pos);
				best = edge;
			}
		}
		scrollToPosition(best);
	}

	@Override
	public int adjustHorizontalExtent(int extent) {
		return extent;
	}

	@Override
	public int adjustVerticalExtent(int extent) {
		return extent;
	}

	@Override
	public void drawDecorations(Canvas canvas) {
		super.drawDecorations(canvas);
		final int pos = getScrollPosition();
		if(pos <= 0 || (shadowPaint.getColor() >>> 24) == 0) return;
		final int alpha = shadowPaint.getAlpha();
		shadowPaint.setAlpha(alpha * Math.min(pos, shadowSize) / shadowSize / 2);
		final int x = view.getScrollX(), y = view.getScrollY();
		if(horizontal) canvas.drawRect(x, y, x + shadowSize, y + view.getHeight(), shadowPaint);
		else canvas.drawRect(x, y, x + view.getWidth(), y + shadowSize, shadowPaint);
		shadowPaint.setAlpha(alpha);
	}
}
