package com.lanvobex.audioplayer.widget;

import app.BundleSpan;
import app.InfoHost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The text view of the DSP info: DSPInfoHelper builds its text from the player's state and draws the icons on its
 * anchor view; the view hands its attach, detach, layout and link clicks on to the helper.
 */
public class DSPInfoView extends TextView implements InfoHost {
	private final DSPInfoHelper helper;

	public DSPInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		helper = new DSPInfoHelper(context, attrs, this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onViewAttached(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		onViewDetached(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		refreshBackground(changed);
		refreshLines();
	}

	@Override
	public void refreshLines() {
		helper.refreshLines();
	}

	@Override
	public void release() {
		helper.release();
	}

	@Override
	public void onViewAttached(View v) {
		helper.onViewAttached(v);
	}

	@Override
	public void onViewDetached(View v) {
		helper.onViewDetached(v);
	}

	@Override
	public void onSpanClicked(BundleSpan span) {
		helper.onSpanClicked(span);
	}

	@Override
	public void refreshBackground(boolean dialogShown) {
		helper.refreshBackground(dialogShown);
	}
}
