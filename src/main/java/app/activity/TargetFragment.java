package app.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

/**
 * A settings screen: the one that the "target" argument names (res/xml/settings_&lt;last segment of target&gt;),
 * the root screen (res/xml/settings) without one. Screens with their own behaviour get their helper.
 */
public class TargetFragment extends PreferenceFragment implements SettingsHelperBase.Host {
	private SettingsHelperBase helper;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SettingsActivity activity = (SettingsActivity)getActivity();
		final int screen = screenOf(getArguments() != null ? getArguments().getString("target") : null);
		if(screen == R.xml.settings_dvc) {
			helper = new AbsVolSettingsHelper(activity, this, R.id.bus_player_svc);
		} else if(screen == R.xml.settings_skin) {
			helper = new SkinSettingsHelper(activity, this, R.id.bus_player_svc);
		} else {
			addPreferencesFromResource(screen);
		}
		if(helper != null) {
			helper.initPreferences();
		}
		activity.setTitle(getPreferenceScreen().getTitle());
	}

	/** The export and import rows ask for the file; the answer comes back to the settings activity. */
	@Override public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
		if("export_settings".equals(pref.getKey())) {
			final CreateDocumentRequest request = new CreateDocumentRequest();
			request.mimeType = "application/json";
			request.title = "settings.json";
			BaseActivity.openCreateDocument(getActivity(), request);
			return true;
		} else if("import_settings".equals(pref.getKey())) {
			final OpenDocumentRequest request = new OpenDocumentRequest();
			request.mimeType = "application/json";
			BaseActivity.openDocument(getActivity(), request);
			return true;
		}
		return super.onPreferenceTreeClick(screen, pref);
	}

	@Override public void onResume() {
		super.onResume();
		if(helper != null) {
			helper.startPolling();
		}
	}

	@Override public void onPause() {
		if(helper != null) {
			helper.stopVolumePolling();
		}
		super.onPause();
	}

	@Override public void onDestroy() {
		if(helper != null) {
			helper.releaseResources();
		}
		super.onDestroy();
	}

	private int screenOf(String target) {
		if(TextUtils.isEmpty(target)) {
			return R.xml.settings;
		}
		final String name = target.substring(target.lastIndexOf('/') + 1);
		// the volume screen: its links name it audio_dvc (DSPInfoHelper), its file is settings_dvc (AbsVolSettingsHelper)
		if("audio_dvc".equals(name)) {
			return R.xml.settings_dvc;
		}
		final int screen = getResources().getIdentifier("settings_" + name, "xml", getActivity().getPackageName());
		if(screen == 0) {
			Log.e("TargetFragment", "no screen for target=" + target);
			return R.xml.settings;
		}
		return screen;
	}
}
