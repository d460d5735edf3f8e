package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The handle a list row is dragged by; shown and hidden with a fade.
 */
public class DragHandler extends NonOverlappingView {
	public DragHandler(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/** change 0 switches at once, otherwise the view fades in or out */
	public final void setVisibilityAnimated(int visibility, int change) {
		fadeVisibility(this, visibility, change);
	}

	static void fadeVisibility(final View v, final int visibility, int change) {
		v.animate().cancel();
		if (change == 0 || !v.isAttachedToWindow()) {
			v.setAlpha(1);
			v.setVisibility(visibility);
		} else if (visibility == VISIBLE) {
			if (v.getVisibility() != VISIBLE) v.setAlpha(0);
			v.setVisibility(VISIBLE);
			v.animate().alpha(1);
		} else {
			v.animate().alpha(0).withEndAction(new Runnable() {
				@Override public void run() {
					v.setVisibility(visibility);
					v.setAlpha(1);
				}
			});
		}
	}
}
