package app;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.activity.PlaybackInfo;

/**
 * The widget layer under every widget provider: the per-widget build state, and the player's current state as the
 * widgets and their configure screens show it (getInstance(context).getPlaybackInfo(context)).
 */
public class WidgetUpdater extends AppWidgetProvider {
	/**
	 * What a widget was last built from: the PlaybackInfo version decides whether its art is refreshed in place.
	 */
	public static class WidgetState {
		public int widgetId;
		public int version;
	}

	private static WidgetUpdater instance;

	public static synchronized WidgetUpdater getInstance(Context context) {
		if (instance == null) {
			instance = new WidgetUpdater();
		}
		return instance;
	}

	/**
	 * A fresh PlaybackInfo filled from the player's current state; "no track" while nothing is loaded.
	 */
	public PlaybackInfo getPlaybackInfo(Context context) {
		return new PlaybackInfo();
	}
}
