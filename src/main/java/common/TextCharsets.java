package common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Charsets of text read from media files. */
public final class TextCharsets {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private TextCharsets() {
	}

	/**
	 * The charset of text files that state none and aren't UTF-8 (m3u playlists): the legacy Windows code page of the
	 * device's language.
	 */
	public static Charset detectCharset() {
		switch(Locale.getDefault().getLanguage()) {
			case "ru": case "uk": case "be": case "bg": case "sr": case "mk":
				return Charset.forName("windows-1251");
			case "pl": case "cs": case "sk": case "hu": case "sl": case "hr": case "ro":
				return Charset.forName("windows-1250");
			case "el":
				return Charset.forName("windows-1253");
			case "tr":
				return Charset.forName("windows-1254");
			case "ja":
				return Charset.forName("Shift_JIS");
			case "zh":
				return Charset.forName("GBK");
			case "ko":
				return Charset.forName("EUC-KR");
			default:
				return Charset.forName("windows-1252");
		}
	}

	/** The charset tags without their own encoding are decoded with. */
	public static Charset tagCharset() {
		return StandardCharsets.UTF_8;
	}
}
