package com.lanvobex.audioplayer.preference;

import android.preference.PreferenceScreen;

/**
 * Base of the helpers that give a settings screen its behaviour.
 */
public abstract class SettingsHelperBase {
	/** What holds the screen's preferences (the screen's fragment). */
	public interface Host {
		void addPreferencesFromResource(int xmlRes);
		PreferenceScreen getPreferenceScreen();
	}

	public void initPreferences() {}
	public void startPolling() {}
	public void stopVolumePolling() {}
	public void releaseResources() {}
}
