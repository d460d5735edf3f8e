package app.activity;

import android.preference.Preference;

/**
 * Flags that the settings screens keep on a preference.
 */
public final class PrefUtils {
	private PrefUtils() {}

	/** Marks pref as one of a group of radio items. */
	public static void markRadio(Preference pref, boolean isRadio) {
		pref.getExtras().putBoolean("radio", isRadio);
	}
}
