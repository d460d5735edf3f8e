package com.lanvobex.audioplayer.scanner;

import app.activity.MediaPaths;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A directory walk whose scans all stop on cancelAll() (the walk checks {@link #cancelled} before each callback).
 */
public abstract class DirAndSAFScanner extends DirScanner {
	/** Told the flags of the folder last reported by startDirectory (1 flat, 2 hidden). */
	public interface FlagsListener {
		void onFlags(int flags);
	}

	private static final Set<DirAndSAFScanner> running = Collections.synchronizedSet(new HashSet<DirAndSAFScanner>());

	protected final Context context;
	/** Read by the native walk. */
	volatile boolean cancelled;

	/**
	 * listFiles: report each folder's files (else only its subfolders); listAll: report every file, not only media;
	 * recursive: walk whole trees.
	 */
	public DirAndSAFScanner(Context context, boolean listFiles, String[] dirs, boolean listAll, boolean recursive) {
		super(dirs, !listFiles, listAll, recursive);
		this.context = context;
	}

	/** Stops every running scan. */
	public static void cancelAll() {
		synchronized (running) {
			for (DirAndSAFScanner scanner : running) {
				scanner.cancelled = true;
			}
		}
	}

	/** Walks baseDir (null: the dirs given); a missing folder throws PathNotFoundException. */
	@Override
	public void scan(String baseDir, Object passAlong) {
		if (baseDir != null && !new File(baseDir).isDirectory()) {
			throw new MediaPaths.PathNotFoundException(baseDir);
		}
		running.add(this);
		try {
			super.scan(baseDir, passAlong);
		} finally {
			running.remove(this);
		}
	}
}
