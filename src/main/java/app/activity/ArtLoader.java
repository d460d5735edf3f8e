package app.activity;

import android.graphics.Bitmap;

/**
 * Album art loading: what an art request asks for and what it got.
 */
public final class ArtLoader {
	/** One art request: the track's names and the search to run, then the bitmap found and its cache file. */
	public static final class ArtItemState {
		public String artist;
		public String track;
		public String album;
		public int flags;
		public int mediaType;
		public ArtSearch.SearchBase search;
		public Bitmap bitmap;
		public String cacheKey;
	}
}
