package app.activity;

import android.graphics.Bitmap;

/**
 * The player's state as a widget shows it.
 */
public class PlaybackInfo {
	public boolean hasTrack;
	public String title;
	public String artist;
	public String album;
	public boolean playing;
	/** The image levels of the repeat and shuffle buttons: the player's repeat and shuffle modes. */
	public int repeatLevel;
	public int shuffleLevel;
	public boolean navigationEnabled;
	/** 0-based position of the track in its list, and the list's length. */
	public int position;
	public int trackCount;
	public Bitmap artwork;
	/** Changes whenever the track or its art changes. */
	public int version;
	public int execFlags;
	public boolean forceRefresh;
	public long updateTime;
	/** Set for the configure screen's previews. */
	public boolean preview;
}
