package app.activity;

import android.content.Context;

/**
 * Counts the skin changes of the app: activities created under an older version are recreated when they come back.
 * A change made while screens are stopped is asked for with requestReload and applied by checkForReload.
 */
public final class SkinManager {
	private static SkinManager instance;
	private int version = 1;
	private boolean reloadRequested;

	private SkinManager() {}

	public static synchronized SkinManager getInstance(Context context) {
		if(instance == null) instance = new SkinManager();
		return instance;
	}

	public synchronized int getVersion() {
		return version;
	}

	/** A skin was applied: activities created before are recreated */
	public synchronized void onSkinApplied() {
		version++;
	}

	public synchronized void requestReload() {
		reloadRequested = true;
	}

	/** Applies a requested reload (a new version) */
	public synchronized void checkForReload() {
		if(reloadRequested) {
			reloadRequested = false;
			version++;
		}
	}
}
