package app.activity;

/**
 * Size limits of downloaded data.
 */
public final class SizeLimits {
	/** The largest image, in bytes, that is downloaded. */
	public static final long MAX_SIZE = 5 * 1024 * 1024;
}
