package app.activity;

/**
 * App settings that screens read and write directly.
 */
public final class AppSettings2 {
	/** Sleep timer popup: the last set position of its minutes seekbar */
	public static int sleep_seekbar = 4;
	/** Sleep timer popup: finish the playing track before stopping */
	public static boolean sleep_play_to_end;
	/** Screens keep the display on */
	public static boolean keep_screen_on;
	/** Screens hide the status bar (and draw into the display cutout) */
	public static boolean hide_status_bar;
	/** A stopping screen applies a skin reload asked for meanwhile */
	public static boolean check_for_skin_reload = true;

	private AppSettings2() {}
}
