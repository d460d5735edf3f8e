/*
 * A text view that is clickable and focusable from the start, with label accessors over its
 * inherited text. Its click path reports the click as handled when either the normal click
 * handling or ClickHelper.Handlers takes it.
 */
package com.lanvobex.widget.base;

import app.activity.ClickHelper;

import android.content.Context;
import android.util.AttributeSet;

/** A clickable, focusable FastTextView with a label */
public class FastButton extends FastTextView {
	public FastButton(Context context) {
		this(context, null);
	}

	public FastButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setClickable(true);
		setFocusable(true);
	}

	public final void setLabel(String label) {
		setTextValue(label);
	}

	public final String getLabel() {
		return getTextString();
	}

	public final void setTextRes(int resId) {
		setTextFromResource(resId);
	}

	/**
	 * setText(int) and setTextRes load the text from the resource id in the same way.
	 */
	public final void setText(int resId) {
		setTextFromResource(resId);
	}

	/** Also hands the click to the ClickHelper of the nearest ClickHelper.Target around it */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		// A non-null result from the helper counts as handled even when no OnClickListener is set.
		if(ClickHelper.Handlers.handleClick(this) != null) handled = true;
		return handled;
	}

	/**
	 * Accessibility services announce this view as a standard button.
	 */
	@Override
	public CharSequence getAccessibilityClassName() {
		return android.widget.Button.class.getName();
	}
}
