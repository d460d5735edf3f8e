package com.lanvobex.audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import app.activity.ArtLoader;
import app.activity.ExternalLinks;
import app.activity.BaseActivity;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BackButtonHelper;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.widget.player.data.IdAndPath;

/**
 * The launcher: the main entry of the app, also opened by the widgets and the notification with ACTION_OPEN_MAIN
 * and ACTION_SHOW_CURRENT. It shows the now playing screen, inflated by the app's layout inflater (which builds the
 * behaviours the layout names), hosts its dialogs, and hands the back key to the screen's parts first. It is the app's
 * window: it carries out the commands of bus_window that the dialogs above it leave to it, and the track menu's Info
 * and Settings items (main_bus).
 */
public class StartupActivity extends BaseActivity implements BackButtonHelper.Host, MsgBus.MsgBusSubscriber {
	private static final String TAG = "StartupActivity";
	public static final String ACTION_OPEN_MAIN = "com.lanvobex.audioplayer.ACTION_OPEN_MAIN";
	public static final String ACTION_SHOW_CURRENT = "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT";

	private final BackButtonHelper backButtonHelper = new BackButtonHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView(R.layout.startup);
		MsgBus.Helper.subscribeTo(this, R.id.bus_window, this);
		MsgBus.Helper.subscribeTo(this, R.id.main_bus, this);
		// the player restores now playing and takes commands from here on
		startService(new Intent().setComponent(PlayerService.getComponentName(this)));
		handleIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		MsgBus.Helper.fromContextOrThrow(this, R.id.bus_window).unsubscribe(this);
		MsgBus.Helper.fromContextOrThrow(this, R.id.main_bus).unsubscribe(this);
		super.onDestroy();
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

	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		// the info screen's Write: the file's tags to edit (an IdAndPath)
		if(what == R.id.cmd_show_audiofile_details) {
			ExternalLinks.launch(this, "dialogs.AudioFileDetailsActivity", 0, 0, obj);
		} else if(what == R.id.cmd_force_refresh_artwork) {
			// the info screen's Reload art (an IdAndPath)
			ArtLoader.forceRefresh(this, (IdAndPath)obj);
		} else if(what == R.id.cmd_show_info) {
			// the playing track's info (no item: the current track)
			ExternalLinks.launch(this, "dialogs.InfoActivity", 0, 0, null);
		} else if(what == R.id.cmd_show_settings) {
			ExternalLinks.launch(this, "preference.SettingsActivity", 0, 0, null);
		} else {
			super.onBusMsg(bus, what, arg1, arg2, obj);
		}
	}
}
