package app.activity;

import android.content.Context;
import android.net.Uri;

import com.lanvobex.audioplayer.R;

import java.util.Locale;

/**
 * Media types of the library's files (folder_files.file_type), as the directory walk reports them: an index into
 * TYPE_NAMES. 10 is MP4 audio, 17 the formats only FFMpegTagReader reads, 21 a cue sheet, 23 a stream (an url),
 * -1 an unknown type.
 */
public final class MediaTypes {
	public static final int STREAM = 23;
	/** The formats only FFMpegTagReader reads, whose waveform isn't scanned */
	public static final int AUDIO = 17;

	public static final String[] TYPE_NAMES = {
			"", "MP3", "FLAC", "OGG", "OPUS", "WAV", "AIFF", "WMA", "APE", "WV", "MP4", "DSD",
			"", "", "", "", "", "AUDIO", "", "", "", "CUE", "", "STREAM"
	};

	/** File name extensions of each type */
	private static final String[][] EXTENSIONS = {
			{}, { "mp3" }, { "flac" }, { "ogg", "oga" }, { "opus" }, { "wav" }, { "aif", "aiff" }, { "wma" }, { "ape" }, { "wv" },
			{ "m4a", "m4b", "mp4" }, { "dsf", "dff" }, {}, {}, {}, {}, {},
			{ "aac", "mka", "webm", "ac3", "dts", "tta", "mpc" }, {}, {}, {}, { "cue" }, {}, {}
	};

	/** Mime types (lower case) of each type */
	private static final String[][] MIME_TYPES = {
			{}, { "audio/mpeg", "audio/mp3" }, { "audio/flac", "audio/x-flac" }, { "audio/ogg", "application/ogg", "audio/vorbis" },
			{ "audio/opus" }, { "audio/wav", "audio/x-wav" }, { "audio/aiff", "audio/x-aiff" }, { "audio/x-ms-wma" },
			{ "audio/ape", "audio/x-ape" }, { "audio/x-wavpack" }, { "audio/mp4", "audio/x-m4a", "audio/m4a" }, { "audio/x-dsf", "audio/x-dff" },
			{}, {}, {}, {}, {}, { "audio/aac", "audio/aacp", "audio/x-matroska", "audio/webm", "audio/ac3", "audio/x-musepack" },
			{}, {}, {}, { "application/x-cue" }, {}, { "audio/x-mpegurl", "application/vnd.apple.mpegurl" }
	};

	private MediaTypes() {}

	public static boolean isAudio(int mediaType) {
		return mediaType == AUDIO;
	}

	/** The icon of a format (0: none): lossless formats (FLAC, WAV, AIFF, APE, WV, DSD) and the others */
	public static int iconFor(int mediaType) {
		switch(mediaType) {
			case -1:
				return 0;
			case 2: case 5: case 6: case 8: case 9: case 11:
				return R.drawable.ic_format_lossless;
			default:
				return R.drawable.ic_format_lossy;
		}
	}

	/** Format icons take the text's tint */
	public static boolean isTinted(int mediaType) {
		return true;
	}

	public static boolean isStream(int mediaType) {
		return mediaType == STREAM;
	}

	/** An url that is played as a stream (http, https, rtsp) */
	public static boolean isMediaPath(String path) {
		String scheme = path != null? Uri.parse(path).getScheme() : null;
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("rtsp"));
	}

	/** The type of a path or url: a stream for a media url, else by the extension, -1 if unknown */
	public static int detectType(Context context, String url) {
		return isMediaPath(url)? STREAM : typeFromPath(url);
	}

	public static int typeFromMime(String mimeType) {
		if(mimeType == null) {
			return -1;
		}
		String mime = mimeType.toLowerCase(Locale.ROOT);
		for(int i = 0; i < MIME_TYPES.length; i++) {
			for(String m : MIME_TYPES[i]) {
				if(m.equals(mime)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** By the extension of the file name, -1 if it has none or it isn't a media file */
	public static int typeFromPath(String path) {
		String ext = FileNameUtils.getExtension(path).toLowerCase(Locale.ROOT);
		if(ext.length() > 0) {
			for(int i = 0; i < EXTENSIONS.length; i++) {
				for(String e : EXTENSIONS[i]) {
					if(e.equals(ext)) {
						return i;
					}
				}
			}
		}
		return -1;
	}
}
