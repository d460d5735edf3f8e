/* Stand-in: the Java half of the replacement for the player's native tag reader and writer (stubs/native/nativeplayer.c),
 * which isn't in this repository. The JNI functions call up into it, and it hands the tag formats on to jaudiotagger. */
package nativeplayer;

import android.util.Log;

import com.lanvobex.audioplayer.scanner.TagAndMeta;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

final class TagIO {
	private static final String TAG = "TagIO";

	static {
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
	}

	private TagIO() {
	}

	/**
	 * Fills dst from the file at path, or from fd when it is >= 0 (path then only names the format). bits: 0x10 lyrics,
	 * 0x20 audio properties, 0x100 report art, 0x200/0x300 hand the art over (as bytes; the native side moves them into an
	 * fd). Art larger than maxTag is left out. Returns TagAndMeta's scanRes bits.
	 */
	static int read(String path, int fd, int type1, int bits, int maxTag, TagAndMeta dst) {
		int res = 0;
		try {
			AudioFile af = open(fd >= 0 ? new File("/proc/self/fd/" + fd) : new File(path), path);
			Tag tag = af.getTag();
			if (tag != null && !tag.isEmpty()) {
				dst.setTags(get(tag, FieldKey.TITLE), get(tag, FieldKey.ARTIST), get(tag, FieldKey.ALBUM_ARTIST), get(tag, FieldKey.ALBUM),
						get(tag, FieldKey.GENRE), get(tag, FieldKey.COMMENT), get(tag, FieldKey.COMPOSER),
						(bits & 0x10) != 0 ? get(tag, FieldKey.LYRICS) : null, null,
						number(get(tag, FieldKey.DISC_NO)) * 1000 + number(get(tag, FieldKey.TRACK)), number(get(tag, FieldKey.YEAR)));
				res |= TagAndMeta.HAS_TAG;

				Artwork art = (bits & 0x300) != 0 ? tag.getFirstArtwork() : null;
				byte[] data = art != null ? art.getBinaryData() : null;
				if (data != null && data.length > 0 && data.length <= maxTag) {
					if ((bits & 0x300) != 0x100) {
						dst.setAlbumArt(-1, data, data.length);
					}
					res |= TagAndMeta.HAS_AA;
				}
			}
			if ((bits & 0x20) != 0) {
				AudioHeader h = af.getAudioHeader();
				dst.setAudioProperties((int)Math.round(h.getPreciseTrackLength() * 1000), (int)h.getBitRateAsNumber() * 1000,
						h.getSampleRateAsNumber(), channels(h.getChannels()), h.getBitsPerSample(), false);
				dst.codec = h.getFormat();
				res |= TagAndMeta.HAS_PROPERTIES;
			}
		} catch (Exception e) {
			Log.w(TAG, path + " " + e);
		}
		return res;
	}

	/**
	 * Writes the tags of src into the file at path, or into fd when it is >= 0 (through a copy, as the tag may change the
	 * file's length). Null or empty texts and zero numbers remove their fields.
	 */
	static boolean write(String path, int fd, int type1, TagAndMeta src) {
		File fdFile = fd >= 0 ? new File("/proc/self/fd/" + fd) : null;
		File temp = null;
		try {
			File file = fdFile == null ? new File(path) : (temp = File.createTempFile("tags", null));
			if (temp != null) {
				Files.copy(fdFile.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			AudioFile af = open(file, path);
			Tag tag = af.getTagOrCreateAndSetDefault();
			set(tag, FieldKey.TITLE, src.title);
			set(tag, FieldKey.ARTIST, src.artist);
			set(tag, FieldKey.ALBUM_ARTIST, src.albumArtist);
			set(tag, FieldKey.ALBUM, src.album);
			set(tag, FieldKey.GENRE, src.genre);
			set(tag, FieldKey.COMMENT, src.comment);
			set(tag, FieldKey.COMPOSER, src.composer);
			set(tag, FieldKey.LYRICS, src.lyrics);
			set(tag, FieldKey.TRACK, src.getTrack() > 0 ? String.valueOf(src.getTrack()) : null);
			set(tag, FieldKey.DISC_NO, src.getDisc() > 0 ? String.valueOf(src.getDisc()) : null);
			set(tag, FieldKey.YEAR, src.year > 0 ? String.valueOf(src.year) : null);
			af.commit();
			if (temp != null) {
				try (RandomAccessFile out = new RandomAccessFile(fdFile, "rw"); FileInputStream in = new FileInputStream(temp)) {
					out.setLength(0);
					byte[] buf = new byte[64 * 1024];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, path + " " + e);
			return false;
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
	}

	/** Reads file in the format that path's extension names, or by its content when path has none. */
	private static AudioFile open(File file, String path) throws Exception {
		String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
		int dot = name.lastIndexOf('.');
		return dot > 0 ? AudioFileIO.readAs(file, name.substring(dot + 1).toLowerCase()) : AudioFileIO.readMagic(file);
	}

	private static String get(Tag tag, FieldKey key) {
		try {
			String v = tag.getFirst(key);
			return v == null || v.isEmpty() ? null : v;
		} catch (RuntimeException e) {
			return null; // a field the format doesn't have
		}
	}

	private static void set(Tag tag, FieldKey key, String value) throws Exception {
		if (value == null || value.isEmpty()) {
			try {
				tag.deleteField(key);
			} catch (RuntimeException e) {
				// a field the format doesn't have
			}
		} else {
			tag.setField(key, value);
		}
	}

	/** The leading number of "3", "3/12" or "1999-05-01"; 0 for none. */
	private static int number(String s) {
		int n = 0;
		for (int i = 0; s != null && i < s.length() && i < 9 && Character.isDigit(s.charAt(i)); i++) {
			n = n * 10 + s.charAt(i) - '0';
		}
		return n;
	}

	/** jaudiotagger gives a count ("2") or, for MP3, the channel mode ("Joint Stereo", "Mono"). */
	private static int channels(String s) {
		int n = number(s);
		return n > 0 ? n : s != null && s.toLowerCase().contains("mono") ? 1 : 2;
	}
}
