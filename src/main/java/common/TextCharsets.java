package common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets of text read from media files. */
public final class TextCharsets {
	private TextCharsets() {
	}

	/** The charset tags without their own encoding are decoded with. */
	public static Charset tagCharset() {
		return StandardCharsets.UTF_8;
	}
}
