package app.activity;

/**
 * App settings that screens read and write directly.
 */
public final class AppSettings2 {
	/** Sleep timer popup: the last set position of its minutes seekbar */
	public static int sleep_seekbar = 4;
	/** Sleep timer popup: finish the playing track before stopping */
	public static boolean sleep_play_to_end;

	private AppSettings2() {}
}
