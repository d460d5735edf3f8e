package app.activity;

/**
 * The visualizer's settings.
 */
public final class Config
{
	public static final class Values
	{
		/** The sort order of the preset list; a change makes PresetNowPlaying load the list again. */
		public static int milk_presets_sort;
	}
}
