/*
 * Lets the switch's title wrap. From API 26 this uses the platform setting; on older versions the
 * created title view is made multi-line.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Switch preference whose title wraps onto several lines.
 */
public class MultilineSwitchPreference extends SwitchPreference implements View.OnClickListener {
	public MultilineSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setSingleLineTitle(false);
		}
	}

	@Override protected View onCreateView(ViewGroup parent) {
		final View view = super.onCreateView(parent);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			final TextView title = (TextView)view.findViewById(android.R.id.title);
			if(title != null) {
				title.setSingleLine(false);
			}
		}
		return view;
	}

	/**
	 * Lets the preference act as a view click listener by passing the click to its own toggle
	 * handling.
	 */
	@Override public void onClick(View view) {
		onClick();
	}
}
