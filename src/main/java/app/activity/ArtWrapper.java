/*
 * Holds an album art bitmap or null; isEmpty is true for EMPTY and for any other wrapper made with
 * null.
 */
package app.activity;

import android.graphics.Bitmap;

/**
 * A track's album art, possibly none.
 */
public final class ArtWrapper {
	public static final ArtWrapper EMPTY = new ArtWrapper(null);

	private final Bitmap bitmap;

	public ArtWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isEmpty() {
		return bitmap == null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
