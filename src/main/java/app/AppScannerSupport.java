package app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvobex.audioplayer.scanner.DirAndSAFScanner;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

/**
 * The app's side of storage events: a mounted volume may bring music folders back, so the library is rescanned; a volume
 * going away stops the scans that walk it.
 */
public class AppScannerSupport {
	private final Context appContext;

	public AppScannerSupport(Context appContext) {
		this.appContext = appContext;
	}

	public void onStorageEvent(Intent intent) {
		String action = intent.getAction();
		Log.w("AppScannerSupport", "storage event " + action + " " + intent.getData());
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			ScanDispatcherService.startDirScanFull(appContext, "storage mounted", false, true, false, false, false, false, false, true);
		} else {
			DirAndSAFScanner.cancelAll();
		}
	}
}
