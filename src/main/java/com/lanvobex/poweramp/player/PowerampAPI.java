package com.lanvobex.poweramp.player;

/**
 * The player's API for other apps.
 */
public final class PowerampAPI {
	private PowerampAPI() {}

	public static final class Settings {
		private Settings() {}

		/**
		 * The preferences that other apps may set through the library provider's "set_preference" call: one
		 * field per key, of the key's type. The fields hold no values.
		 */
		public static final class Preferences {
			private Preferences() {}

			public static boolean title_filename;
			public static boolean use_albumartist;
			public static boolean hide_unknown_album;
			public static boolean queue_no_shuffle;
			public static int library_lists;
			public static boolean hier_flat_shf;
			public static boolean no_reshuffle;
			public static int queue_start;
			public static int queue_end;
			public static boolean restore_pos;
			public static int restore_pos_min_dur;
			public static int played_dur;
			public static boolean dvc_enabled;
			public static boolean no_dvc_bt_absvol;
			public static boolean status_lib;
			public static int notify_prio;
			public static boolean notify_prefer_nav;
			public static boolean notify_colorize;
			public static boolean notify_resume;
			public static boolean m3u_utf8;
			public static boolean pl_import_ratings;
			public static boolean aa_mobile_agent;
		}
	}
}
