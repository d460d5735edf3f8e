package app;

import android.graphics.Bitmap;

/**
 * A bitmap handed to a consumer that releases it when done.
 */
public interface BitmapSource {
	Bitmap getBitmap();
	void release();
}
