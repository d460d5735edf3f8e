package com.lanvobex.audioplayer.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanvobex.audioplayer.rest.RestProvider;

import app.activity.AppSettings;

/**
 * Takes the API broadcasts: player commands (the widgets' buttons on API 26+), which go on to PlayerService, a
 * data reload request and another app's request for access to the library provider.
 */
public class PowerampAPIReceiver extends BroadcastReceiver {
	private static final String TAG = "PowerampAPIReceiver";
	public static final String ACTION_RELOAD_DATA = "com.lanvobex.audioplayer.ACTION_RELOAD_DATA";
	public static final String ACTION_ASK_FOR_DATA_PERMISSION = "com.lanvobex.audioplayer.ACTION_ASK_FOR_DATA_PERMISSION";

	private static ComponentName componentName;

	public static ComponentName componentName(Context context) {
		ComponentName cn = componentName;
		if(cn == null) {
			componentName = cn = new ComponentName(context.getPackageName(), PowerampAPIReceiver.class.getName());
		}
		return cn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Context app = context.getApplicationContext();
		if(PlayerService.ACTION_API_COMMAND.equals(action)) {
			context.startService(new Intent(intent).setComponent(PlayerService.getComponentName(context)));
		} else if(ACTION_RELOAD_DATA.equals(action)) {
			// the library changed outside: its lists are read again
			AppSettings library = (AppSettings)app.getSystemService("RestLibrary");
			context.getContentResolver().notifyChange(Uri.parse("content://" + library.authority), null);
		} else if(ACTION_ASK_FOR_DATA_PERMISSION.equals(action)) {
			String pak = intent.getStringExtra("pak");
			RestProvider provider = (RestProvider)app.getSystemService("__RestProvider");
			if(pak == null || provider == null || !provider.grantUri(pak)) {
				Log.w(TAG, "no data permission for pak=" + pak);
			}
		}
	}
}
