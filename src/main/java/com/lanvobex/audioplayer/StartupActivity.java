package com.lanvobex.audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import app.activity.ThemedActivity;

import com.lanvobex.widget.base.BackButtonHelper;
import com.lanvobex.audioplayer.player.PlayerService;

/**
 * The launcher: the main entry of the app, also opened by the widgets and the notification with ACTION_OPEN_MAIN
 * and ACTION_SHOW_CURRENT. It shows the now playing screen, inflated by the app's layout inflater (which builds the
 * behaviours the layout names), hosts its dialogs, and hands the back key to the screen's parts first.
 */
public class StartupActivity extends ThemedActivity implements BackButtonHelper.Host {
	private static final String TAG = "StartupActivity";
	public static final String ACTION_OPEN_MAIN = "com.lanvobex.audioplayer.ACTION_OPEN_MAIN";
	public static final String ACTION_SHOW_CURRENT = "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT";

	private final BackButtonHelper backButtonHelper = new BackButtonHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView(R.layout.startup);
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

	@Override
	public BackButtonHelper getBackButtonHelper() {
		return backButtonHelper;
	}

	@Override
	public void onBackPressed() {
		if(!backButtonHelper.handleBack()) {
			super.onBackPressed();
		}
	}

	private void handleIntent(Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		Log.i(TAG, "start action=" + action);
	}
}
