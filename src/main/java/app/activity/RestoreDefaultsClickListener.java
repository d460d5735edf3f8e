/*
 * Handles a click on restore_defaults by calling the helper's restoreDefaults with
 * RestoreDefaultsRunnable as the follow-up, and returns true to mark the click handled.
 */
package app.activity;

import android.preference.Preference;

final class RestoreDefaultsClickListener implements Preference.OnPreferenceClickListener {
	final AbsVolSettingsHelper owner;

	RestoreDefaultsClickListener(AbsVolSettingsHelper navigator) {
		owner = navigator;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		owner.restoreDefaults(null, new RestoreDefaultsRunnable(this));
		return true;
	}
}
