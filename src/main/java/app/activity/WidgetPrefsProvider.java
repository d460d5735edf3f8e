package app.activity;

import android.content.Context;

/**
 * The widget settings as a provider hands them out (BaseCommonWidgetProvider.getPrefs).
 */
final class WidgetPrefsProvider extends WidgetPrefs {
	WidgetPrefsProvider(Context context, BaseCommonWidgetProvider provider) {
		super(context);
	}
}
