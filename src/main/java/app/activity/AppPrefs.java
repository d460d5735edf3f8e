package app.activity;

/**
 * The app's display settings: the library's AppSettings.Settings, under the name the notification reads them by.
 */
public final class AppPrefs {
	public static final AppSettings.Settings settings = new AppSettings.Settings();

	private AppPrefs() {}
}
