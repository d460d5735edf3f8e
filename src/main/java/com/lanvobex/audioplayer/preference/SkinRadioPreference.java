package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.view.View;

/**
 * A skin's row in the skin settings: checking it picks the skin (and unchecks the other skins unless unsetOthers is
 * off, where it toggles like a switch). The skin's options, its dependents, are open while it is checked and its
 * options are shown.
 */
public class SkinRadioPreference extends RadioPreference implements View.OnClickListener {
	protected boolean unsetOthers = true;
	private boolean showOptions;

	public SkinRadioPreference(Context context) {
		super(context);
	}

	@Override protected void onClick() {
		if(unsetOthers) {
			super.onClick();
		} else {
			final boolean newValue = !isChecked();
			if(callChangeListener(newValue)) {
				setChecked(newValue);
			}
		}
	}

	public void setShowOptions(boolean showOptions) {
		this.showOptions = showOptions;
		notifyDependencyChange(shouldDisableDependents());
	}

	public void setShowOwnDividers(boolean showOwnDividers) {
		setShowOwnDivider(showOwnDividers);
	}

	@Override public boolean shouldDisableDependents() {
		return !showOptions || super.shouldDisableDependents();
	}
}
