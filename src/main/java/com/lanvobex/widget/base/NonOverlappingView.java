package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** View that draws its content without overlaps, so alpha is applied without an offscreen layer */
public class NonOverlappingView extends View {
	public NonOverlappingView(Context context) {
		super(context);
	}

	public NonOverlappingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
