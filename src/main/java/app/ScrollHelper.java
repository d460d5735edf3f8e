package app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.OverScroller;

/** Tracks a drag's velocity along one axis and runs the fling that follows it */
public class ScrollHelper {
	private final boolean horizontal;
	private final OverScroller scroller;
	private VelocityTracker tracker;

	public ScrollHelper(Context context, boolean horizontal) {
		this.horizontal = horizontal;
		this.scroller = new OverScroller(context);
	}

	public final void track(MotionEvent ev) {
		if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scroller.forceFinished(true);
			if(tracker != null) tracker.clear();
		}
		if(tracker == null) tracker = VelocityTracker.obtain();
		tracker.addMovement(ev);
	}

	/** The drag's velocity in px/s along the axis (positive: the finger moved right or down) */
	public final float releaseVelocity(int maxVelocity) {
		if(tracker == null) return 0;
		tracker.computeCurrentVelocity(1000, maxVelocity);
		final float v = horizontal ? tracker.getXVelocity() : tracker.getYVelocity();
		tracker.recycle();
		tracker = null;
		return v;
	}

	/** Starts a fling from pos with a scroll velocity, kept within 0..range */
	public final void fling(int pos, int velocity, int range) {
		if(horizontal) scroller.fling(pos, 0, velocity, 0, 0, range, 0, 0);
		else scroller.fling(0, pos, 0, velocity, 0, 0, 0, range);
	}

	/** Advances the fling: the new position, or MIN_VALUE once it ended */
	public final int step() {
		if(!scroller.computeScrollOffset()) return Integer.MIN_VALUE;
		return horizontal ? scroller.getCurrX() : scroller.getCurrY();
	}

	public final void stop() {
		scroller.forceFinished(true);
	}
}
