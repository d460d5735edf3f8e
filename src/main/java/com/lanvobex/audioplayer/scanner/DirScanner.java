/*
 * Wraps a native directory scanner whose handle is created in the constructor from the directory
 * list and three listing flags. scan passes that handle, a base directory and a pass-along object
 * to native code. The visitor callbacks here accept everything, for subclasses to override. close
 * frees the handle at most once, and finalize falls back to it if the object was never closed.
 */
package com.lanvobex.audioplayer.scanner;

import app.ScanCallbacks;

public abstract class DirScanner implements ScanCallbacks.Visitor, AutoCloseable {
	/** Paths to scan */
	protected final String[] dirs;
	/**
	 * Handle returned by native_init; zero means already freed, which close checks so
	 * native_finalize runs only once.
	 */
	private long nativePtr;

	private DirScanner() {
		this(null, false, false, false);
	}

	/** Create a scanner for the provided {@code dirs} paths */
	public DirScanner(String[] dirs, boolean listDirectories, boolean listFilesAndDirs, boolean recursive) {
		this.dirs = dirs;

		// The handle exists from construction on, so scan needs no separate setup call.
		nativePtr = native_init(listDirectories, listFilesAndDirs, recursive, dirs);
	}

	private native long native_init(boolean listDirectories, boolean listFilesAndDirs, boolean recursive, String[] dirs);

	private native void native_finalize(long nativePtr);

	private native int native_scan(long nativePtr, String baseDir, Object passAlong);

	@Override
	public void close() {
		if (nativePtr != 0) {
			native_finalize(nativePtr);
			nativePtr = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public Object startDirectory(String path, String name, String mime, long id, int flags, Object passAlong) {
		return Boolean.TRUE;
	}

	@Override
	public boolean fileFound(String path, int flags, int mediaType, int directoryDepth, long fileId, long dbId, String name, String title,
			String mime, Object passAlong) {
		return true;
	}

	@Override
	public boolean endDirectory(String path, Object passAlong) {
		return true;
	}

	/**
	 * Uses the handle from construction; the int returned by native_scan is discarded.
	 */
	public void scan(String baseDir, Object passAlong) {
		native_scan(nativePtr, baseDir, passAlong);
	}
}
