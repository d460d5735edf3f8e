/*
 * Runs as the Yes action of the dialog from DvcEnabledChangeListener and checks dvc_enabled
 * directly, because that listener rejected the change, then applies the helper's settings.
 */
package app.activity;

import android.preference.TwoStatePreference;

final class DvcEnabledCheckedRunnable implements Runnable {
	private DvcEnabledChangeListener owner;

	DvcEnabledCheckedRunnable(DvcEnabledChangeListener nav) {
		owner = nav;
	}

	@Override
	public final void run() {
		TwoStatePreference dvcEnabledPref = (TwoStatePreference) owner.owner.prefScreen.findPreference("dvc_enabled");
		if (dvcEnabledPref != null) {
			// setChecked does not call the change listener, so the dialog does not open again.
			dvcEnabledPref.setChecked(true);
		}
		owner.owner.applySettings();
	}
}
