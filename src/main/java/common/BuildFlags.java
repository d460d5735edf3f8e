package common;

import android.os.Build;

/** Flags of the device the app runs on. */
public final class BuildFlags {
	public static final boolean isFiio = "FiiO".equalsIgnoreCase(Build.MANUFACTURER);

	private BuildFlags() {
	}
}
