package app.activity;

import android.os.Build;

/** What the device's system does differently */
public final class DeviceQuirks {
	private DeviceQuirks() {}

	/** StorageVolume.createAccessIntent gives nothing from Android 10 on: the tree picker is used instead */
	public static boolean skipAccessIntent() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
