package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.player.PlayerService;

/**
 * The launcher: the main entry of the app, also opened by the widgets and the notification with ACTION_OPEN_MAIN
 * and ACTION_SHOW_CURRENT.
 */
public class StartupActivity extends Activity {
	private static final String TAG = "StartupActivity";
	public static final String ACTION_OPEN_MAIN = "com.lanvobex.audioplayer.ACTION_OPEN_MAIN";
	public static final String ACTION_SHOW_CURRENT = "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		// the player restores now playing and takes commands from here on
		startService(new Intent().setComponent(PlayerService.getComponentName(this)));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		Log.i(TAG, "start action=" + action);
	}
}
