package app.activity;

import android.content.ContentResolver;
import android.net.Uri;

//+++ UTIL

final public class PresetAuthority
{
	public static PathMatcher<Object> presetStore;

	public static PresetHelper presetHelper;

	static private String authority;

	static public String getAuthority()
	{
		final String a = authority;
		// Fails until init() has been called.
		if(a == null) throw new AssertionError();
		return a;
	}

	static public void init(final String authority)
	{
		synchronized(PresetAuthority.class)
		{
			// Only the first init takes effect; later calls, even with another authority, change
			// nothing.
			if(PresetAuthority.authority == null)
			{
				PresetAuthority.authority = authority;

				presetStore = new PathMatcher<>(null);
				presetStore.add("current_milk_preset", 1, null);
				// The preset provider's lists (MilkRestProvider): all presets, one preset, the built-in presets.
				presetStore.add("milk_presets", 10001, null);
				presetStore.add("milk_presets/#", 10002, null);
				presetStore.add("compiled_milk_presets", 10004, null);

				contentUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();

				presetHelper = new PresetHelper();
			}
		}
	}


	/**
	 * Adds the given key with the given code to #presetStore.
	 */
	static public void putPresetValue(final String k, final int v)
	{
		// Requires init() first; presetStore is null before that.
		presetStore.add(k, v, null);
	}

	public static Uri contentUri;

	private static final String PARAM_ADV = "adv";

	/**
	 * Returns the adv parameter value (0-3), or -1.
	 */
	public static int parseAdvMode(final Uri uri)
	{
		int res = ColumnNames.findQueryParamIndex(uri, PARAM_ADV);
		// Values outside 0..3 become -1, which callers read as "keep the current mode".
		if(res < 0 || res > 3)
		{
			res = -1;
		}
		return res;
	}
}
