package app.activity;

import android.content.Context;

/**
 * An on/off option of a skin, stored under the skin's prefix plus key. It depends on the option whose key is
 * keySuffix (none when empty): it can be set only while that one is on. When on, the themed screens apply its
 * overlay style (styleRes) to their theme.
 */
public final class SkinOption {
	public final String key;
	public final String keySuffix;
	public final boolean defaultOn;
	public final int titleRes;
	public final int summaryRes;
	public final int styleRes;
	/** What the settings search finds this option by: its title */
	public CharSequence searchText;

	public SkinOption(String key, String keySuffix, boolean defaultOn, int titleRes, int summaryRes, int styleRes) {
		this.key = key;
		this.keySuffix = keySuffix;
		this.defaultOn = defaultOn;
		this.titleRes = titleRes;
		this.summaryRes = summaryRes;
		this.styleRes = styleRes;
	}

	public CharSequence getTitle(Context context) {
		return searchText = context.getText(titleRes);
	}

	public CharSequence getSummary(Context context) {
		return summaryRes != 0 ? context.getText(summaryRes) : null;
	}
}
