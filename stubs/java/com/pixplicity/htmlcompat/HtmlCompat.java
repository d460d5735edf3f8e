package com.pixplicity.htmlcompat;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * Stand-in for the HtmlCompat library (com.pixplicity.htmlcompat, not served): hands on to android.text.Html with the
 * same flags and image getter.
 */
public final class HtmlCompat {
	private HtmlCompat() {}

	/** Loads the images of img tags */
	public interface ImageGetter extends Html.ImageGetter {
	}

	public static Spanned fromHtml(Context context, String source, int flags, Html.ImageGetter imageGetter) {
		return Html.fromHtml(source, flags, imageGetter, null);
	}
}
