package com.lanvobex.audioplayer.jni;

import android.database.CharArrayBuffer;

import java.io.FileDescriptor;

/** File descriptor helpers of the native library. */
public final class NativeUtils {
	private NativeUtils() {
	}

	/** st_mode of the fd, 0 when fstat fails. */
	public static native int native_fd_st_mode(int fd);

	/** The new offset, or -1. */
	public static native long native_fd_lseek(int fd, long offset, int whence);

	/** Makes fileDescriptor refer to fd (-1 detaches it). */
	public static native void native_set_fd(FileDescriptor fileDescriptor, int fd);

	public static native int native_close_fd(int fd);

	/** Opens the file named by path for writing, created or emptied; the fd, or -1. */
	public static native int openTempFile(CharArrayBuffer path);

	public static native boolean renameTemp(CharArrayBuffer from, CharArrayBuffer to);
}
