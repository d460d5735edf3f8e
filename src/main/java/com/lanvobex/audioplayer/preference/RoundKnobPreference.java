/*
 * Reads min and max from the layout attributes (0 and 100 by default) and maps the stored int onto
 * the knob's 0..1 range when the row binds. It maps knob movement back to an int in that range.
 * Each user step accepted by the change listener is stored and reported, and the row refreshes
 * only when the turn ends.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.player.RoundKnob;

/**
 * Preference set with a round knob: an int from min to max, stored as the user turns the knob, and handed to the
 * progress listener at each step of the turn.
 */
public class RoundKnobPreference extends Preference implements RoundKnob.OnValueChangeListener {
	public interface OnProgressChangedListener {
		void onProgressChanged(int progress);
	}

	private final int min, max;
	private int value;
	private OnProgressChangedListener progressListener;

	public RoundKnobPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundKnobPreference);
		min = a.getInt(R.styleable.RoundKnobPreference_min, 0);
		max = a.getInt(R.styleable.RoundKnobPreference_max, 100);
		a.recycle();
		setLayoutResource(R.layout.preference_knob);
	}

	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		progressListener = listener;
	}

	public int getValue() {
		return value;
	}

	@Override protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if(restore) {
			// The current field, 0 before any load, is the fallback when nothing is stored.
			value = getPersistedInt(value);
		} else {
			value = (Integer)defaultValue;
			persistInt(value);
		}
	}

	@Override protected void onBindView(View view) {
		super.onBindView(view);
		final RoundKnob knob = (RoundKnob)view.findViewById(R.id.knob);
		// The listener is detached while the position is set, so binding does not feed back into
		// onValueChanged.
		knob.listener = null;
		// For example, min 0, max 200 and value 50 put the knob at 0.25. If max is not above min,
		// the knob sits at 0.
		knob.setValue(max > min ? (value - min) / (double)(max - min) : 0, 0, false);
		knob.listener = this;
		knob.setEnabled(isEnabled());
	}

	@Override public void onValueChanged(RoundKnob knob, double knobValue, boolean fromUser) {
		// The reverse mapping is rounded: knob 0.333 with min 0 and max 100 gives 33.
		final int progress = min + (int)Math.round(knobValue * (max - min));
		// Moves not made by the user, and steps that round to the stored value, are neither stored
		// nor reported.
		if(fromUser && progress != value && callChangeListener(progress)) {
			value = progress;
			persistInt(progress);
			if(progressListener != null) {
				progressListener.onProgressChanged(progress);
			}
		}
	}

	@Override public void onChangesEnded(RoundKnob knob) {
		// The row is redrawn once per turn rather than at every step.
		notifyChanged();
	}
}
