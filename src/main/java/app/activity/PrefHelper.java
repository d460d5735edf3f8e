package app.activity;

import android.preference.Preference;

/**
 * Flags that the settings screens keep on a preference.
 */
public final class PrefHelper {
	private PrefHelper() {}

	/** Marks pref as a switch: its value turns its dependents on and off. */
	public static void setSwitchFlag(Preference pref, boolean isSwitch) {
		pref.getExtras().putBoolean("switch", isSwitch);
	}
}
