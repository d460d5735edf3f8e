package app;

import app.activity.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Decodes images held by a raw file descriptor, from its start. The fd stays open and owned by the caller: the decoder
 * reads the file through a descriptor of its own.
 */
public final class BitmapFdUtils {
	private BitmapFdUtils() {
	}

	/** The image's bounds (outWidth 0 when it can't be read). */
	public static BitmapFactory.Options getOptionsFd(int fd) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try (RandomAccessFile file = open(fd)) {
			BitmapFactory.decodeFileDescriptor(file.getFD(), null, opts);
		} catch (IOException e) {
			Log.e("BitmapFdUtils", "fd=" + fd, e);
		}
		return opts;
	}

	public static Bitmap decodeFd(int fd, BitmapUtils.ResizeOptions resizeOpts) {
		try (RandomAccessFile file = open(fd)) {
			return BitmapUtils.decodeBitmap(file.getFD(), null, resizeOpts);
		} catch (IOException e) {
			Log.e("BitmapFdUtils", "fd=" + fd, e);
			return null;
		}
	}

	/** The file of fd, opened anew (reading from its start). */
	private static RandomAccessFile open(int fd) throws IOException {
		return new RandomAccessFile("/proc/self/fd/" + fd, "r");
	}
}
