package app;

import app.activity.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.OsConstants;

import com.lanvobex.audioplayer.jni.NativeUtils;

import java.io.FileDescriptor;

/** Decodes images held by a raw file descriptor, read from its start; the fd stays open. */
public final class BitmapFdUtils {
	private BitmapFdUtils() {
	}

	/** The image's bounds (outWidth 0 when it can't be read). */
	public static BitmapFactory.Options getOptionsFd(int fd) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		FileDescriptor fileDescriptor = new FileDescriptor();
		NativeUtils.native_fd_lseek(fd, 0, OsConstants.SEEK_SET);
		NativeUtils.native_set_fd(fileDescriptor, fd);
		try {
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
		} finally {
			NativeUtils.native_set_fd(fileDescriptor, -1);
		}
		return opts;
	}

	public static Bitmap decodeFd(int fd, BitmapUtils.ResizeOptions resizeOpts) {
		FileDescriptor fileDescriptor = resizeOpts.fileDescriptor;
		NativeUtils.native_fd_lseek(fd, 0, OsConstants.SEEK_SET);
		NativeUtils.native_set_fd(fileDescriptor, fd);
		try {
			return BitmapUtils.decodeBitmap(fileDescriptor, null, resizeOpts);
		} finally {
			NativeUtils.native_set_fd(fileDescriptor, -1);
		}
	}
}
