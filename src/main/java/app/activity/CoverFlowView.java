package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;

/**
 * Shows its children as a cover flow (CoverFlowLayout built from its attrs): the selected one in front,
 * its neighbours beside it, turned and smaller. A horizontal drag scrolls through them and settles on
 * the nearest.
 */
public class CoverFlowView extends ViewGroup implements BaseKnobLayout.ItemProcessor {
	private final CoverFlowLayout layout;
	private final ArrayList<KnobHost> hosts = new ArrayList<>();
	private int first = 0, last = -1;
	private float downX;
	private boolean dragging;

	public CoverFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlowView);
		final int margin = a.getDimensionPixelSize(R.styleable.CoverFlowView_itemMargin, 0);
		layout = new CoverFlowLayout(a.getInt(R.styleable.CoverFlowView_neighborCount, 2), a.getFloat(R.styleable.CoverFlowView_coverSizeRatio, .8f),
				a.getInt(R.styleable.CoverFlowView_android_gravity, Gravity.CENTER_HORIZONTAL),
				a.getDimensionPixelSize(R.styleable.CoverFlowView_coverMaxSize, 0), a.getDimensionPixelSize(R.styleable.CoverFlowView_coverMinSize, 0), 0,
				0, 0, 0, 0, margin, margin, margin, margin,
				a.getFloat(R.styleable.CoverFlowView_maxRotation, 0), a.getFloat(R.styleable.CoverFlowView_sideRotation, 0),
				a.getFloat(R.styleable.CoverFlowView_itemWidthRatio, .6f), a.getFloat(R.styleable.CoverFlowView_sideScale, .6f));
		a.recycle();
		setChildrenDrawingOrderEnabled(true);
	}

	/** Brings the item at position to the front */
	public final void setSelection(int position) {
		layout.setSelection(Math.max(0, Math.min(getChildCount() - 1, position)), 0);
		requestLayout();
	}

	@Override public void onViewAdded(View child) {
		super.onViewAdded(child);
		final KnobHost host = new KnobHost(false);
		host.setView(child);
		hosts.add(indexOfChild(child), host);
	}

	@Override public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		for (int i = 0; i < hosts.size(); i++) {
			if (hosts.get(i).getView() == child) hosts.remove(i--);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout.onLayout(0, 0, r - l, b - t, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		arrange();
	}

	private void arrange() {
		layout.relayout(layout.getSelectedPosition(), getChildCount(), this, true);
		for (int i = 0; i < hosts.size(); i++) {
			if (i >= first && i <= last) {
				hosts.get(i).apply();
			} else {
				hosts.get(i).setHidden(true);
			}
		}
		invalidate();
	}

	/** The selected item is drawn last, on top; the others by their distance from it */
	@Override protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		final int sel = Math.max(0, Math.min(childCount - 1, layout.getSelectedPosition()));
		// the farthest first: alternately from both ends towards the selected one
		int lo = 0, hi = childCount - 1;
		for (int i = 0; i < drawingPosition; i++) {
			if (sel - lo >= hi - sel) lo++; else hi--;
		}
		return sel - lo >= hi - sel ? lo : hi;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		final int count = getChildCount();
		if (count == 0) return false;
		final float extent = layout.getTotalExtent();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				dragging = true;
				layout.setTouchState(true, true);
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging && extent > 0) {
					layout.setSelection(layout.getSelectedPosition(), (event.getX() - downX) / extent);
					arrange();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					layout.setTouchState(false, false);
					final float offset = extent > 0 ? (event.getX() - downX) / extent : 0;
					// settles on the item nearest to the front
					setSelection(layout.getSelectedPosition() - Math.round(offset));
				}
				return true;
		}
		return false;
	}

	// ItemProcessor: every child has its host; the layout's own edge knobs have no view

	@Override public KnobHost getKnobHost(BaseKnobLayout layout, int position) {
		return position >= 0 && position < hosts.size() ? hosts.get(position) : null;
	}

	@Override public void bindItem(Object renderTarget, KnobHost host, int position) {
	}

	@Override public void setVisibleRange(BaseKnobLayout layout, int first, int last) {
		this.first = first;
		this.last = last;
	}
}
