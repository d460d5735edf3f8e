package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Takes up space only, measuring to its suggested minimum size.
 */
public final class Space extends NonOverlappingView{
	public Space(Context context){
		this(context, null);
	}

	public Space(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public Space(Context context, AttributeSet attrs, int defStyle){
		this(context, attrs, defStyle, 0);
	}

	public Space(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Unlike View.getDefaultSize, AT_MOST yields min(size, specSize). For example, a minimum of 0
	 * under AT_MOST 200 measures 0, not 200.
	 */
	private static int resolveDimension(int size, int measureSpec){
		int result = size;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch(specMode){
			case View.MeasureSpec.UNSPECIFIED:
				/* Parent says we can be as big as we want. Just don't be larger
		 		than max size imposed on ourselves.
		 		*/
				result = size;
				break;

			case View.MeasureSpec.AT_MOST:
				/* Parent says we can be as big as we want, up to specSize.
		 		Don't be larger than specSize, and don't be larger than
		 		the max size imposed on ourselves.
		 		*/
				result = Math.min(size, specSize);
				break;

			case View.MeasureSpec.EXACTLY:
				// No choice. Do what we are told.
				result = specSize;
				break;
		}
		return result;
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(resolveDimension(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveDimension(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
