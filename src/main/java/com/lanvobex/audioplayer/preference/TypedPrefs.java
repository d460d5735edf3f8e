package com.lanvobex.audioplayer.preference;

/**
 * The app's settings as typed static fields, named as their preference keys; PrefsManager loads them from the
 * app's preferences and saves them back.
 */
public final class TypedPrefs {
	private TypedPrefs() {}

	// Library lists and media browser
	/** The library lists shown: 4 folders, 8 albums, 0x200 playlists, 0x1000 genres, 0x4000 artists. */
	public static int library_lists = 0x4 | 0x8 | 0x200 | 0x1000 | 0x4000;
	public static boolean hier_flat_shf;
	public static boolean mb_a_aa_cats = true;
	public static boolean mb_a_aa_tracks = true;
	public static boolean mb_a_grid;
	public static boolean send_mediasession_q;
	public static boolean notify_resume = true;

	// Library scan
	/** The chosen music folders, one a line; none: the storage roots. */
	public static String music_folders;

	// Playback
	public static boolean no_reshuffle;
	/** Start a pending queue: 0 never, 1 at once, 2 after the track, 3 after the list (each also starts it at the later points). */
	public static int queue_start = 1;
	/** At the end of the queue: 0 return to the list when the queue empties, 1 stop the queue at its end. */
	public static int queue_end;
	public static boolean restore_pos;
	/** Minutes a track must last for its position to be restored. */
	public static int restore_pos_min_dur = 10;
	/** Percent of a track that counts it as played. */
	public static int played_dur = 50;

	// Audio
	public static boolean dvc_enabled;
	public static boolean no_dvc_bt_absvol;
	/** The volume screen's gain on the player's output while DVC is off, mB. */
	public static int no_dvc_gain_mb;

	// Notification
	public static boolean status_lib = true;
	public static int notify_prio;
	public static boolean notify_prefer_nav = true;
	public static boolean notify_colorize;

	// Playlists and album art
	public static boolean m3u_utf8;
	public static boolean pl_import_ratings = true;
	public static boolean aa_mobile_agent;
}
