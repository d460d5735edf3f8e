/*
 * Builds the skin screen at run time. It gets the current skin from the theme manager, then adds
 * to the skin_options group a switch for the skin itself and one indented switch for each of its
 * options.
 */
package app.activity;

import android.preference.PreferenceGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.SkinnableThemeManager;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.SkinSwitchOptionPreference;
import com.lanvobex.audioplayer.preference.SkinSwitchPreference;

/**
 * The skin screen (R.xml.settings_skin): the current skin's switch and, under it, the skin's options.
 */
final class SkinSettingsHelper extends SettingsHelperBase {
	SkinSettingsHelper(SettingsActivity activity, Host host, int msgBusId) {
		super(activity, host, msgBusId, R.xml.settings_skin);
	}

	@Override
	public void initPreferences() {
		final SkinSet skin = ((SkinnableThemeManager)activity.getApplicationContext().getSystemService("__ThemeManager")).getCurrentSkin();
		final PreferenceGroup group = (PreferenceGroup)findPref("skin_options");

		final SkinSwitchPreference skinSwitch = new SkinSwitchPreference(activity);
		// The skin's switch is stored under its prefix plus "on", so a prefix of "x_" gives the
		// key "x_on".
		skinSwitch.setKey(skin.prefix + "on");
		skinSwitch.setTitle(skin.titleRes);
		skinSwitch.setSummary(R.string.skin_switch_summary);
		skinSwitch.setDefaultValue(true);
		group.addPreference(skinSwitch);

		for(SkinOption option : skin.options) {
			final SkinSwitchOptionPreference pref = new SkinSwitchOptionPreference(activity);
			// The option's stored key is the skin prefix plus its own key, and the bare key is
			// passed as well.
			pref.setSkinOptions(skin, option, skin.prefix + option.key, option.key);
			pref.setDefaultValue(option.defaultOn);
			pref.setIndent(true);
			group.addPreference(pref);
		}
	}
}
