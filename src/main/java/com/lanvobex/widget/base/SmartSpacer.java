package com.lanvobex.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

/** Spacer inside a {@link FastLayout} which takes a fallback size when the given sibling view is missing or gone */
public class SmartSpacer extends NonOverlappingView{
	/**
	 * An id of -1 means no sibling is tracked. The fallback sizes default to 50 px.
	 */
	private int fallbackHeight;
	private int heightViewId;
	private int fallbackWidth;
	private int widthViewId;

	public SmartSpacer(Context ctx, AttributeSet attrs){
		super(ctx, attrs);

		final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SmartSpacer);

		fallbackHeight = a.getDimensionPixelSize(1, 50);
		heightViewId = a.getResourceId(0, -1);

		fallbackWidth = a.getDimensionPixelSize(3, 50);
		widthViewId = a.getResourceId(2, -1);

		a.recycle();

		if(getBackground() == null){ // nothing to draw without a background
			setWillNotDraw(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Integer.MIN_VALUE means no fallback size is used
		int w = Integer.MIN_VALUE, h = Integer.MIN_VALUE;

		// The parent must be a FastLayout, otherwise this cast fails.
		FastLayout p = (FastLayout)getParent();

		if(p != null){
			if(heightViewId != -1){
				View v = p.findChildView(heightViewId);

				// The fallback applies only when the sibling is missing or GONE. An INVISIBLE
				// sibling still counts as present.
				if(v == null || v.getVisibility() == View.GONE){
					h = fallbackHeight;
				}
			}
			if(widthViewId != -1){
				View v = p.findChildView(widthViewId);

				if(v == null || v.getVisibility() == View.GONE){
					w = fallbackWidth;
				}
			}
		}

		// A fallback size ignores the measure spec, even an EXACTLY one.
		if(h == Integer.MIN_VALUE){
			h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		}
		if(w == Integer.MIN_VALUE){
			w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		}

		setMeasuredDimension(w, h);
	}
}
