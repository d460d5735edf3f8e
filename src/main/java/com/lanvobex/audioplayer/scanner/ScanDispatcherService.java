/*
 * Runs library scans one at a time on the IntentService worker thread, started through the static
 * methods, which build ACTION_SCAN_DIRS or ACTION_SCAN_TAGS intents. Callers and the worker share
 * static state: scanState suppresses duplicate requests, and shuttingDown, set by the shutdown
 * receiver, makes later intents return at once. A dir scan runs DirScanRunner.prepare and then
 * queues a tag-scan intent carrying the same extras plus pre-scan counts. So each dir scan that
 * gets that far is followed by a tag scan. scanState is reset to idle in a finally block after
 * every intent, including early returns.
 */
package com.lanvobex.audioplayer.scanner;

import app.activity.AppSettings;
import app.activity.DeviceQuirks;
import app.DirScanRunner;
import app.activity.AppSettings;
import app.TagScanRunner;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.SoLoader;
import com.lanvobex.widget.StateBus;

public class ScanDispatcherService extends IntentService {
	/**
	 * Latches to true once a non-empty library has been seen; checkDbEmpty then returns false
	 * without querying.
	 */
	private static volatile boolean dbEmptyChecked;
	/**
	 * Built lazily by getComponentName; unsynchronized, so two threads may each build an equal
	 * instance.
	 */
	private static ComponentName componentName;
	/**
	 * Set only by the shutdown receiver and not cleared here, so once set, every later intent is
	 * ignored for the life of the process.
	 */
	public static boolean shuttingDown = false;

	private final IBinder binder = new LocalBinder();
	/**
	 * Registered in onCreate and unregistered in onDestroy; it also stops running DirAndSAFScanner
	 * work rather than only new intents.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			shuttingDown = true;
			DirAndSAFScanner.cancelAll();
		}
	};

	/** 0 idle, 1 scanning dirs, 2 scanning tags */
	private static int scanState;
	/**
	 * Released in onDestroy if still held.
	 */
	public PowerManager.WakeLock wakeLock;

	public ScanDispatcherService() {
		super("ScanDispatcherService");
	}

	public static int getScanState() {
		return scanState;
	}

	public static ComponentName getComponentName(Context appContext) {
		ComponentName componentName = ScanDispatcherService.componentName;
		if (componentName == null) {
			ScanDispatcherService.componentName = componentName = new ComponentName(appContext.getPackageName(), ScanDispatcherService.class.getName());
		}
		return componentName;
	}

	/** Resets the scan state to idle */
	public static void resetScanState() {
		scanState = 0;
	}

	public static void startDirScan(Context appContext, Bundle extras) {
		// A dir-scan request is dropped only while a dir scan is running; during a tag scan (state
		// 2) it is still queued.
		if (scanState != 1) {
			Intent intent = new Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").setComponent(getComponentName(appContext));
			// The caller's extras are forwarded unchanged, so no "cause" is added here.
			intent.putExtras(extras);

			try {
				appContext.startService(intent);
			} catch (Throwable th) {
				Log.w("ScanDispatcherService", "", th);
			}
		}
	}

	public static void startTagScan(Context appContext, String cause, boolean eraseMetadata, boolean fast, int dataChangedFlags) {
		// Stricter than the dir-scan starters: a tag scan is dropped while either kind of scan is
		// running.
		if (scanState == 0) {
			Intent intent = new Intent("com.lanvobex.audioplayer.ACTION_SCAN_TAGS").setComponent(getComponentName(appContext));
			if (fast) {
				intent.putExtra("fastScan", true);
			}
			if (eraseMetadata) {
				intent.putExtra("eraseTags", true);
			}
			intent.putExtra("cause", cause);

			// Zero is the default, so the extra is written only when some flag is set.
			if (dataChangedFlags != 0) {
				intent.putExtra("data_changed_flags", dataChangedFlags);
			}

			try {
				appContext.startService(intent);
			} catch (Throwable th) {
				Log.w("ScanDispatcherService", "", th);
			}
		}
	}

	public static void startDirScanFull(Context appContext, String cause, boolean onlyIfEmpty, boolean fastScan,
			boolean eraseTags, boolean fullRescan, boolean resolvePlaylistsToLibrary, boolean importSystemPlaylists, boolean reparsePlaylists, boolean scanProviders) {
		if (scanState != 1) {
			Intent intent = new Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").setComponent(getComponentName(appContext));
			// Each option is put only when true; the worker reads missing extras as false.
			if (onlyIfEmpty) {
				intent.putExtra("onlyIfEmpty", true);
			}
			if (fastScan) {
				intent.putExtra("fastScan", true);
			}
			if (eraseTags) {
				intent.putExtra("eraseTags", true);
			}
			if (fullRescan) {
				intent.putExtra("fullRescan", true);
			}
			if (resolvePlaylistsToLibrary) {
				intent.putExtra("resolvePlaylists", true);
			}
			if (importSystemPlaylists) {
				intent.putExtra("importSystemPlaylists", true);
			}
			if (reparsePlaylists) {
				intent.putExtra("reparsePlaylists", true);
			}
			// Unlike the other options, scanProviders is always written, even when false.
			intent.putExtra("scanProviders", scanProviders);

			intent.putExtra("cause", cause);

			try {
				appContext.startService(intent);
			} catch (Throwable th) {
				Log.w("ScanDispatcherService", "", th);
			}
		}
	}

