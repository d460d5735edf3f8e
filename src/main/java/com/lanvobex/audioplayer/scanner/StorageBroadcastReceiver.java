/*
 * Forwards each storage broadcast to the application's AppScannerSupport, fetched by name through
 * getSystemService on the application context. If none is returned, nothing happens, and any
 * throwable is logged rather than escaping onReceive.
 */
package com.lanvobex.audioplayer.scanner;

import app.AppScannerSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StorageBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The scanner support is exposed by the application as a custom system service
			AppScannerSupport appScannerSupport = (AppScannerSupport)context.getApplicationContext().getSystemService("AppScannerSupport");
			if (appScannerSupport != null) {
				appScannerSupport.onStorageEvent(intent);
			}
		} catch (Throwable th) {
			Log.e("StorageBroadcastReceiver", "", th);
		}
	}
}
