package app;

import android.graphics.Bitmap;

/** Hands out a bitmap that its user releases when done with it. */
public interface BitmapSource {
	Bitmap getBitmap();

	void release();
}
