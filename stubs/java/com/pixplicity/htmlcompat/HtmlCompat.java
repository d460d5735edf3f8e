/* Stand-in for com.pixplicity.htmlcompat.HtmlCompat (HTML text for all Android versions), which isn't served: hands on to
 * android.text.Html, whose flags have the same values. */
package com.pixplicity.htmlcompat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {
	private HtmlCompat() {
	}

	public interface ImageGetter {
		Drawable getDrawable(String source);
	}

	public static Spanned fromHtml(Context context, String source, int flags, ImageGetter imageGetter) {
		return Html.fromHtml(source, flags, imageGetter != null ? imageGetter::getDrawable : null, null);
	}
}
