package app.activity;

import android.database.CharArrayBuffer;

/** Text kept in reusable CharArrayBuffers (data and sizeCopied) */
public final class CharBufferUtils {
	private CharBufferUtils() {}

	/** Copies the string into the buffer, growing its array when needed */
	public static void fill(String s, CharArrayBuffer b) {
		final int len = s.length();
		ensure(b, len);
		s.getChars(0, len, b.data, 0);
		b.sizeCopied = len;
	}

	public static CharArrayBuffer fromString(String s) {
		final CharArrayBuffer b = new CharArrayBuffer(s.length());
		fill(s, b);
		return b;
	}

	/** The builder's text in reuse (or a new buffer) */
	public static CharArrayBuffer fromBuilder(StringBuilder sb, CharArrayBuffer reuse) {
		final CharArrayBuffer b = reuse != null ? reuse : new CharArrayBuffer(sb.length());
		final int len = sb.length();
		ensure(b, len);
		sb.getChars(0, len, b.data, 0);
		b.sizeCopied = len;
		return b;
	}

	public static boolean isEmpty(CharArrayBuffer b) {
		return b == null || b.sizeCopied <= 0;
	}

	/** The text, or null for no buffer */
	public static String toText(CharArrayBuffer b) {
		return b != null ? new String(b.data, 0, b.sizeCopied) : null;
	}

	public static void setLength(CharArrayBuffer b, int len) {
		ensure(b, len);
		b.sizeCopied = len;
	}

	public static void append(CharArrayBuffer b, String s) {
		final int at = b.sizeCopied;
		ensure(b, at + s.length());
		s.getChars(0, s.length(), b.data, at);
		b.sizeCopied = at + s.length();
	}

	/** Appends a path separator unless the text already ends with one */
	public static void appendSeparator(CharArrayBuffer b) {
		if(b.sizeCopied == 0 || b.data[b.sizeCopied - 1] != '/') append(b, "/");
	}

	private static void ensure(CharArrayBuffer b, int len) {
		if(b.data == null || b.data.length < len) {
			final char[] data = new char[Math.max(len, b.data != null ? b.data.length * 2 : 16)];
			if(b.data != null) System.arraycopy(b.data, 0, data, 0, b.sizeCopied);
			b.data = data;
		}
	}
}
