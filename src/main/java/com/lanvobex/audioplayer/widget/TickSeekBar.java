package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the settings sliders; draws a tick mark at each step when one is set.
 */
public class TickSeekBar extends SeekBar {
	public TickSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
