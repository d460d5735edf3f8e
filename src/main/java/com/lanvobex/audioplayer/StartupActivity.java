package com.lanvobex.audioplayer;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import app.activity.ArtLoader;
import app.activity.ArtWrapper;
import app.activity.ExternalLinks;
import app.activity.BaseActivity;
import app.activity.TitleFormatter;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BackButtonHelper;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.widget.player.data.IdAndPath;

/**
 * The launcher: the main entry of the app, also opened by the widgets and the notification with ACTION_OPEN_MAIN
 * and ACTION_SHOW_CURRENT. It shows the now playing screen, inflated by the app's layout inflater (which builds the
 * behaviours the layout names), hosts its dialogs, and hands the back key to the screen's parts first. It is the app's
 * window: it carries out the commands of bus_window that the dialogs above it leave to it, and the track menu's Info
 * and Settings items and the transport buttons' player commands (main_bus). It shows the playing track.
 */
public class StartupActivity extends BaseActivity implements BackButtonHelper.Host, MsgBus.MsgBusSubscriber {
	private static final String TAG = "StartupActivity";
	public static final String ACTION_OPEN_MAIN = "com.lanvobex.audioplayer.ACTION_OPEN_MAIN";
	public static final String ACTION_SHOW_CURRENT = "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT";

	private final BackButtonHelper backButtonHelper = new BackButtonHelper();
	/** The player's state (stateBusServiceId): the screen shows its track */
	private final MsgBus.MsgBusSubscriber trackSubscriber = new MsgBus.MsgBusSubscriber() {
		@Override
		public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
			if(what == R.id.state_current_track || what == R.id.state_album_art || what == R.id.playbackState) {
				showTrack();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView(R.layout.startup);
		MsgBus.Helper.subscribeTo(this, R.id.bus_window, this);
		MsgBus.Helper.subscribeTo(this, R.id.main_bus, this);
		StateBus.Helper.fromContextMainThOrThrow(this, R.id.stateBusServiceId).getStateMsgBus().subscribe(trackSubscriber);
		showTrack();
		// the player restores now playing and takes commands from here on
		startService(new Intent().setComponent(PlayerService.getComponentName(this)));
		handleIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		MsgBus.Helper.fromContextOrThrow(this, R.id.bus_window).unsubscribe(this);
		MsgBus.Helper.fromContextOrThrow(this, R.id.main_bus).unsubscribe(this);
		StateBus.Helper.fromContextMainThOrThrow(this, R.id.stateBusServiceId).getStateMsgBus().unsubscribe(trackSubscriber);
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

	/** The playing track's title, "artist - album" and art (the default art without one), and play or pause */
	private void showTrack() {
		StateBus bus = StateBus.Helper.fromContextMainThOrThrow(this, R.id.stateBusServiceId);
		TitleFormatter tf = bus.getObjectState(R.id.state_current_track);
		ArtWrapper art = bus.getObjectState(R.id.state_album_art);
		FastTextView.setTextOn(findViewById(R.id.np_title), tf != null? tf.formatTitle(tf.track.title, false) : "");
		FastTextView.setTextOn(findViewById(R.id.np_artist_album), tf != null?
				tf.formatArtist(false, tf.track.artist) + " - " + tf.formatAlbum(tf.track.album, false) : "");
		((ImageView)findViewById(R.id.np_art)).setImageDrawable(tf != null && art != null && !art.isEmpty()?
				new BitmapDrawable(getResources(), art.getBitmap()) : getDrawable(R.drawable.ic_stat_note_art_default));
		FastTextView.setTextOn(findViewById(R.id.np_play), bus.getIntState(R.id.playbackState) == R.id.statePlaying? R.string.Pause : R.string.Play);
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
		} else if(what == R.id.cmd_show_audiobrowser_at_uri) {
			// the library screen at the info screen's link (a library uri), or the Menu's Library (none: the root)
			ExternalLinks.launch(this, "AudioBrowserActivity", 0, 0, obj);
		} else if(what == R.id.cmd_api_command) {
			// the screen's previous, play/pause and next: the player's command (arg1), as the widgets send it
			startService(new Intent(PlayerService.ACTION_API_COMMAND).setComponent(PlayerService.getComponentName(this))
					.putExtra("cmd", arg1).putExtra("src", TAG));
		} else {
			super.onBusMsg(bus, what, arg1, arg2, obj);
		}
	}
}
