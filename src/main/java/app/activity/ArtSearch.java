package app.activity;

import java.util.regex.Matcher;

/**
 * The searches an art request can run.
 */
public final class ArtSearch {
	public static class SearchBase {
	}

	/** A web search by the track's names. */
	public static class SearchRequest extends SearchBase {
		/** Search by the track title rather than the album. */
		public static final int FLAG_BY_TRACK = 1;

		/**
		 * The query text in reuse: the artist, then the album (the track with FLAG_BY_TRACK or without an album), each
		 * with what the cleaner matches removed. Null when there is nothing to search for.
		 */
		public StringBuilder buildQuery(String artist, String track, String album, int flags, int mediaType, Matcher cleaner, StringBuilder reuse) {
			reuse.setLength(0);
			append(reuse, artist, cleaner);
			append(reuse, (flags & FLAG_BY_TRACK) != 0 || album == null || album.trim().isEmpty() ? track : album, cleaner);
			return reuse.length() > 0 ? reuse : null;
		}

		private static void append(StringBuilder sb, String part, Matcher cleaner) {
			if(part == null) return;
			final String clean = cleaner.reset(part).replaceAll("").trim();
			if(clean.isEmpty()) return;
			if(sb.length() > 0) sb.append(' ');
			sb.append(clean);
		}
	}
}
