package com.lanvobex.audioplayer;

import android.util.Log;

/**
 * Loads the app's native library (directory walk, tag reading and writing, fd helpers) once per process.
 */
public final class SoLoader {
	private static boolean loaded;

	static {
		try {
			System.loadLibrary("nativeplayer");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("SoLoader", "", e);
		}
	}

	private SoLoader() {
	}

	/** Loads the library on first use; true once it is loaded. */
	public static boolean isLoaded() {
		return loaded;
	}
}
