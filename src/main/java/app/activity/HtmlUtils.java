package app.activity;

import android.text.Html;

/**
 * HTML text for views.
 */
public final class HtmlUtils {
	private HtmlUtils() {}

	/** html as styled text; flags as for {@link Html#fromHtml(String, int)}. */
	public static CharSequence format(String html, int flags) {
		return Html.fromHtml(html, flags);
	}
}
