package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvobex.audioplayer.preference.SettingsActivity;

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
}
