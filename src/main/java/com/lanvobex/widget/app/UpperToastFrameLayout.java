/*
 * Subclasses the core upper toast frame layout and overrides formatText so plain String input is
 * parsed as HTML.
 */
package com.lanvobex.widget.app;

import core.BaseUpperToastFrameLayout;

import android.content.Context;
import android.util.AttributeSet;

import com.pixplicity.htmlcompat.HtmlCompat;

public class UpperToastFrameLayout extends BaseUpperToastFrameLayout {
	public UpperToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Plain strings are parsed as HTML */
	@Override public final CharSequence formatText(CharSequence cs) {
		// Only a String is parsed, with flags 0. Text that is already styled passes through
		// unchanged, and null is returned as null.
		if (cs instanceof String) { String s = (String)cs; cs = HtmlCompat.fromHtml(getContext(), s, 0, null); }
		return cs;
	}
}
