package app.activity;

import android.text.SpannableStringBuilder;

/**
 * The text of a tag split into links (ExtraSpans) and the plain text between them.
 */
public class LinkTextBuilder extends SpannableStringBuilder {
}
