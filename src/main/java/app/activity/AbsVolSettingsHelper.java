/*
 * Shows and keeps up to date the Bluetooth absolute-volume status on a settings screen. A
 * dedicated handler thread runs a poll task every two seconds. The task binds a volume service,
 * builds a controller over it, reads its state as a code (0 unknown, 1 active, 2 inactive, 3
 * service not ready) and posts that code to the UI handler. On the UI thread, applyVolumeStatus
 * rewrites the status and help preferences. The connection and controller are created, read and
 * released through the poll thread's handler, and initPreferences must run before polling because
 * the controller needs the audio manager it stores.
 */
package app.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.RoundKnobPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.utils.Utils;
import com.pixplicity.htmlcompat.HtmlCompat;

public final class AbsVolSettingsHelper extends SettingsHelperBase {
	/**
	 * Last status shown in the status preference, -1 if none yet
	 */
	private int lastStatus = -1;
	/**
	 * True after status 1 or 2 was drawn and false after 3 or the unknown text; while true, an
	 * unknown status leaves the display unchanged.
	 */
	private boolean dvcActive;
	/**
	 * Set in initPreferences and passed to each new controller; it is null until then.
	 */
	private AudioManager audioManager;

	public AbsVolSettingsHelper(SettingsActivity settingsActivity, Host host, int msgBusId) {
		super(settingsActivity, host, msgBusId, R.xml.settings_dvc);
	}

	/**
	 * Set once polling failed, which stops further polling
	 */
	protected boolean pollFailed;

	/**
	 * Accessed on {@link #pollThread}; null if not initialized or released
	 */
	protected BoundServiceConnection connection;

	/**
	 * Accessed on {@link #pollThread}; null if not initialized or released
	 */
	protected AbsVolumeController controller;

	/**
	 * Set when a system settings screen was opened from the Bluetooth message
	 */
	private boolean[] pendingReset = new boolean[1];

	/**
	 * Reposts itself every 2000 ms on the poll thread, so one post from startPolling keeps polling
	 * going until released or pollFailed is set or releaseVolumeService removes the pending post.
	 */
	protected Runnable pollRunnable = new Runnable() {
		@Override
		public final void run() {
			// Checked first so a task still queued does nothing once the helper is released.
			if (released) return;
			queryVolumeStatus();
			if (pollFailed) return;
			if (workerHandler != null) workerHandler.postDelayed(pollRunnable, 2000L);
		}
	};

	/**
	 * Started on the first startPolling call and quit in releaseResources.
	 */
	private HandlerThread pollThread = new HandlerThread("abs-vol-poll");

	protected Handler workerHandler;

	@Override
	public final void startPolling() {
		super.startPolling();

		// pendingReset is set by the click actions in setupBtVolumePrefs when they open a system
		// settings screen; clearing it here shows the message once per visit.
		if (pendingReset[0]) { // Show a message after returning from the system settings
			pendingReset[0] = false;

			String doc = getResString(needsBtVolumeWorkaround() ? R.string.dvc_bt_absvol_label_samsung : R.string.dvc_bt_absvol_label);
			showMessage(doc, getResString(R.string.dvc_bt_msg) + "\n\n" + getResString(R.string.dvc_last_status_msg));
		}

		// isAlive keeps a repeated startPolling from starting the thread a second time.
		if (!pollThread.isAlive()) pollThread.start();
		Handler workerHandler = this.workerHandler;
		// The handler is created once and then reused, so later calls only post the poll task
		// again.
		if (workerHandler == null) workerHandler = this.workerHandler = new Handler(pollThread.getLooper());

		workerHandler.post(pollRunnable);
	}

	// ----------------------------------------------------------------------------------------------------------------

