package app.activity;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Styled text built from plain and HTML parts.
 */
public class TextBuilder extends SpannableStringBuilder {
	/** Appends html as styled text. */
	public TextBuilder appendHtml(String html, Context context) {
		append(HtmlUtils.format(html, 63));
		return this;
	}
}
