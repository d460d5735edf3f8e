package app.activity;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

/**
 * The playing track as it is shown: title, artist and album texts with their fallbacks, and the track's place in
 * its list. The static forms format values read from the library.
 */
public class TitleFormatter {
	/** The albums row of files without an album tag */
	public static final long UNKNOWN_ALBUM_ID = 1000;

	public final long albumId;
	/** Zero-based position in the list */
	public final int trackIndex;
	public final int trackCount;
	public final int mediaType;
	public final Track track;
	private final String unknownTitle;
	private final String unknownArtist;
	private final String unknownAlbum;

	public TitleFormatter(Context context, Track track) {
		this.track = track;
		albumId = track.albumId;
		trackIndex = track.position;
		trackCount = track.count;
		mediaType = track.mediaType;
		unknownTitle = context.getString(R.string.no_title);
		unknownArtist = context.getString(R.string.unknown_artist);
		unknownAlbum = context.getString(R.string.unknown_album);
	}

	/** The title, or the file name when fromFilename is set or there is no title */
	public String formatTitle(String title, boolean fromFilename) {
		return format(title, track.readableFilename, track.path, unknownTitle, fromFilename);
	}

	public String formatArtist(boolean useAlbumArtist, String artist) {
		return formatAlbumArtist(track.artistId, artist, track.albumArtistId, track.albumArtist, useAlbumArtist, unknownArtist);
	}

	public String formatAlbum(String album, boolean hideUnknown) {
		return formatAlbum(albumId, album, unknownAlbum, hideUnknown);
	}

	/**
	 * The title; with titleFilename set, or without a title, the file name (displayName, else the path's last part)
	 * without its extension; unknown when there is neither.
	 */
	public static String format(String title, String displayName, String path, String unknown, boolean titleFilename) {
		if(!titleFilename && !Utils.isEmpty(title)) {
			return title;
		}
		String name = !Utils.isEmpty(displayName)? displayName : path != null? FileNameUtils.getName(path) : null;
		if(Utils.isEmpty(name)) {
			return !Utils.isEmpty(title)? title : unknown;
		}
		int dot = name.lastIndexOf('.');
		return dot > 0? name.substring(0, dot) : name;
	}

	/** The album artist when useAlbumArtist is set and there is one, else the artist, else dflt */
	public static String formatAlbumArtist(long artistId, String artist, long albumArtistId, String albumArtist, boolean useAlbumArtist, String dflt) {
		if(useAlbumArtist && !Utils.isEmpty(albumArtist)) {
			return albumArtist;
		}
		return !Utils.isEmpty(artist)? artist : dflt;
	}

	/** The album; for the unknown album (or none) unknown, or "" when hideUnknown is set */
	public static String formatAlbum(long albumId, String album, String unknown, boolean hideUnknown) {
		if(albumId == UNKNOWN_ALBUM_ID || Utils.isEmpty(album)) {
			return hideUnknown? "" : unknown;
		}
		return album;
	}

	/** Values a scanned waveform has, and a made-up one is drawn with */
	public static final int WAVEFORM_SAMPLES = 100;

	/** The track's scanned waveform (0..1 values), null if it has none */
	public float[] getWaveform() {
		return track.wave;
	}

	/** The number of waveform values the track has or gets; 0 for a stream, which has none */
	public int getWaveformCount() {
		return MediaTypes.isStream(mediaType)? 0 : track.wave != null? track.wave.length : WAVEFORM_SAMPLES;
	}

	/** The track's waveform is known */
	public boolean isReady() {
		return track.wave != null;
	}

	public boolean isSeekable() {
		return !MediaTypes.isStream(mediaType);
	}

	/** The player has loaded the track, so its length is known */
	public boolean isLoaded() {
		return track.playerDuration > 0;
	}

	/** A stream has no position to show: its seek bar rests in the middle */
	public boolean isCenterWhenIdle() {
		return MediaTypes.isStream(mediaType);
	}

	// The audio pipeline (DSP info): the player sets the audio properties it reads from the track

	/** The format whose icon stands for the track when getFormat is -1 */
	public int formatFallback = MediaTypes.AUDIO;
	/** Hz, 0 unknown */
	public int sampleRate;
	/** 0 unknown */
	public int bitDepth;
	/** The codec as the tag reader names it, null unknown */
	public String codec;

	/** The track's format (media type), -1 unknown */
	public int getFormat() {
		return mediaType;
	}

	public String getTitle() {
		return formatTitle(track.title, false);
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	/** -1 when unknown */
	public int getDurationMs() {
		return track.playerDuration > 0? track.playerDuration : track.getDuration() > 0? track.getDuration() : -1;
	}

	/** The format's name and the bit rate */
	public Object getDetails() {
		String name = mediaType >= 0 && mediaType < MediaTypes.TYPE_NAMES.length? MediaTypes.TYPE_NAMES[mediaType] : "";
		return track.bitrate > 0? (name + " " + track.bitrate + " kbps").trim() : name;
	}

	/** The player fades no track in or out */
	public boolean hasFade() {
		return false;
	}

	/** The codec, else the format's name; null when neither is known */
	public String getCodec() {
		if(codec != null) {
			return codec;
		}
		String name = mediaType >= 0 && mediaType < MediaTypes.TYPE_NAMES.length? MediaTypes.TYPE_NAMES[mediaType] : "";
		return name.isEmpty()? null : name;
	}

	/** The id of the plugin that decodes the track; null, as the platform's player decodes it */
	public String getPluginId() {
		return null;
	}
}
