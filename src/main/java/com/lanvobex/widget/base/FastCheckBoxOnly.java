package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A check box without a label, shown and hidden with a fade.
 */
public class FastCheckBoxOnly extends FastCheckBox {
	public FastCheckBoxOnly(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/** change 0 switches at once, otherwise the view fades in or out */
	public final void setVisibilityAnimated(int visibility, int change) {
		DragHandler.fadeVisibility(this, visibility, change);
	}
}