	protected final void queryVolumeStatus() {
		// Codes are 1 absolute volume active, 2 inactive, 3 service not connected yet and 0
		// unknown.
		int status = 0;
		try {
			// Local copies so every check and use in this pass sees the same pair of objects.
			BoundServiceConnection connection = this.connection;
			AbsVolumeController controller = this.controller;
			if (connection != null && controller != null) {
				// The state is read only when bound and the shared state bus reports dvc_state 2;
				// otherwise the screen shows 3.
				if (connection.isConnected() && stateBus.getIntState(R.id.dvc_state) == 2) {
					status = readVolumeState();
				} else {
					// A bind already in progress is left alone; a dropped connection is bound
					// again here and shows as 3 until it connects.
					if (connection.isConnecting() || connection.isConnected()) {
						status = 3;
					} else { // Not connected: bind again
						status = 3;
						connection.bind();
					}
				}
			} else {
				// At most one of the pair exists here; it is released so a fresh connection and
				// controller are always built together.
				if (connection != null) connection.unbind();
				if (controller != null) controller.release();

				status = 3;
				VolumeServiceConnection newConnection = new VolumeServiceConnection(this, activity);
				this.connection = newConnection;
				// Utils.notNull on audioManager relies on initPreferences having run first.
				this.controller = new AbsVolumeController(Utils.notNull(audioManager), newConnection);
				newConnection.bind();
			}
		} catch (Throwable th) {
			Log.e("SettingsHelperAudioDvc", th.getMessage(), null);
			pollFailed = true;
		}

		final int fStatus = status;
		// Preferences are changed on the UI thread, so the result is handed over through
		// uiHandler.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				applyVolumeStatus(fStatus);
			}
		});
	}

	/**
	 * @return 0 if unknown, otherwise 1 or 2 depending on the controller's state
	 */
	protected final int readVolumeState() {
		int status;
		AbsVolumeController c = controller;
		if (c != null) {
			try {
				// Controller state 1 maps to 1 and 0 maps to 2; any other value or an exception
				// yields 0, which applyVolumeStatus ignores while a known state is shown.
				int type = c.getState();
				if (type == 1) {
					status = 1;
				} else if (type == 0) {
					status = 2;
				} else {
					status = 0;
				}
			} catch (Throwable th) {
				Log.e("SettingsHelperAudioDvc", "", th);
				status = 0;
			}
		} else {
			status = 0;
		}
		return status;
	}

	@Override
	public final void stopVolumePolling() {
		// The poll task is removed and the service released before the base class stops polling.
		releaseVolumeService();
		super.stopVolumePolling();
	}

	@Override
	public final void releaseResources() {
		releaseVolumeService();

		// quitSafely still runs messages already due, so the release posted just above runs before
		// the looper stops.
		pollThread.quitSafely();

		super.releaseResources();
	}

	private void releaseVolumeService() {
		final Handler workerHandler = this.workerHandler;
		if (workerHandler != null) {
			// The release is posted to the poll thread, so it runs after any poll already in
			// progress there and never clears the fields while queryVolumeStatus is using them.
			workerHandler.removeCallbacks(pollRunnable);
			workerHandler.post(new Runnable() { // Release on the poll thread
				@Override
				public void run() {
					if (controller != null) {
						controller.release();
						controller = null;
					}
					if (connection != null) {
						connection.unbind();
						connection = null;
					}
				}
			});
		}
	}

	// ----------------------------------------------------------------------------------------------------------------

	public static CharSequence getBtVolumeSummary(SettingsHelperBase sh) {
		SettingsActivity ctx = sh.activity;
		final String btCompatRecommendations;
		// Uses the same branch order as setupBtVolumePrefs: first the isOnePlus flag, then the
		// workaround check, then the generic text.
		if (BuildFlags.isOnePlus) {
			btCompatRecommendations = ctx.getString(R.string.dvc_bt_msg_recommend_options);
		} else if (needsBtVolumeWorkaround()) {
			btCompatRecommendations = ctx.getString(R.string.dvc_bt_msg_recommend_power_mute_note_samsung);
		} else {
			btCompatRecommendations = ctx.getString(R.string.dvc_bt_msg_recommend_no_gain);
		}
		return btCompatRecommendations;
	}

	private static boolean needsBtVolumeWorkaround() {
		// True for the isSamsung flag on API levels 26 through 28, that is, from O up to but not
		// including Q.
		return BuildFlags.isSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public final void initPreferences() {
		// Stored for queryVolumeStatus, which builds each controller from it.
		audioManager = (AudioManager) Utils.notNull(activity.getSystemService(Context.AUDIO_SERVICE));

		Preference pref;
		pref = prefScreen.findPreference("dvc_enabled");
		pref.setOnPreferenceChangeListener(new DvcEnabledChangeListener(this));

		((RoundKnobPreference) findPref("no_dvc_gain_mb")).setOnProgressChangedListener(new RoundKnobPreference.OnProgressChangedListener() {
			@Override
			public final void onProgressChanged(final int progress) {
				// Each knob move forwards the new progress to the player service over the message
				// bus.
				msgBus.post(R.id.bus_player_svc, 9, progress, null);
			}
		});

		pref = prefScreen.findPreference("no_dvc_bt_absvol");
		if (pref != null) {
			// lastStatus is still -1, so code 0 differs and draws the initial unknown text;
			// dvcActive is still false, so the default case does not return early.
			applyVolumeStatus(0);
			pref.setOnPreferenceChangeListener(prefChangeListener);
		}

		pref = prefScreen.findPreference("restore_defaults");
		pref.setOnPreferenceClickListener(new RestoreDefaultsClickListener(this));
	}

	protected final void applyVolumeStatus(int status) {
		// Repeated codes are dropped, so a steady poll redraws nothing; resetLastStatus sets -1 to
		// force a redraw.
		if (status != lastStatus) {
			Preference dvmStatePref = findPref("bt_absvol_status");
			if (dvmStatePref != null) {
				StringBuilder sb = new StringBuilder();
				int iconId;
				boolean running;

				final String status_dvc_title;
				final String status_dvc_info;
				switch (status) {
					case 1: // absolute volume active
						status_dvc_title = getResString(R.string.dvc_status_bt_absvol_active);
						status_dvc_info = getResString(R.string.dvc_status_bt_absvol_enabled_message);
						iconId = R.drawable.dvc_bt_ic_gray;
						running = true;
						break;
					case 2: // absolute volume inactive
						status_dvc_title = getResString(R.string.dvc_status_bt_absvol_inactive);
						status_dvc_info = getResString(R.string.dvc_status_bt_absvol_disabled_message);
						iconId = R.drawable.dvc_ok_ic_gray;
						running = true;
						break;
					case 3: // service not ready or not usable
						status_dvc_title = getResString(R.string.dvc_warning_bt_off);
						iconId = 0;
						running = false;
						status_dvc_info = "-";
						break;
					default: // unknown
						// Example: after 1 is drawn, dvcActive is true, so a later 0 returns here
						// and both lastStatus and the display stay at 1; after 3 is drawn, a 0
						// shows the unknown text.
						if (!dvcActive) {
							status_dvc_title = getResString(R.string.dvc_status_unknown);
							// The info line then follows the stored no_dvc_bt_absvol preference.
							status_dvc_info = TypedPrefs.no_dvc_bt_absvol
									? getResString(R.string.dvc_status_bt_absvol_enabled_message) : getResString(R.string.dvc_status_bt_absvol_disabled_message);
							iconId = 0;
							running = false;
							break;
						} else { // Keep the shown state
							return;
						}
				}

				PreferenceGroup bluetoothPrefs = (PreferenceGroup) findPref("bluetooth_headset");
				Preference dvcBtMsg = findPref("dvc_bt_msg");
				if (dvcBtMsg != null) {
					// The help text is shortened and its warning icon removed only when absolute
					// volume is reported inactive, status 2.
					boolean allowedOnSamsung = status == 2;
					setupBtVolumePrefs(this, dvcBtMsg, bluetoothPrefs, allowedOnSamsung, pendingReset);
				}

				final String status_mode = needsBtVolumeWorkaround() ? getResString(R.string.dvc_bt_absvol_label_samsung) : getResString(R.string.dvc_bt_absvol_label);
				// Builds two HTML lines from the dvc_status format: the info text in bold, then
				// the mode label with the title in bold.
				sb.append(Utils.format(getResString(R.string.dvc_status), getResString(R.string.dvc_status_message),
						"<b>" + status_dvc_info + "</b>")).append("<br>").append(Utils.format(getResString(R.string.dvc_status),
						status_mode, "<b>" + status_dvc_title + "</b>"));
				dvmStatePref.setSummary(HtmlCompat.fromHtml(activity, sb.toString(), 1, null));

				if (iconId != 0) {
					dvmStatePref.setIcon(activity.getDrawable(iconId));
				} else {
					dvmStatePref.setIcon(null);
				}
				// Both fields change only after a full redraw, and never when bt_absvol_status is
				// missing.
				lastStatus = status;
				dvcActive = running;
			}
		}
	}

	/**
	 * Fills the Bluetooth help preference for one of three device cases and sets a click action
	 * that opens the matching screen. Each action that opens a system settings screen sets
	 * pendingReset[0], so the next startPolling shows a message. The one-element array lets this
	 * static method set the helper's own flag.
	 */
	private static void setupBtVolumePrefs(final SettingsHelperBase sh, final Preference bluetoothMsg, final PreferenceGroup bluetoothPrefs,
			final boolean allowedOnSamsung, final boolean[] pendingReset) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // No Bluetooth volume message below Android 7.0
			bluetoothPrefs.removePreference(bluetoothMsg);
			return;
		}

		final SettingsActivity settingsActivity = sh.activity;
		if (allowedOnSamsung) {
			bluetoothMsg.setIcon(null);
		} else {
			bluetoothMsg.setIcon(settingsActivity.getDrawable(R.drawable.dvc_warning_bt_ic_onsurface));
		}

		if (BuildFlags.isOnePlus) {
			String doc;
			if (allowedOnSamsung) {
				doc = settingsActivity.getString(R.string.dvc_bt_msg_allow);
			} else {
				doc = settingsActivity.getString(R.string.dvc_bt_msg_allow) + "<br><br>" +
						settingsActivity.getString(R.string.dvc_bt_msg_recommend_options) + "<br><br>" + settingsActivity.getString(R.string.dvc_warnings) + "<br><br>"
						+ settingsActivity.getString(R.string.dvc_bt_msg);
			}
			bluetoothMsg.setSummary(HtmlCompat.fromHtml(sh.activity, doc, 0, null));
			bluetoothMsg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					// Passes the bluetooth_volume_switch key both as a direct extra and inside a
					// bundle under show_fragment_args.
					intent.setAction("android.oneplus.EARPHONE_MODE_SETTINGS");
					intent.putExtra(":settings:fragment_args_key", "bluetooth_volume_switch");
					Bundle bundle = new Bundle();
					bundle.putString(":settings:fragment_args_key", "bluetooth_volume_switch");
					intent.putExtra(":settings:show_fragment_args", bundle);
					settingsActivity.startActivity(intent);
					if (pendingReset != null && pendingReset.length == 1) pendingReset[0] = true;
					return true;
				}
			});
		} else if (needsBtVolumeWorkaround()) {
			String doc;
			if (allowedOnSamsung) {
				doc = settingsActivity.getString(R.string.dvc_bt_msg_allow_samsung_and_set_device_option_manually);
			} else {
				doc = settingsActivity.getString(R.string.dvc_bt_msg_allow_samsung_and_set_device_option_manually) + "<br><br>" +
						settingsActivity.getString(R.string.dvc_bt_msg) + "<br><br>" + settingsActivity.getString(R.string.dvc_warnings) + "<br><br>"
						+ settingsActivity.getString(R.string.dvc_bt_msg_recommend_power_mute_note_samsung);
			}
			bluetoothMsg.setTitle(R.string.dvc_status_bt_fullvol_samsung);
			bluetoothMsg.setSummary(HtmlCompat.fromHtml(sh.activity, doc, 0, null));
			bluetoothMsg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// With Bluetooth off, an alert is shown instead of the screen and pendingReset
					// stays unset.
					if (bluetoothAdapter.isEnabled()) {
						Intent intent = new Intent("com.samsung.settings.BLUETOOTH_AVC_SETTINGS");
						settingsActivity.startActivity(intent);
						if (pendingReset != null && pendingReset.length == 1) pendingReset[0] = true;
					} else {
						sh.showAlert(R.string.dvc_status_bt_fullvol_samsung, R.string.dvc_warning_bt_off);
					}
					return true;
				}
			});
		} else {
			String doc;

			// Absolute volume option available in the Bluetooth settings
			final boolean oreoAbsVol = BuildFlags.hasBtSettingsAbsVol && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					&& BuildFlags.buildTime >= 1619816400;
			if (allowedOnSamsung) {
				// When absolute volume is inactive, no extra advice is added.
				doc = "";
			} else {
				doc = settingsActivity.getString(oreoAbsVol ? R.string.dvc_bt_msg_recommend_options : R.string.dvc_bt_msg_recommend_no_gain) + "<br><br>" +
						settingsActivity.getString(R.string.dvc_warnings) + "<br><br>" + settingsActivity.getString(R.string.dvc_bt_msg);
			}

			boolean devModeOn = false;
			// The developer options setting is read only when the Bluetooth settings route is
			// unavailable; a failed read is logged and treated as off.
			if (!oreoAbsVol) {
				try {
					devModeOn = Settings.Global.getInt(settingsActivity.getContentResolver(), "development_settings_enabled") != 0;
				} catch (Throwable th) {
					Log.e("SettingsHelperAudioDvc", "", th);
				}
			}

			String summary;
			// With developer options off there is no settings screen to open, so the summary adds
			// advice and the click opens a web search instead.
			if (!devModeOn && !oreoAbsVol) {
				AnalyticsHelper.trackAbsVolHelp();
				summary = (allowedOnSamsung ? "" : doc + "<br><br>") + settingsActivity.getString(R.string.dvc_bt_msg_advanced_recommend_disable);
				bluetoothMsg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						// Developer options are off, link to a web search on disabling absolute Bluetooth volume
						Utils.openUrl(settingsActivity, "https://google.com/search?q=android+" + "disable"
								+ "+absolute+bluetooth+volume");
						return true;
					}
				});
			} else {
				summary = settingsActivity.getString(R.string.dvc_bt_msg_allow) + (allowedOnSamsung ? "" : "<br><br>" + doc);
				bluetoothMsg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						Intent intent;
						if (oreoAbsVol) {
							intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						} else {
							// Opens developer options with bluetooth_disable_absolute_volume
							// passed both as an extra and in the show_fragment_args bundle.
							intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
							intent.putExtra(":settings:fragment_args_key", "bluetooth_disable_absolute_volume");
							Bundle bundle = new Bundle();
							bundle.putString(":settings:fragment_args_key", "bluetooth_disable_absolute_volume");
							intent.putExtra(":settings:show_fragment_args", bundle);
						}
						// NEW_TASK starts the settings screen in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						settingsActivity.startActivity(intent);
						if (pendingReset != null && pendingReset.length == 1) pendingReset[0] = true;
						return true;
					}
				});
			}
			// Set once here after either branch has built the summary.
			bluetoothMsg.setSummary(HtmlCompat.fromHtml(sh.activity, summary, 63, null));
		}
	}

	@Override
	public final void resetLastStatus() {
		super.resetLastStatus();
		// Forces the next applyVolumeStatus call to redraw even if the code is unchanged.
		lastStatus = -1;
	}
}
