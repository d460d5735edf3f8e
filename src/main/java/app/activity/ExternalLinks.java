package app.activity;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Links into the app's own screens.
 */
public final class ExternalLinks {
	private ExternalLinks() {}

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
