package com.lanvobex.audioplayer.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.PseudoAlertDialogAPI;
import com.lanvobex.widget.StateBus;

/**
 * Base of the helpers that give a settings screen its behaviour: it loads the screen's preferences into the host,
 * holds the screen's buses and shows the screen's dialogs. The message bus is the one that the screen's settings
 * go to; the state bus (same id) is where that side publishes its state.
 */
public abstract class SettingsHelperBase {
	/** What holds the screen's preferences (the screen's fragment). */
	public interface Host {
		void addPreferencesFromResource(int xmlRes);
		PreferenceScreen getPreferenceScreen();
	}

	public final SettingsActivity activity;
	public final PreferenceScreen prefScreen;
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	public final MsgBus msgBus;
	public final StateBus stateBus;
	/** Applies the settings after each change of the preferences that it is set on. */
	public final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
			applySettings();
			return true;
		}
	};
	public boolean released;
	private final Host host;
	private final int xmlRes;

	protected SettingsHelperBase(SettingsActivity activity, Host host, int msgBusId, int xmlRes) {
		this.activity = activity;
		this.host = host;
		this.xmlRes = xmlRes;
		host.addPreferencesFromResource(xmlRes);
		prefScreen = host.getPreferenceScreen();
		msgBus = MsgBus.Helper.fromContextOrThrow(activity, msgBusId);
		stateBus = StateBus.Helper.fromContextMainThOrNoop(activity, msgBusId);
	}

	/** Sets the listeners of the screen's preferences. */
	public abstract void initPreferences();

	public Preference findPref(String key) {
		return prefScreen.findPreference(key);
	}

	public String getResString(int resId) {
		return activity.getString(resId);
	}

	/**
	 * Tells the settings' receiver to apply them, once the change that is under way is stored (the preferences
	 * are read back from TypedPrefs, which follows the stored values).
	 */
	public void applySettings() {
		msgBus.post(R.id.msg_apply_settings, 0, 0, null);
	}

	/**
	 * Drops the stored value of key (of each preference of the screen for null), shows the screen again with
	 * the defaults, then runs after.
	 */
	public void restoreDefaults(String key, Runnable after) {
		final SharedPreferences.Editor editor = prefScreen.getSharedPreferences().edit();
		removeValues(prefScreen, key, editor);
		editor.commit();
		prefScreen.removeAll();
		host.addPreferencesFromResource(xmlRes);
		resetLastStatus();
		initPreferences();
		if(after != null) {
			after.run();
		}
	}

	private static void removeValues(PreferenceGroup group, String key, SharedPreferences.Editor editor) {
		for(int i = 0; i < group.getPreferenceCount(); i++) {
			final Preference p = group.getPreference(i);
			if(p instanceof PreferenceGroup) {
				removeValues((PreferenceGroup)p, key, editor);
			} else if(p.hasKey() && p.isPersistent() && (key == null || key.equals(p.getKey()))) {
				editor.remove(p.getKey());
			}
		}
	}

	public void showMessage(String title, String msg) {
		show(title, msg, activity.getString(android.R.string.ok), null, null);
	}

	public void showAlert(int titleRes, int msgRes) {
		showMessage(getResString(titleRes), getResString(msgRes));
	}

	/** Asks title/msg; onYes runs when the user answers yes. */
	public void showConfirmDialog(String title, String msg, String yes, String no, final Runnable onYes) {
		show(title, msg, yes, no, onYes);
	}

	/** The app's pseudo dialog where the activity can host one, else a platform dialog. */
	private void show(String title, String msg, String yes, String no, final Runnable onYes) {
		final DialogInterface.OnClickListener yesListener = onYes == null ? null : new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				onYes.run();
			}
		};
		final PseudoAlertDialogAPI.BuilderFactory factory = (PseudoAlertDialogAPI.BuilderFactory)activity.getApplicationContext()
				.getSystemService(PseudoAlertDialogAPI.BuilderFactory.SERVICE_NAME);
		final PseudoAlertDialogAPI.BuilderAPI builder = factory != null ? factory.newBuilder(activity) : null;
		if(builder != null) {
			builder.setTitle(title).setMessage(msg).setPositiveButton(yes, yesListener);
			if(no != null) {
				builder.setNegativeButton(no, null);
			}
			builder.show();
		} else {
			final AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
					.setPositiveButton(yes, yesListener);
			if(no != null) {
				b.setNegativeButton(no, null);
			}
			b.show();
		}
	}

	/** Called when the screen shows; screens that poll a state start here. */
	public void startPolling() {
		resetLastStatus();
	}

	public void stopVolumePolling() {}

	public void releaseResources() {
		released = true;
	}

	/** Forgets the last state shown, so that the next one shows in any case. */
	public void resetLastStatus() {}

	/** Starts intent as a new task in place of the app's open screens. */
	public static void restart(Activity activity, Intent intent, boolean clearTask) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
		activity.startActivity(intent);
		activity.finishAffinity();
	}
}
