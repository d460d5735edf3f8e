package app.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.lanvobex.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Splits a tag that holds several names ("Rock; Pop") into one link per name. sectionText holds the characters that
 * separate the names; sectionPattern is the expression of a separator, with "%s" where the separator characters go
 * (as a character class), and also matches the tag's end so the last name is found; it forms the data group. A
 * linkPattern (no groups of its own) is the expression of the name before a separator: it then forms group 1 and the
 * separator group 2 (hasGroup).
 */
public final class PatternLinker {
	/** Null when the expression can't be built */
	public final Matcher matcher;
	public final boolean hasGroup;

	public PatternLinker(String sectionText, String sectionPattern, String linkPattern) {
		hasGroup = linkPattern != null;
		Matcher m = null;
		try {
			final StringBuilder chars = new StringBuilder("[");
			for(int i = 0; i < sectionText.length(); i++) {
				final char c = sectionText.charAt(i);
				if(!Character.isLetterOrDigit(c)) chars.append('\\');
				chars.append(c);
			}
			final String section = "(" + String.format(sectionPattern, chars.append(']')) + ")";
			m = Pattern.compile(hasGroup ? "(" + linkPattern + ")" + section : section).matcher("");
		} catch(PatternSyntaxException | java.util.IllegalFormatException e) {
			Log.e("PatternLinker", "sectionText=" + sectionText + " sectionPattern=" + sectionPattern, e);
		}
		matcher = m;
	}

	/** Appends name as a link to the library list at uri filtered by the name (an ExtraSpan) */
	public static void appendLink(SpannableStringBuilder ssb, CharSequence name, Uri uri) {
		final Bundle b = new Bundle();
		b.putString("name", name.toString());
		b.putParcelable("uri", uri);
		Utils.appendSpan(ssb, name, new ExtraSpan(b));
	}
}
