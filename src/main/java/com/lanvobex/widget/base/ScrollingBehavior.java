/*
 * Builds a scroll behavior for a FastLayout from styled attributes: scroll threshold, snap and
 * clip switches, and shadow color. It then installs itself as the layout's touch interceptor,
 * touch and layout-change listener, scroll adjuster, draw decorator and scroll listener. After
 * resetting the scroll offset, it attaches to its scroll targets.
 */
package com.lanvobex.widget.base;

import app.activity.Behaviors;
import app.BaseBehavior;
import app.ScrollConfig;
import app.ScrollHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

public class ScrollingBehavior extends BaseBehavior<FastLayout, ScrollConfig<ScrollingBehavior>, ScrollingBehavior> implements Behaviors{
	public ScrollingBehavior(Context context, AttributeSet attrs, View view){
		// The view must be a FastLayout. Its horizontal scrollbar setting picks the scroll axis
		// for both the base class and the helper.
		super((FastLayout)view, view.isHorizontalScrollBarEnabled(), new ScrollConfig<ScrollingBehavior>(Utils.getScrollConfig(context),
			new ScrollHelper(context, view.isHorizontalScrollBarEnabled())));

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollingBehavior);

		// Threshold defaults to 50 pixels; snap and clip default to off, and the shadow to opaque
		// black.
		scrollThreshold = a.getDimensionPixelSize(1, 50);

		snapEnabled = a.getBoolean(2, false);

		clipEnabled = a.getBoolean(3, false);

		setShadowColor(a.getColor(0, 0xFF000000));

		a.recycle();

		FastLayout vg = (FastLayout)view;

		// This behavior takes over touch, layout, scroll extent, decoration and scroll-listener
		// duties of the layout.
		vg.touchInterceptor = this;
		vg.setOnTouchListener(this);
		vg.addOnLayoutChangeListener(this);

		vg.scrollAdjuster = this;
		vg.drawDecorator = this;
		vg.scrollListener = this;

		// The offset starts at 0 once the layout hooks are in place, before the targets are
		// attached.
		setScrollOffset(0);

		Behaviors.BehaviorFinder.attachBehavior(this, view, R.id.scrollTargetIds);
	}
}
