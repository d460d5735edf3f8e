package app.activity;

import android.app.Activity;
import android.content.Intent;

/** Intents the app starts its own screens with */
public final class IntentUtils {
	private IntentUtils() {}

	/** The started screen stays in the task of the activity that starts it */
	public static void prepareIntent(Activity activity, Intent intent) {
		intent.setPackage(activity.getPackageName());
	}
}
