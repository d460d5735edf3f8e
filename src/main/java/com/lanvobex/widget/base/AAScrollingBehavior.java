/*
 * Reads a maximum scroll distance and a scrim color from styled attributes, then registers this
 * behavior on the FastLayout as its touch interceptor, touch listener, layout-change listener,
 * draw decorator and scroll listener.
 */
package com.lanvobex.widget.base;

import app.activity.Behaviors;
import app.activity.ViewBehavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

public final class AAScrollingBehavior extends ViewBehavior<FastLayout>
		implements Behaviors {
	public AAScrollingBehavior(Context context, AttributeSet attrs,
			View view) {
		super((FastLayout)view);
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.attrIds04);
		// Index 1 of the styleable gives the maximum scroll in pixels, 50 when the attribute is
		// absent.
		this.maxScroll = ta.getDimensionPixelSize(1, 50);
		this.setScrimColor(ta.getColor(0, -16777216));
		ta.recycle();
		final FastLayout list = (FastLayout)view;
		list.touchInterceptor = this;
		list.setOnTouchListener((View.OnTouchListener)this);
		list.addOnLayoutChangeListener((View.OnLayoutChangeListener)this);
		list.drawDecorator = this;
		list.scrollListener = this;
		this.setStartOffset(0);
	}
}
