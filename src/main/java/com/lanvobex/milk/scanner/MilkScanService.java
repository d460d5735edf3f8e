package com.lanvobex.milk.scanner;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Scans the visualizer presets (com.lanvobex.milk.ACTION_SCAN).
 */
public class MilkScanService extends Service {
	private static ComponentName componentName;

	public static ComponentName componentName(Context context) {
		ComponentName cn = componentName;
		if(cn == null) {
			componentName = cn = new ComponentName(context.getPackageName(), MilkScanService.class.getName());
		}
		return cn;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MilkScanService", "intent=" + intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
