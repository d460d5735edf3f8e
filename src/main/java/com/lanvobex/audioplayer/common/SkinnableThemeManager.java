package com.lanvobex.audioplayer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.widget.Toast;

import app.activity.SkinManager;
import app.activity.SkinOption;
import app.activity.SkinSet;

import com.lanvobex.audioplayer.R;

/**
 * The app's skins and their options. Served by the Application as "__ThemeManager".
 */
public final class SkinnableThemeManager {
	/** The built-in skin: the master switch "on" and the options that depend on it */
	public static final SkinSet DEFAULT_SKIN = new SkinSet("skin_default_", 0, 0, R.string.skin_default,
			new SkinOption("large_art", "on", false, R.string.skin_option_large_art, R.string.skin_option_large_art_summary, R.style.Skin_large_art));

	private final Context context;

	public SkinnableThemeManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public SkinSet getCurrentSkin() {
		return DEFAULT_SKIN;
	}

	/** An option of the skin (themeType, themeId) changed: when it is the current skin, screens take it on anew. */
	public void applySkinOption(int themeType, int themeId) {
		final SkinSet current = getCurrentSkin();
		if(themeType == current.themeType && themeId == current.themeId) {
			SkinManager.getInstance(context).onSkinApplied();
		}
	}

	/** Applies the overlay styles of the current skin's options that are on, while the skin itself is on. */
	public void applySkinOptions(Resources.Theme theme) {
		final SkinSet skin = getCurrentSkin();
		final SharedPreferences prefs = (SharedPreferences)context.getSystemService("__SharedPrefs");
		if(!prefs.getBoolean(skin.prefix + "on", true)) return;
		for(SkinOption option : skin.options) {
			if(prefs.getBoolean(skin.prefix + option.key, option.defaultOn)) {
				theme.applyStyle(option.styleRes, true);
			}
		}
	}

	/** Shows the message of a message style (its android:text), with the title before it when there is one. */
	public void showMessage(CharSequence title, int messageStyle) {
		final TypedArray a = context.obtainStyledAttributes(messageStyle, new int[]{ android.R.attr.text });
		final CharSequence text = a.getText(0);
		a.recycle();
		Toast.makeText(context, title != null ? title + "\n" + text : text, Toast.LENGTH_LONG).show();
	}
}
