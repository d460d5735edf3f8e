package com.lanvobex.audioplayer.preference;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The settings helper service: exports and imports the settings (ACTION_EXPORT_SETTINGS, ACTION_IMPORT_SETTINGS).
 */
public class HelperService extends Service {
	private static ComponentName componentName;

	public static ComponentName componentName(Context context) {
		ComponentName cn = componentName;
		if(cn == null) {
			componentName = cn = new ComponentName(context.getPackageName(), HelperService.class.getName());
		}
		return cn;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("HelperService", "intent=" + intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