	/**
	 * Returns true if the library has no tracks and no playlists. Once a non-empty library was seen, returns false without querying.
	 * */
	private static boolean checkDbEmpty(Context appContext) {
		// Example: an empty files table and empty playlists give true, and the latch stays false
		// so the next call queries again; any file row gives false and sets the latch.
		boolean dbIsEmpty = false;
		if (!dbEmptyChecked) {
			try {
				AppSettings lib = AppSettings.from(appContext);
				// The sort order string carries a LIMIT, so a SQL-backed provider returns at most
				// one row.
				Cursor cursor = appContext.getContentResolver().query(lib.filesEntity.getUri(), null, null, null, "1 LIMIT 1");
				if (cursor != null) {
					dbIsEmpty = !cursor.moveToFirst();
					cursor.close();

				} else {
					// A null cursor is treated as an empty library.
					dbIsEmpty = true;
				}

				// Playlists are checked only if there are no files; &= keeps true only if both are
				// empty.
				if (dbIsEmpty) {
					Cursor pl = appContext.getContentResolver().query(lib.playlists.getUri(), null, null, null, "1 LIMIT 1");
					if (pl != null) {
						dbIsEmpty &= !pl.moveToFirst();
						pl.close();
					}
				}
			} catch (Exception e) {
				Log.e("ScanDispatcherService", "", e);
				// On failure the library is reported as non-empty, which also sets the latch, so
				// an onlyIfEmpty scan is skipped and no further queries are made.
				dbIsEmpty = false;
			}

			dbEmptyChecked = !dbIsEmpty;
		}
		return dbIsEmpty;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
	}

	public final class LocalBinder extends Binder {
		private ScanDispatcherService service = ScanDispatcherService.this;
	}

	@Override
	public void onDestroy() {
		try {
			// Failures here are ignored, for example if the receiver is not registered.
			unregisterReceiver(shutdownReceiver);
		} catch (Exception e) {
		}

		if (wakeLock != null) {
			try {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			} catch (Throwable th) {
				Log.e("ScanDispatcherService", "", th);
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (shuttingDown) {
			return;
		}

		// The application must implement StateBus.StateBusProvider; this cast sits outside the
		// try, so a mismatch propagates.
		StateBus stateBus = ((StateBus.StateBusProvider)getApplication()).getStateBus(R.id.producer_main_ui);
		if (stateBus.getBooleanState(R.id.state_app_shutting_down)) {
			Log.e("ScanDispatcherService", "skipping scan, device is shutting down");
			return;
		}
		if (intent == null) {
			Log.e("ScanDispatcherService", "null intent");
			return;
		}

		// On API 23 and above, when DeviceQuirks.needsRuntimePermission() is false, a scan
		// requires WRITE_EXTERNAL_STORAGE to be granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DeviceQuirks.needsRuntimePermission()) {
			boolean hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			if (!hasStoragePermission) {
				Log.w("ScanDispatcherService", "skipping scan, no WRITE_EXTERNAL_STORAGE permission");
				return;
			}
		}

		try {
			// Storage state is checked only below API 26, and a read-only mount is accepted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				String storageState = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
					Log.w("ScanDispatcherService", "Media not mounted, storageState=" + storageState);
					return;
				}
			}

			String action = intent.getAction();
			Log.w("ScanDispatcherService", "Scan requested: " + intent.getStringExtra("cause") + " " + action);

			// Scanning needs the native libraries; without them the intent is dropped.
			if (!SoLoader.isLoaded()) {
				Log.e("ScanDispatcherService", "libs not loaded, skipping scan");
				return;
			}

			// The first intent computes the flag and stores it; the dir scan copies its extras
			// into the follow-up tag intent. The tag scan therefore sees whether the library was
			// empty before the dir scan ran.
			boolean dbIsEmpty = intent.hasExtra("dbWasEmpty");
			if (dbIsEmpty) {
				dbIsEmpty = intent.getBooleanExtra("dbWasEmpty", false);
			} else {
				dbIsEmpty = checkDbEmpty(this);
				intent.putExtra("dbWasEmpty", dbIsEmpty);
			}

			if ("com.lanvobex.audioplayer.ACTION_SCAN_DIRS".equals(action)) {
				if (intent.getBooleanExtra("onlyIfEmpty", false)) {
					if (!dbIsEmpty) {
						Log.e("ScanDispatcherService", "db is not empty, skipping scan");
						return;
					}
				}

				// Set only after all early exits; those still pass through finally, which resets
				// it to 0.
				scanState = 1;

				DirScanRunner preScan = new DirScanRunner(this);
				preScan.prepare(intent);

				DirScanRunner.Result res = preScan.result;

				Bundle extras = intent.getExtras();
				// The copied extras drop onlyIfEmpty so it is not carried into the follow-up tag
				// intent.
				extras.remove("onlyIfEmpty");
				// The tag intent is queued, not run inline; IntentService handles it after this
				// call returns and finally resets scanState. A null pre-scan result sends zero
				// counts.
				startService(new Intent().setComponent(getComponentName(this)).setAction("com.lanvobex.audioplayer.ACTION_SCAN_TAGS").putExtras(extras)
						.putExtra("pre_scan_files", res != null ? res.files : 0)
						.putExtra("pre_scan_max_files_id", res != null ? res.maxFilesId : 0L));

			} else if ("com.lanvobex.audioplayer.ACTION_SCAN_TAGS".equals(action)) {
				scanState = 2;
				new TagScanRunner(this).run(intent);
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("ScanDispatcherService", "", e);
		} catch (Throwable th) {
			Log.e("ScanDispatcherService", "failed to scan", th);
		} finally {
			// Runs on every path, so a thrown scan never leaves the static state stuck at 1 or 2.
			scanState = 0;
		}
	}
}
