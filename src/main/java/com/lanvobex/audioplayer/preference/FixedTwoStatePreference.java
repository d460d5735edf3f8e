/*
 * Keeps a checked flag that subclasses read directly, writes it to the shared preferences through
 * setChecked, and lets dependent preferences be disabled while it is off. A change listener sees
 * each click's new value before it is stored, and syncView copies the flag and the summary into a
 * bound row.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

/**
 * Two-state preference whose state is visible to subclasses (TwoStatePreference keeps it private). The state is
 * persisted as a boolean; dependents are disabled while it is unchecked.
 */
public class FixedTwoStatePreference extends Preference {
	protected boolean checked;
	/**
	 * False until the first setChecked, so that first call stores its value even when it matches
	 * the field's starting false.
	 */
	private boolean checkedSet;

	public FixedTwoStatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		final boolean changed = this.checked != checked;
		// After the first set, a repeated value does nothing: no write and no notification. For
		// example, a first setChecked(false) stores false but sends no dependency change, because
		// checked was already false.
		if(changed || !checkedSet) {
			this.checked = checked;
			checkedSet = true;
			persistBoolean(checked);
			if(changed) {
				notifyDependencyChange(shouldDisableDependents());
				notifyChanged();
			}
		}
	}

	@Override protected void onClick() {
		super.onClick();
		// If the change listener returns false, the state stays as it was.
		final boolean newValue = !isChecked();
		if(callChangeListener(newValue)) {
			setChecked(newValue);
		}
	}

	@Override public boolean shouldDisableDependents() {
		return !checked || super.shouldDisableDependents();
	}

	@Override protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getBoolean(index, false);
	}

	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore, the current field (false before any set) is the fallback when nothing is
		// stored.
		setChecked(restoreValue ? getPersistedBoolean(checked) : (Boolean)defaultValue);
	}

	/** Pushes the state into the row's checkable button and hides an empty summary. */
	protected void syncView(View view) {
		final View button = view.findViewById(R.id.checked_button);
		if(button instanceof Checkable) {
			((Checkable)button).setChecked(checked);
		}
		final TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		if(summaryView != null) {
			final CharSequence summary = getSummary();
			summaryView.setText(summary);
			summaryView.setVisibility(summary != null && summary.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
