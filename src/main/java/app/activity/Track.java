package app.activity;

import android.net.Uri;
import android.os.Bundle;

import com.lanvobex.utils.Utils;

/**
 * One now playing entry as NowPlayingController builds it: the file's row, its place in the list and the list's
 * labels. The player sets resumePos and playerDuration while it plays it.
 */
public final class Track {
	public final long fileId;
	/** The id in the files list's last column (its entry), 0 when the list has none */
	public final long entryId;
	public final long folderId;
	public final long artistId;
	public final long albumArtistId;
	public final long albumId;
	public final int npSerial;
	public final int count;
	public final int position;
	public final String path;
	/** The file name to show: a raw file's display name, else the library's readable file name */
	public final String readableFilename;
	public final int listType;
	public final String listTitle;
	public final int listColor;
	public final int shuffle;
	public final String title;
	public final String album;
	public final String artist;
	public final String albumArtist;
	private final int durationMs;
	public final int bitrate;
	public final int meta;
	public final int trackNumber;
	/** The row's tag_status */
	public final int fileFlags;
	/** The next-track text */
	public final String nextInfo;
	public final String prevCatLabel;
	public final String nextCatLabel;
	public final boolean catNav;
	public final float[] wave;
	public final int mediaType;
	public final boolean favorite;
	/** The library's rating, kept current by the player when the track is rated */
	public int rating;
	private final long lastPlayedAt;
	public final String readablePath;
	public final Uri filesUri;
	public final Uri listUri;
	public final String globalDynId;
	public final int trackSerial;
	public final ListEntity entity;
	public final FilesEntity actualEntity;
	public final long nextEntityId;
	public final Uri origUri;
	public final Object memorizedList;
	public final Object sortKey;
	/** headers, cookies and method of a dynamic url */
	public final Bundle extras;

	/** The duration known before playing */
	public int lastDuration;
	/** The position to resume at or reached, ms */
	public int resumePos = -1;
	/** The duration the player reported, ms */
	public int playerDuration;

	public Track(long fileId, long entryId, long folderId, long artistId, long albumArtistId, long albumId, int npSerial, int count, int position,
			String path, String readableFilename, int listType, String listTitle, int listColor, int shuffle,
			String title, String album, String artist, String albumArtist, int durationMs, int bitrate, int meta, int trackNumber, int fileFlags,
			String nextInfo, String prevCatLabel, String nextCatLabel, boolean catNav, float[] wave, int mediaType,
			boolean favorite, int rating, long lastPlayedAt, String readablePath, String readableFile,
			Uri filesUri, Uri listUri, String globalDynId, int trackSerial, ListEntity entity, FilesEntity actualEntity,
			long nextEntityId, Uri origUri, Object memorizedList, Object sortKey, Bundle extras) {
		this.fileId = fileId;
		this.entryId = entryId;
		this.folderId = folderId;
		this.artistId = artistId;
		this.albumArtistId = albumArtistId;
		this.albumId = albumId;
		this.npSerial = npSerial;
		this.count = count;
		this.position = position;
		this.path = path;
		this.readableFilename = readableFilename != null? readableFilename : readableFile;
		this.listType = listType;
		this.listTitle = listTitle;
		this.listColor = listColor;
		this.shuffle = shuffle;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.albumArtist = albumArtist;
		this.durationMs = durationMs;
		this.bitrate = bitrate;
		this.meta = meta;
		this.trackNumber = trackNumber;
		this.fileFlags = fileFlags;
		this.nextInfo = nextInfo;
		this.prevCatLabel = prevCatLabel;
		this.nextCatLabel = nextCatLabel;
		this.catNav = catNav;
		this.wave = wave;
		this.mediaType = mediaType;
		this.favorite = favorite;
		this.rating = rating;
		this.lastPlayedAt = lastPlayedAt;
		this.readablePath = readablePath;
		this.filesUri = filesUri;
		this.listUri = listUri;
		this.globalDynId = globalDynId;
		this.trackSerial = trackSerial;
		this.entity = entity;
		this.actualEntity = actualEntity;
		this.nextEntityId = nextEntityId;
		this.origUri = origUri;
		this.memorizedList = memorizedList;
		this.sortKey = sortKey;
		this.extras = extras;
		lastDuration = durationMs;
	}

	/** Key, value pairs as a Bundle, null for none */
	public static Bundle buildExtras(GrowableArray<String> pairs) {
		if(pairs == null || pairs.size < 2) {
			return null;
		}
		Bundle b = new Bundle();
		for(int i = 0; i + 1 < pairs.size; i += 2) {
			b.putString(pairs.items[i], pairs.items[i + 1]);
		}
		return b;
	}

	public long getId() {
		return entryId;
	}

	public boolean isRaw() {
		return entity != null && entity.isRaw();
	}

	public boolean isLocal() {
		return !MediaTypes.isStream(mediaType);
	}

	/** A local library file whose duration the player reported: that duration may be stored as the file's */
	public boolean isRecordable() {
		return entity != null && !entity.isRaw() && isLocal() && playerDuration > 0;
	}

	public int getDuration() {
		return durationMs;
	}

	public int getTagStatus() {
		return fileFlags;
	}

	public int getPlayerDuration() {
		return playerDuration;
	}

	public long getLastPlayedAt() {
		return lastPlayedAt;
	}

	/** The track's list uri with its id appended */
	public Uri.Builder getUriBuilder() {
		Uri.Builder b = ColumnNames.buildUponWithoutQuery(filesUri);
		FilesEntity.appendId(b, getId());
		return b;
	}

	/** The title (the file name with titleFilename or without a title) put into fmt as %1$s */
	public String formatTitle(String fmt, boolean titleFilename) {
		return String.format(fmt, TitleFormatter.format(title, readableFilename, path, "", titleFilename));
	}

	/** The two lines, each with the artist as %1$s and the album as %2$s, joined by " - " (an empty one left out) */
	public String formatSubtitle(String line1Fmt, String line2Fmt) {
		String a = artist != null? artist : "";
		String b = album != null? album : "";
		String line1 = String.format(line1Fmt, a, b);
		String line2 = String.format(line2Fmt, a, b);
		return line1.isEmpty()? line2 : line2.isEmpty()? line1 : line1 + " - " + line2;
	}

	/** Equal in every value; trackSerial, which each build takes anew, is left out */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof Track)) return false;
		Track t = (Track)o;
		return fileId == t.fileId && entryId == t.entryId && folderId == t.folderId && albumId == t.albumId && artistId == t.artistId
				&& npSerial == t.npSerial && count == t.count && position == t.position && listType == t.listType && shuffle == t.shuffle
				&& durationMs == t.durationMs && mediaType == t.mediaType && favorite == t.favorite && rating == t.rating
				&& catNav == t.catNav && Utils.equalsNullable(path, t.path) && Utils.equalsNullable(title, t.title)
				&& Utils.equalsNullable(artist, t.artist) && Utils.equalsNullable(album, t.album)
				&& Utils.equalsNullable(nextInfo, t.nextInfo) && Utils.equalsNullable(listUri, t.listUri)
				&& Utils.equalsNullable(filesUri, t.filesUri) && entity == t.entity;
	}

	@Override
	public int hashCode() {
		return (int)(fileId ^ (entryId << 8)) + position * 31 + npSerial;
	}

	@Override
	public String toString() {
		return "Track fileId=" + fileId + " entryId=" + entryId + " pos=" + position + "/" + count + " path=" + path + " title=" + title;
	}
}
