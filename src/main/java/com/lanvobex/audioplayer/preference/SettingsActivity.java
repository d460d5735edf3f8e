package com.lanvobex.audioplayer.preference;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.activity.BaseActivity;
import app.activity.ExternalLinks;
import app.activity.TargetFragment;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleMsgBus;

/**
 * The settings screen. It shows the screen named by the intent's "target" extra or its "settings/&lt;target&gt;"
 * uri (the root screen without one), opens the screens that preferences point to, and serves the command bus
 * on which preferences ask for a settings uri.
 */
public class SettingsActivity extends BaseActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback,
		MsgBus.MsgBusProvider {
	private final MsgBus commandBus = new SimpleMsgBus(R.id.command_bus);
	/** Where the document pickers' answers (msg_export, msg_import) arrive */
	private MsgBus mainBus;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerSettingsActivity(this);
		// TypedPrefs follow what the screens store
		getApplicationContext().getSystemService("TypedPrefsManager");
		commandBus.subscribe(this);
		mainBus = MsgBus.Helper.subscribeTo(this, R.id.main_msg_bus, this);
		if(savedInstanceState == null) {
			final Bundle args = new Bundle();
			if(getIntent().getExtras() != null) {
				args.putAll(getIntent().getExtras());
			}
			final Uri data = getIntent().getData();
			final Bundle linked = data != null ? ExternalLinks.toBundle(data) : null;
			if(linked != null) {
				args.putAll(linked);
			}
			showScreen(TargetFragment.class.getName(), args, false);
		}
	}

	@Override public void onDestroy() {
		commandBus.unsubscribe(this);
		mainBus.unsubscribe(this);
		super.onDestroy();
	}

	@Override public MsgBus getBus(int busId) {
		return busId == R.id.command_bus ? commandBus : MsgBus.Helper.fromContext(getApplicationContext(), busId);
	}

	@Override public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		showScreen(pref.getFragment(), pref.getExtras(), true);
		return true;
	}

	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if(bus == commandBus) {
			if(what == R.id.cmd_open_settings_uri && obj instanceof Bundle) {
				final Bundle b = (Bundle)obj;
				showScreen(TargetFragment.class.getName(), b, !b.getBoolean("no_backstack"));
			}
		} else if(bus == mainBus) {
			// The picked file of the export or import rows, for the top settings screen: HelperService does the work
			if((what == R.id.msg_export || what == R.id.msg_import) && obj instanceof Uri && getTopSettingsActivity() == this) {
				startService(new Intent(what == R.id.msg_export ? HelperService.ACTION_EXPORT_SETTINGS : HelperService.ACTION_IMPORT_SETTINGS,
						(Uri)obj).setComponent(HelperService.componentName(this)));
			}
		} else {
			super.onBusMsg(bus, what, arg1, arg2, obj);
		}
	}

	private void showScreen(String fragmentClass, Bundle args, boolean addToBackStack) {
		final FragmentTransaction t = getFragmentManager().beginTransaction()
				.replace(android.R.id.content, Fragment.instantiate(this, fragmentClass, args));
		if(addToBackStack) {
			t.addToBackStack(null);
		}
		t.commit();
	}
}
