/*
 * When TypedPrefs.dvc_enabled is false, the switch change is rejected and a yes/no dialog is
 * shown, whose Yes action checks the switch and applies settings; otherwise settings are applied
 * at once and the change is accepted.
 */
package app.activity;

import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

final class DvcEnabledChangeListener implements Preference.OnPreferenceChangeListener {
	final AbsVolSettingsHelper owner;

	DvcEnabledChangeListener(AbsVolSettingsHelper nav) {
		owner = nav;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		if (!TypedPrefs.dvc_enabled) {
			owner.showConfirmDialog(owner.activity.getString(R.string.dvc_msg_sure),
					owner.activity.getString(R.string.dvc_msg_confirm),
					owner.activity.getString(R.string.Yes), owner.activity.getString(R.string.No), new DvcEnabledCheckedRunnable(this));
			// Returning false leaves the preference as it was until the Yes action sets it.
			return false;
		} else {
			owner.applySettings();
		}
		return true;
	}
}
