package app.activity;

import android.util.Log;

/**
 * Usage events of the app's help and advice paths. No analytics service is part of the app: events go to the log.
 */
public final class AnalyticsHelper {
	private AnalyticsHelper() {}

	/** The user was sent to the web for absolute Bluetooth volume advice. */
	public static void trackAbsVolHelp() {
		Log.i("AnalyticsHelper", "event=abs_vol_help");
	}

	public static void track() {
		Log.i("AnalyticsHelper", "event");
	}
}
