package app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.player.data.IdAndPath;

import java.util.List;

/**
 * Links into the app's own screens.
 */
public final class ExternalLinks {
	private ExternalLinks() {}

	/** A browser link into the app's settings ("settings/&lt;target&gt;") opens the settings screen there; false for others */
	public static boolean handleBrowserIntent(Activity act, Intent intent) {
		final Bundle b = toBundle(intent.getData());
		if(b == null) return false;
		act.startActivity(new Intent(act, SettingsActivity.class).putExtras(b));
		return true;
	}

	/**
	 * The navigation bundle of a settings uri "settings/&lt;target&gt;": "target" is the path after "settings" ("a/b" for
	 * "settings/a/b"). Null for any other uri.
	 */
	public static Bundle toBundle(Uri uri) {
		final List<String> segments = uri.getPathSegments();
		if(uri.getScheme() != null || segments.isEmpty() || !"settings".equals(segments.get(0))) {
			return null;
		}
		final Bundle b = new Bundle();
		b.putString("target", android.text.TextUtils.join("/", segments.subList(1, segments.size())));
		return b;
	}

	/**
	 * Opens one of the app's screens by its class name below the app's package ("dialogs.InfoActivity"), for the item in
	 * extra: an IdAndPath as the extras "id" and "path"; an UriAndIds as the data uri, the extras "ids" and "values" and
	 * its own extras; a Uri as the data uri. flags are the intent's flags; a requestCode other than 0 asks the activity context for a result.
	 */
	public static void launch(Context context, String screen, int flags, int requestCode, Object extra) {
		final Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen).addFlags(flags);
		if(extra instanceof IdAndPath) {
			intent.putExtra("id", ((IdAndPath)extra).id).putExtra("path", ((IdAndPath)extra).path);
		} else if(extra instanceof UriAndIds) {
			final UriAndIds rows = (UriAndIds)extra;
			intent.setData(rows.uri).putExtra("ids", rows.ids).putExtra("values", rows.values);
			if(rows.extras != null) intent.putExtras(rows.extras);
		} else if(extra instanceof Uri) {
			intent.setData((Uri)extra);
		}
		try {
			if(context instanceof Activity) {
				if(requestCode != 0) {
					((Activity)context).startActivityForResult(intent, requestCode);
				} else {
					context.startActivity(intent);
				}
			} else {
				context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch(ActivityNotFoundException e) {
			Log.e("ExternalLinks", "no screen " + screen, e);
		}
	}
}
