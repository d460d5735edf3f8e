/*
 * Exposes the base SceneFastLayout in this package and passes construction straight to its
 * superclass.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SceneFastLayout extends com.lanvobex.widget.base.SceneFastLayout {

	public SceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
