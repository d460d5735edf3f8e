package app.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Scrolls its view by drags along one axis (vertical unless horizontal) between 0 and the scroll range (maxScroll
 * here), and draws a scrim over the content that darkens as the view scrolls (its color's alpha at full range).
 */
public class ViewBehavior<V extends View> implements View.OnTouchListener, View.OnLayoutChangeListener, TouchInterceptor,
		ScrollListener, DrawDecorator {
	protected final V view;
	protected final boolean horizontal;
	public int maxScroll;
	/** Drag distance before the view takes the touch */
	protected int scrollThreshold;
	private int scrimColor;
	private final Paint paint = new Paint();
	private float downPos, lastPos;
	private boolean dragging;

	public ViewBehavior(V view) {
		this(view, false);
	}

	protected ViewBehavior(V view, boolean horizontal) {
		this.view = view;
		this.horizontal = horizontal;
		this.scrollThreshold = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	public final void setScrimColor(int color) {
		scrimColor = color;
		view.invalidate();
	}

	/** Scrolls to offset, kept within the range */
	public final void setStartOffset(int offset) {
		scrollToPosition(offset);
	}

	protected int getScrollRange() {
		return maxScroll;
	}

	protected final int getScrollPosition() {
		return horizontal ? view.getScrollX() : view.getScrollY();
	}

	/** Scrolls to pos within 0..range; true if the position changed */
	protected final boolean scrollToPosition(int pos) {
		final int range = Math.max(0, getScrollRange());
		pos = pos < 0 ? 0 : Math.min(pos, range);
		if(pos == getScrollPosition()) return false;
		if(horizontal) view.scrollTo(pos, view.getScrollY());
		else view.scrollTo(view.getScrollX(), pos);
		return true;
	}

	private float pos(MotionEvent ev) {
		return horizontal ? ev.getX() : ev.getY();
	}

	@Override
	public boolean onInterceptTouch(MotionEvent ev) {
		switch(ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downPos = lastPos = pos(ev);
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(!dragging && Math.abs(pos(ev) - downPos) > scrollThreshold && getScrollRange() > 0) {
					dragging = true;
					lastPos = pos(ev);
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch(ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downPos = lastPos = pos(ev);
				dragging = false;
				return getScrollRange() > 0;
			case MotionEvent.ACTION_MOVE: {
				final float p = pos(ev);
				if(!dragging && Math.abs(p - downPos) > scrollThreshold) {
					dragging = true;
					lastPos = p;
				}
				if(dragging) {
					scrollToPosition(getScrollPosition() + (int)(lastPos - p));
					lastPos = p;
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(dragging) onRelease();
				dragging = false;
				return true;
		}
		return false;
	}

	/** A drag ended */
	protected void onRelease() {
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// keeps the position within a range that may have shrunk
		scrollToPosition(getScrollPosition());
	}

	@Override
	public void onScroll(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if(scrimColor != 0) view.invalidate();
	}

	@Override
	public void drawDecorations(Canvas canvas) {
		final int range = getScrollRange();
		if((scrimColor >>> 24) == 0 || range <= 0) return;
		final float f = Math.min(1f, (float)getScrollPosition() / range);
		paint.setColor(scrimColor);
		paint.setAlpha((int)((scrimColor >>> 24) * f + 0.5f));
		canvas.drawRect(view.getScrollX(), view.getScrollY(), view.getScrollX() + view.getWidth(), view.getScrollY() + view.getHeight(), paint);
	}
}
