package app.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widgets' settings: one preferences file for all widgets, each key prefixed with the widget id ("42flags").
 */
public class WidgetPrefs {
	private static final String NAME = "widgets";

	public final SharedPreferences prefs;

	WidgetPrefs(Context context) {
		prefs = getPreferences(context);
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
