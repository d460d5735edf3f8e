/*
 * Makes the core toast frame layout available in this package, built from context and attributes.
 */
package com.lanvobex.widget.app;

import core.BaseToastFrameLayout;

import android.content.Context;
import android.util.AttributeSet;

public class ToastFrameLayout extends BaseToastFrameLayout {
	public ToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
