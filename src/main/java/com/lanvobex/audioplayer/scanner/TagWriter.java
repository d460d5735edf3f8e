/*
 * Reports which type1 codes accept tag writes: all except -1, 17, 21 and 23. Also declares native
 * writers that take an fd or a path.
 */
package com.lanvobex.audioplayer.scanner;

public class TagWriter {

	public static native boolean native_write_tags_fd(int fd, int type1, TagAndMeta tagAndMeta);
	public static native boolean native_write_tags(String path, int type1, TagAndMeta tagAndMeta);

	public static boolean supportsTagWrite(int type1) {
		boolean result = true;
		switch (type1) {
			case -1:
			case 17:
			case 21:
			case 23:
				result = false;
		}
		return result;
	}

}
