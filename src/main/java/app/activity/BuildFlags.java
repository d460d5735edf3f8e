package app.activity;

import android.os.Build;

import android.os.Build;

/**
 * Build-time switches of the app.
 */
public final class BuildFlags {
	/** Touch feedback on knob limits, detents and drags */
	public static boolean hapticFeedback = true;
	/** Web requests name Android 10 rather than the device's release */
	public static boolean useAndroid10;
	/** The notification's default art must be opaque */
	public static boolean needsOpaqueArt;
	/** The notification builder must be rebuilt on each update */
	public static boolean needsBuilderRebuild;
	/** The notification actions must be rebuilt on each update */
	public static boolean needsActionRebuild;
	/** Name the primary volume after Build.MODEL: from Android 12 the "bluetooth_name" setting needs a permission. */
	public static boolean useModelName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

	/** Device makers whose Bluetooth volume settings are their own */
	public static boolean isOnePlus = "OnePlus".equalsIgnoreCase(Build.MANUFACTURER);
	public static boolean isSamsung = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	/** Device makers whose file manager the track info opens a file's folder in */
	public static boolean isMeizu = "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
	public static boolean isMi = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	/** The system's Bluetooth device settings have the absolute volume switch (stock Android) */
	public static boolean hasBtSettingsAbsVol = !isOnePlus && !isSamsung;
	/** When this build was made, in epoch seconds */
	public static long buildTime = 1797292800L;

	/** The display's modes can be listed and a faster refresh rate picked */
	public static boolean hasDisplayModes = true;
	/** Folder access goes through the system's document tree picker */
	public static boolean useSafTree = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	/** Apps see the shared storage only through their grants (scoped storage) */
	public static boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

	private BuildFlags() {}

	/** Ripple drawables with shadows, which the knobs draw their arc shadows for */
	public static boolean isRippleSupported() {
		return true;
	}
}
