package app.activity;

import com.lanvobex.audioplayer.R;

/**
 * Handles on the app's generated resource classes.
 */
public final class AppResources {
	private AppResources() {}

	public static final class ResourceIds {
		public static R.styleable styleables;
		public static R.id ids;

		private ResourceIds() {}
	}
}
