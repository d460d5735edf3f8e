/*
 * Holds the tags, audio properties and album art of one scanned file; setters fill it and reset
 * clears it for reuse. Album art is either a byte array or a native file descriptor with a
 * separate size. The fd belongs to this object and is closed through releaseAlbumArt on reset,
 * close, finalize or after getAABitmapAndClean. detachAAFD and copyAndReset instead hand it off.
 * scanRes combines the HAS_ bit flags.
 */
package com.lanvobex.audioplayer.scanner;

import app.BitmapFdUtils;
import app.activity.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvobex.audioplayer.jni.NativeUtils;

public class TagAndMeta implements AutoCloseable, Cloneable {
	/**
	 * Bit flags ORed into scanRes; for example, tags and properties read gives 3, shown in hex by
	 * toString.
	 */
	public static final int NOT_SCANNED = 0;
	public static final int HAS_TAG = 1;
	public static final int HAS_PROPERTIES = 1 << 1;
	public static final int HAS_AA = 1 << 2;

	public int scanRes;
	public String title;
	public String artist;
	public String albumArtist;
	public String album;
	public String genre;
	public String comment;
	public String lyrics;
	public String composer;
	public String cueSheet;
	public int year;
	/** disc * 1000 + track number */
	public int track;
	public int durationMS;
	public int bitrate;
	public int sampleRate;
	public int bitsPerSample;
	public int channels;

	public byte[] albumArt;
	/**
	 * Byte count reported for fd-based art, since an fd carries no length; getAAOpts returns it
	 * for that case.
	 */
	private int albumArtSize;
	/**
	 * -1 means no descriptor; any value of 0 or above is owned here and closed by releaseAlbumArt.
	 */
	protected int albumArtFd = -1;
	public boolean hasVideo;

	public String provider;

	public float wave[];

	public String codec;

	public TagAndMeta() {
	}

	public int getTrack() {
		// Example: track 2005 gives track 5 here and disc 2 from getDisc.
		return track % 1000;
	}

	public int getDisc() {
		return track / 1000;
	}

	/**
	 * @return four-digit year, or 10000 if there is no year
	 */
	public int getNormalizedYear() {
		// Examples: 1985 is kept as is, 85 gives 1985, 21 gives 1921, 20 gives 2020, and 0 or a
		// negative value gives 10000.
		if (year > 99) {
			return year;
		}
		if (year > 20) {
			return year + 1900;
		}
		if (year > 0) {
			return year + 2000;
		}
		return 10000; // no year
	}

	public void setTags(String title, String artist, String albumArtist, String album, String genre, String comment, String composer, String lyrics,
			String cueSheet, int trackAndDisc, int year) {
		this.title = title;
		this.artist = artist;
		this.albumArtist = albumArtist;
		this.album = album;
		this.genre = genre;
		this.comment = comment;
		this.composer = composer;
		this.lyrics = lyrics;
		this.cueSheet = cueSheet;
		track = trackAndDisc;
		this.year = year;
	}

	public void setAudioProperties(int durationMS, int bitrate, int sampleRate, int channels, int bitsPerSample, boolean hasVideo) {
		this.durationMS = durationMS;
		this.bitrate = bitrate;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
		this.hasVideo = hasVideo;
	}

	/**
	 * The object takes ownership of the fd given here, which releaseAlbumArt later closes.
	 */
	public void setAlbumArt(int albumArtFd, byte[] albumArt, int albumArtSize) {
		this.albumArtFd = albumArtFd;
		this.albumArt = albumArt;
		this.albumArtSize = albumArtSize;
	}

	public void reset() {
		scanRes = NOT_SCANNED;

		title = null;
		artist = null;
		albumArtist = null;
		album = null;
		genre = null;
		comment = null;
		lyrics = null;
		composer = null;
		cueSheet = null;
		// Chained assignment zeroes all numeric fields at once.
		year = track = durationMS = bitrate = sampleRate = bitsPerSample = channels = 0;

		// Closes any owned fd as well as dropping the byte array.
		releaseAlbumArt();

		codec = null;
		hasVideo = false;

		provider = null;

		wave = null;
	}

