package com.lanvobex.audioplayer.scanner;

/** The native reader for the formats that only the decoder library knows, and for their audio properties. */
final class FFMpegTagReader {
	private FFMpegTagReader() {
	}

	/** Same bits and result as TagReader's scan; fd -1 opens path. */
	static native int native_scan_file(String path, int fd, int type1, int bits, TagAndMeta dst);
}
