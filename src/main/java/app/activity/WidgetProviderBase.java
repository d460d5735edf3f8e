package app.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.WidgetUpdater;

/**
 * A home-screen widget provider: builds the RemoteViews of each of its widgets from the player's state and pushes
 * them to AppWidgetManager, on APPWIDGET_UPDATE and whenever the player announces a change.
 */
public abstract class WidgetProviderBase extends WidgetUpdater {
	private static final String TAG = "WidgetProviderBase";

	public static final String ACTION_STATUS_CHANGED = "com.lanvobex.audioplayer.STATUS_CHANGED";
	public static final String ACTION_AA_CHANGED = "com.lanvobex.audioplayer.AA_CHANGED";
	public static final String ACTION_PLAYING_MODE_CHANGED = "com.lanvobex.audioplayer.PLAYING_MODE_CHANGED";

	/**
	 * The tag, or def when the tag is empty.
	 */
	public static String tagOrDefault(String tag, String def, boolean album) {
		return TextUtils.isEmpty(tag) ? def : tag;
	}

	protected static void hideView(Context context, RemoteViews views, int viewId) {
		views.setViewVisibility(viewId, View.GONE);
	}

	protected static void showView(Context context, RemoteViews views, int viewId) {
		views.setViewVisibility(viewId, View.VISIBLE);
	}

	public abstract RemoteViews createViews(Context context, PlaybackInfo info, SharedPreferences prefs, int appWidgetId);

	public abstract WidgetPrefs getPrefs(Context context);

	/**
	 * Builds and pushes the views of each given widget, or of all this provider's widgets when ids is null.
	 * Returns info, or null when an update failed.
	 */
	public PlaybackInfo getPlaybackInfo(Context context, SharedPreferences prefs, int[] appWidgetIds, boolean debuggable, PlaybackInfo info) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		try {
			if (appWidgetIds == null) {
				appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
			}
			for (int appWidgetId : appWidgetIds) {
				manager.updateAppWidget(appWidgetId, createViews(context, info, prefs, appWidgetId));
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
		return info;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// every placed widget of this provider, not only the updated ones (Android updates just a newly placed one), so
		// that all of them are the active ids that later status updates go to
		getPlaybackInfo(context, getPrefs(context).prefs, null, false, getInstance(context).getPlaybackInfo(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_STATUS_CHANGED.equals(action) || ACTION_AA_CHANGED.equals(action) || ACTION_PLAYING_MODE_CHANGED.equals(action)) {
			getPlaybackInfo(context, getPrefs(context).prefs, null, false, getInstance(context).getPlaybackInfo(context));
		} else {
			super.onReceive(context, intent);
		}
	}
}
