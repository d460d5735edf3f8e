/*
 * Sends the subject plus the device maker, model and Android release as plain text through a
 * chooser.
 */
package app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Lets the user send a problem report through an app of their choice. */
public final class ReportHelper {
	private ReportHelper() {
	}

	public static void report(Activity activity, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, subject + "\n" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
		try {
			activity.startActivity(Intent.createChooser(intent, subject));
		} catch (ActivityNotFoundException e) {
			// With no app able to take the intent, the error is only logged and the user sees
			// nothing.
			Log.e("ReportHelper", "", e);
		}
	}
}
