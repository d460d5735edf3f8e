package app.activity;

import android.os.Build;

/**
 * Build and device dependent switches.
 */
public final class BuildFlags {
	private BuildFlags() {}

	/** Name the primary volume after Build.MODEL: from Android 12 the "bluetooth_name" setting needs a permission. */
	public static boolean useModelName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
}
