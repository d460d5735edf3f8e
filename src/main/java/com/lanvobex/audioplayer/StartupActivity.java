package com.lanvobex.audioplayer;

import app.activity.ExternalLinks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.widget.MsgBus;

/**
 * The launcher: the main entry of the app, also opened by the widgets and the notification with ACTION_OPEN_MAIN
 * and ACTION_SHOW_CURRENT. It is the app's window: it carries out the commands of bus_window that the dialogs above it
 * leave to it.
 */
public class StartupActivity extends Activity implements MsgBus.MsgBusSubscriber {
	private static final String TAG = "StartupActivity";
	public static final String ACTION_OPEN_MAIN = "com.lanvobex.audioplayer.ACTION_OPEN_MAIN";
	public static final String ACTION_SHOW_CURRENT = "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		MsgBus.Helper.subscribeTo(this, R.id.bus_window, this);
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		MsgBus.Helper.fromContextOrThrow(this, R.id.bus_window).unsubscribe(this);
		super.onDestroy();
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

	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		// the info screen's Write: the file's tags to edit (an IdAndPath)
		if(what == R.id.cmd_show_audiofile_details) {
			ExternalLinks.launch(this, "dialogs.AudioFileDetailsActivity", 0, 0, obj);
		}
	}
}
