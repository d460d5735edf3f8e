/*
 * A check box built on FastButton: its checked flag feeds the drawable state, so drawables can
 * show "checked", and each real change is reported to the group listener. A click toggles the
 * state before the inherited click runs, so click listeners and ClickHelper see the new state.
 * Changes from setChecked reach the group with isBecausePrev false, and changes from toggle reach
 * it with true.
 */
package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/** A FastButton with a checked state (drawable state "checked"); a click toggles it and tells the group */
public class FastCheckBox extends FastButton implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	/** Gets each change: isBecausePrev is true when a click toggled the previous state */
	public interface OnChildCheckedListener {
		void onChildChecked(View child, boolean isBecausePrev, boolean isChecked);
	}

	/**
	 * May be null, in which case changes are not reported.
	 */
	public OnChildCheckedListener group;
	private boolean checked;

	public FastCheckBox(Context context) {
		this(context, null);
	}

	public FastCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		setCheckedInternal(checked, false);
	}

	@Override
	public void toggle() {
		setCheckedInternal(!checked, true);
	}

	private void setCheckedInternal(boolean checked, boolean fromClick) {
		// Setting the current value again is a no-op: nothing is redrawn and the group is not
		// called.
		if(this.checked != checked) {
			this.checked = checked;
			// This re-runs onCreateDrawableState, which adds state_checked from the field just
			// set.
			refreshDrawableState();
			if(group != null) {
				group.onChildChecked(this, fromClick, checked);
			}
		}
	}

	@Override
	public boolean performClick() {
		// Toggles first, so listeners run by super.performClick read the updated isChecked.
		toggle();
		return super.performClick();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, and mergeDrawableStates writes it into the
		// free tail.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		if(checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return android.widget.CheckBox.class.getName();
	}
}