	private void releaseAlbumArt() {
		if (albumArtFd >= 0) {
			NativeUtils.native_close_fd(albumArtFd);
			// Resetting to -1 keeps a later reset, close or finalize from closing the same
			// descriptor again.
			albumArtFd = -1;
		}
		albumArtSize = 0;
		albumArt = null;
	}

	public boolean hasAA() {
		// Either source counts; hasAA does not check albumArtSize.
		return albumArtFd >= 0 || (albumArt != null && albumArt.length > 0);
	}

	public BitmapFactory.Options getAAOpts(int[] sizeOut) {
		BitmapFactory.Options res = null;
		// The byte array takes precedence here, while getAABitmapAndClean tries the fd first. With
		// neither source, the result is null and sizeOut is left untouched.
		if (albumArt != null && albumArt.length > 0) {
			res = BitmapUtils.decodeBounds(albumArt);
			if (sizeOut != null && sizeOut.length > 0) {
				sizeOut[0] = albumArt.length;
			}

		} else if (albumArtFd >= 0) {
			res = BitmapFdUtils.getOptionsFd(albumArtFd);
			if (sizeOut != null && sizeOut.length > 0) {
				sizeOut[0] = albumArtSize;
			}
		}
		return res;
	}

	public int getAASize() {
		return albumArtSize;
	}

	public int detachAAFD() {
		int fd = albumArtFd;
		// The caller now owns the returned fd and must close it; the byte array and size are left
		// as they were.
		albumArtFd = -1;
		return fd;
	}

	public int debugGetAAFD() {
		return albumArtFd;
	}

	public Bitmap getAABitmapAndClean(BitmapUtils.ResizeOptions resizeOpts) {
		Bitmap res = null;
		try {
			// The fd is decoded in preference to the byte array.
			if (albumArtFd >= 0) {
				res = BitmapFdUtils.decodeFd(albumArtFd, resizeOpts);
			} else if (albumArt != null) {
				res = BitmapUtils.decodeBytes(albumArt, resizeOpts);
			}
		} finally {
			// Both sources are released even if decoding throws, so art can be decoded only once.
			releaseAlbumArt();
		}
		return res;
	}

	/** Careful when overriding, clean your file descriptors. */
	@Override
	public void close() {
		releaseAlbumArt();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public TagAndMeta copyAndReset() {
		TagAndMeta res;
		try {
			// clone is shallow: the copy shares the albumArt and wave arrays and holds the same fd
			// number.
			res = (TagAndMeta)clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e); // never happens
		}
		// the copy now owns the album art fd, so don't close it on reset
		albumArtFd = -1;

		// reset clears only this object for the next file; the copy keeps its own references and
		// the fd.
		reset();
		return res;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append(" scanRes=0x").append(Integer.toHexString(scanRes));
		builder.append(" title=").append(title);
		builder.append(" artist=").append(artist);
		builder.append(" albumArtist=").append(albumArtist);
		builder.append(" genre=").append(genre);
		builder.append(" durationMS=").append(durationMS);
		builder.append(" bitrate=").append(bitrate);
		builder.append(" sampleRate=").append(sampleRate);
		builder.append(" bitsPerSample=").append(bitsPerSample);
		builder.append(" channels=").append(channels);
		builder.append(" year=").append(year);
		builder.append(" track=").append(track);
		builder.append(" genre=").append(genre);
		builder.append(" composer=").append(composer);
		builder.append(" comment=").append(comment);
		builder.append(" lyrics=").append(lyrics);
		builder.append(" cueSheet=").append(cueSheet);
		builder.append(" albumArt=").append(albumArt);
		builder.append(" albumArtFD=").append(albumArtFd);
		builder.append(" albumArtSize=").append(albumArtSize);
		builder.append(" hasVideo=").append(hasVideo);
		return builder.toString();
	}
}
