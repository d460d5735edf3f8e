package app.activity;

/**
 * Build-time switches of the app.
 */
public final class BuildFlags {
	/** Touch feedback on knob limits, detents and drags */
	public static boolean hapticFeedback = true;

	private BuildFlags() {}

	/** Ripple drawables with shadows, which the knobs draw their arc shadows for */
	public static boolean isRippleSupported() {
		return true;
	}
}
