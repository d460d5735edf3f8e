package app.activity;

import java.io.File;

/**
 * The folder where downloaded art is cached; set before art is downloaded.
 */
public final class CacheDir {
	public static File dir;
}
