package app.activity;

/**
 * Device and build quirks the code adapts to.
 */
public final class BuildFlags {
	/** The notification's default art must be opaque */
	public static boolean needsOpaqueArt;
	/** The notification builder must be rebuilt on each update */
	public static boolean needsBuilderRebuild;
	/** The notification actions must be rebuilt on each update */
	public static boolean needsActionRebuild;

	private BuildFlags() {}
}
