/*
 * Exposes the base FastLayout in this package and passes construction straight to its superclass.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FastLayout extends com.lanvobex.widget.base.FastLayout {
	public FastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
