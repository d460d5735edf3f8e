package app.activity;

import android.content.Context;
import android.util.Log;

import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;

/**
 * Reads the tags and audio properties of a file that the library has none for.
 */
public final class TrackMetaProcessor {
	/** Tags and audio properties, the TagReader scan bits */
	private static final int SCAN_BITS = 0x20;
	/** The album art as a file descriptor */
	private static final int ART_BITS = 0x200;

	public final TagReader source;

	public TrackMetaProcessor(Context context, MediaPaths.SafResolver safCtx) {
		source = new TagReader(context, safCtx);
	}

	/** The file's tags, or null when it can't be read */
	public TagAndMeta readMeta(int mediaType, String path) {
		return read(mediaType, path, SCAN_BITS);
	}

	/** The file's album art (TagAndMeta.hasAA), or null */
	public TagAndMeta readArt(int mediaType, String path) {
		return read(mediaType, path, ART_BITS);
	}

	private TagAndMeta read(int mediaType, String path, int bits) {
		try {
			if(source.scan(path, null, mediaType, bits) == 0) {
				return null;
			}
			return source.tagAndMeta.copyAndReset();
		} catch(Throwable e) {
			Log.e("TrackMetaProcessor", "path=" + path, e);
			return null;
		}
	}
}
