/*
 * Imports playlist files in M3U/M3U8, PLS and WPL form into SQLite, turning each listed path into
 * a playlist_entries row that points at a folder_files row. createPlaylist and refreshPlaylist
 * find the playlist's name and modification time, then parseByExtension hands the file to a format
 * parser, and each parser passes every path to addEntry. addEntry either resolves the path against
 * existing folder_files rows (addEntryForPath) or, for media paths, inserts or updates a
 * folder_files row of file_type 23 keyed by the path (insertOrUpdateEntry). All statements are
 * compiled once in the constructor and rebound for every use, and the counters are reset for each
 * parse, so calls share this state and close must release the statements afterwards.
 */
package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.utils.Utils;

import common.TextCharsets;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PlaylistProcessor implements Closeable {
	private static final String TAG = "PlaylistProcessor";

	/**
	 * parseByExtension treats any extension other than pls, wpl or m3u as m3u8, so these four are
	 * the formats it parses.
	 */
	public static final String[] EXTENSIONS = new String[]{
		"m3u8", "m3u", "pls", "wpl",
	};

	public final SQLiteDatabase database;
	private final MediaPaths.SafResolver mediaStorage;
	private final Context context;
	/**
	 * One timestamp in seconds, written to every created_at, updated_at and mtime set by this
	 * instance, so all rows touched by one instance share the same time.
	 */
	private final long nowSeconds;

	/**
	 * Matches a file by name inside a folder whose short name or full path matches, with a further
	 * alternative on the whole stored file_path.
	 */
	private final SQLiteStatement findByPathStatement;
	private final SQLiteStatement findByNameStatement;
	private final SQLiteStatement updateRatingStatement;
	private final SQLiteStatement deleteEntriesStatement;
	private final SQLiteStatement insertEntryStatement;
	private final SQLiteStatement updatePlaylistTimeStatement;
	private final SQLiteStatement findTrackIdStatement;
	private final SQLiteStatement insertFileStatement;
	private final SQLiteStatement updateFileStatement;
	private final SQLiteStatement updateFileRatingStatement;
	private final SQLiteStatement updateFileTimeStatement;
	private final SQLiteStatement insertPlaylistEntryStatement;

	/**
	 * Created once and reused for every WPL file; setInput in parseWpl restarts it on each new
	 * stream.
	 */
	private XmlPullParserFactory xmlFactory;
	private XmlPullParser xmlParser;

	/**
	 * Both are reset by parseByExtension; addedCount counts inserted playlist_entries rows and
	 * failedCount counts paths addEntryForPath could not resolve.
	 */
	private int addedCount;
	private int failedCount;


	public PlaylistProcessor(Context context, final SQLiteDatabase db, MediaPaths.SafResolver mediaStorage, long nowSeconds) {
		this.database = db;
		this.mediaStorage = mediaStorage;
		this.context = context;
		this.nowSeconds = nowSeconds;

		findByPathStatement = db.compileStatement("SELECT folder_files._id FROM folder_files INNER JOIN folders ON folders._id=folder_files.folder_id WHERE folders.is_cue=0 AND folder_files.name=? COLLATE NOCASE AND (folders.short_name=? COLLATE NOCASE OR folders.path=? COLLATE NOCASE)OR folder_files.file_path=? COLLATE NOCASE");
		findByNameStatement = db.compileStatement("SELECT folder_files._id FROM folder_files INNER JOIN folders ON folders._id=folder_files.folder_id WHERE folders.is_cue=0 AND folder_files.name=? COLLATE NOCASE");
		updateRatingStatement = db.compileStatement("UPDATE folder_files SET rating=? WHERE _id=?");
		deleteEntriesStatement = db.compileStatement("DELETE FROM playlist_entries WHERE playlist_id=?");
		// Parameters 2, 4 and 5 all take the same file id, and the subqueries copy that row's
		// folder path and name into the entry.
		insertEntryStatement = db.compileStatement("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort, folder_path, file_name) VALUES (?, ?, ?, (SELECT path FROM folders INNER JOIN folder_files ON folder_files.folder_id=folders._id WHERE folder_files._id=?), (SELECT name FROM folder_files WHERE _id=?))");
		updatePlaylistTimeStatement = db.compileStatement("UPDATE playlists SET mtime=? WHERE _id=?");
		// IFNULL makes the query return 0 instead of no row, and insertOrUpdateEntry treats 0 as
		// "absent".
		findTrackIdStatement = db.compileStatement("SELECT IFNULL((SELECT _id FROM folder_files WHERE file_type=23 AND name=? COLLATE NOCASE), 0) AS _id");
		// Placeholders are, in order, name, title_tag, name_without_number, artist_tag, album_tag,
		// updated_at, file_created_at, created_at, meta and rating; the first nine line up with
		// updateFileStatement's so insertOrUpdateEntry binds them the same way.
		insertFileStatement = db.compileStatement("INSERT INTO folder_files (name, title_tag, name_without_number, artist_tag, album_tag, track_number, tag_status,"
		                                          + "       track_tag, track_number_alt, duration, updated_at, file_type,"
		                                          + "       file_created_at, created_at, meta, rating) VALUES (?,    ?,         ?,"
		                                          + "\t\t\t\t   ?,\t\t\t?,\t\t\t0, 1, 0,"
		                                          + "         0,                0,        ?, 23, ?,               ?,          ?,    ?)");
		updateFileStatement = db.compileStatement("UPDATE folder_files SET name=?, title_tag=?, name_without_number=?, artist_tag=?, album_tag=?, updated_at=?, file_created_at=?, created_at=?, meta=? WHERE _id=?");
		// Same first nine parameters as updateFileStatement, then rating at 10 and _id at 11.
		updateFileRatingStatement = db.compileStatement("UPDATE folder_files SET name=?, title_tag=?, name_without_number=?, artist_tag=?, album_tag=?, updated_at=?, file_created_at=?, created_at=?, meta=?, rating=? WHERE _id=?");
		updateFileTimeStatement = db.compileStatement("UPDATE folder_files SET updated_at=? WHERE _id=?");
		insertPlaylistEntryStatement = db.compileStatement("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort, file_name) VALUES (?, ?, ?, ?)");

		// A failure is only logged, leaving xmlParser null.
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
			xmlParser = xmlFactory.newPullParser();
		} catch (XmlPullParserException e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Only lines starting with "File" that hold '=' after the first character count; the trimmed
	 * value must be longer than 4 characters, e.g. "File1=song.mp3" yields "song.mp3". The sort
	 * index advances only when addEntry succeeds, so sort values stay contiguous.
	 */
	private void parsePls(String dir, String filePath, String playlistId, int mtime, boolean syncMode) {

		BufferedReader readerPls = null;
		final Charset charSet = TextCharsets.UTF_8;
		int i = 0;
		try {
			readerPls = new BufferedReader(new TextStreamReader(mediaStorage.openInputStream2(context, filePath), charSet), 16384);
			String line;
			while ((line = readerPls.readLine()) != null) {
				if (line.startsWith("File")) {
					final int p = line.indexOf('=');
					if (p > 0) {
						line = line.substring(p + 1).trim();
						if (line.length() > 4) {
							if (addEntry(dir, line, null, playlistId, i, mtime, -1, syncMode)) {
								i++;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the parse, but entries already inserted are kept.
			Log.w(TAG, "", e);
		} finally {
			if (readerPls != null) {
				try {
					readerPls.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Returns the first non-whitespace index at or after p, or the string length if there is none.
	 */
	private static int skipWhitespace(String requester, int p) {
		while (p < requester.length() && Character.isWhitespace(requester.charAt(p))) {
			p++;
		}
		return p;
	}

	/**
	 * Stores the whole playlist as a single entry. With fastDb the entry is just the playlist's
	 * own path; otherwise the reader is rewound to the mark set in parseM3u and the full text is
	 * stored as a base64 data URI.
	 */
	private void parseM3uAsData(String file, BufferedReader reader, String playlistId, int i, int mtime, boolean syncMode, boolean fastDb) {
		if (fastDb) { // this one spares processing of base64 huge string.
			insertOrUpdateEntry(file, FileNameUtils.stripExtension(FileNameUtils.getName(file)), null, playlistId, i, mtime, -1, syncMode);
		} else {
			try {
				// BufferedReader allows reset only if no more than the mark limit of characters
				// was read since the mark; past that it throws IOException, which is logged below.
				reader.reset();
				// lines were already read, so go back to the mark
				final StringBuilder sb = new StringBuilder(65536);
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with '\n', so line endings become '\n' and a trailing
					// newline follows the last line; NO_WRAP keeps the encoded URI on one line.
					sb.append(line).append('\n');
				}
				insertOrUpdateEntry("data:application/x-mpegurl;base64," + Base64.encodeToString(
						sb.toString().getBytes(TextCharsets.UTF_8), Base64.NO_WRAP), FileNameUtils.stripExtension(FileNameUtils.getName(file)), null, playlistId, i, mtime, -1, syncMode);
			} catch (IOException e) {
				Log.e(TAG, file, e);
			}
		}
	}

	/**
	 * Takes the src attribute of media elements at depth 4, as in the nesting smil, body, seq,
	 * media; elements at other depths are ignored.
	 */
	private void parseWpl(String dir, String filePath, String playlistId, int mtime, boolean syncMode) {

		InputStream readerWpl = null;
		XmlPullParser parser = xmlParser;
		int type;
		int i = 0;
		try {
			readerWpl = mediaStorage.openInputStream2(context, filePath);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(readerWpl, null);
			for (type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				switch (type) {
					case XmlPullParser.START_TAG:
						if (parser.getDepth() == 4 && "media".equals(parser.getName())) {
							final String line = parser.getAttributeValue(null, "src");
							if (line != null) {
								if (addEntry(dir, line, null, playlistId, i, mtime, -1, syncMode)) {
									i++;
								}
							}
						}
						break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (readerWpl != null) {
				try {
					readerWpl.close();
				} catch (IOException e) {
					Log.e(TAG, "failed", e);
				}
			}
		}
	}

	/**
	 * The extension comes from fullPath while the file is opened through file, e.g.
	 * "/sdcard/Music/a.M3U" gives "m3u" and a charset-detecting M3U parse, while an unknown
	 * extension is parsed as UTF-8 M3U.
	 */
	private void parseByExtension(String file, String fullPath, String playlistId, int mtime, boolean syncMode, boolean fastDb, boolean importRatings) {
		final String ext = FileNameUtils.getExtension(fullPath).toLowerCase(Locale.ROOT);
		addedCount = 0;
		failedCount = 0;
		final String dir = FileNameUtils.getParentDir(file);
		switch (ext) {
			case "pls":
				parsePls(dir, file, playlistId, mtime, syncMode);
				break;
			case "wpl":
				parseWpl(dir, file, playlistId, mtime, syncMode);
				break;
			case "m3u":
				parseM3u(dir, file, playlistId, false, mtime, syncMode, fastDb, importRatings);
				break;
			case "m3u8":
			default:
				parseM3u(dir, file, playlistId, true, mtime, syncMode, fastDb, importRatings);
		}
	}

	/**
	 * Handles entries stored by their full path rather than matched to a scanned file. A missing
	 * row is inserted; an existing row is rewritten in sync mode, with rating changed only when it
	 * is 0 or above, and otherwise only its updated_at is refreshed. A playlist_entries row is
	 * then added with the path as file_name, and any failure is logged and skips the entry without
	 * counting it.
	 */
	private void insertOrUpdateEntry(String filePath, String fileName, String title, String playlistId, int i, int mtime, int rating, boolean syncMode) {
		try {
			long id = 0;
			// if entry is absent, insert it
			final SQLiteStatement findTrackStmt = findTrackIdStatement;
			try {
				findTrackStmt.bindString(1, filePath);
				id = findTrackStmt.simpleQueryForLong();
			} catch (SQLiteDoneException ignore) {
			}
			final boolean absent = id == 0;
			if (absent || syncMode) { // insert or update
				final SQLiteStatement stmt = absent ? insertFileStatement : (rating >= 0 ? updateFileRatingStatement : updateFileStatement);
				stmt.bindString(1, filePath);
				// A title fills both title_tag and name_without_number; without one, title_tag
				// falls back to fileName (the base name without extension) and name_without_number
				// is null.
				if (!Utils.isEmpty(title)) {
					stmt.bindString(2, title);
					stmt.bindString(3, title);
				} else {
					stmt.bindString(2, fileName);
					stmt.bindNull(3);
				}
				stmt.bindString(4, "...");
				stmt.bindNull(5);
				stmt.bindLong(6, nowSeconds);
				// Uses the playlist's modification time when known; callers pass -1 when it is
				// not, and nowSeconds is used instead.
				stmt.bindLong(7, mtime > 0 ? mtime : nowSeconds);
				stmt.bindLong(8, nowSeconds);
				// Without a rating the update takes the id at 10; with a rating, rating goes to 10
				// and the id to 11.
				int bindIdx = 10;
				stmt.bindString(9, context.getString(2131231952));
				if (absent) {
					// A negative rating is stored as 0, e.g. -1 becomes 0 while 3 stays 3.
					stmt.bindLong(10, rating < 0 ? 0 : rating);
					id = stmt.executeInsert();
				} else {
					if (rating >= 0) {
						stmt.bindLong(bindIdx++, rating);
					}
					stmt.bindLong(bindIdx, id);
					stmt.executeUpdateDelete();
				}
			} else { // update time
				final SQLiteStatement stmt = updateFileTimeStatement;
				stmt.bindLong(1, nowSeconds);
				stmt.bindLong(2, id);
				stmt.executeUpdateDelete();
			}
			try {
				final SQLiteStatement ps = insertPlaylistEntryStatement;
				ps.bindString(1, playlistId);
				ps.bindLong(2, id);
				ps.bindLong(3, i);
				ps.bindString(4, filePath);
				ps.executeInsert();
				addedCount++;
			} catch (SQLiteDoneException ignore) {
			}

		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Trimmed lines of 4 characters or fewer are skipped. Comment lines may set a pending title
	 * (#EXTINF) or rating (#EXT-X-RATING), which the next entry line uses and then clears.
	 * Stream-style headers seen before any entry switch the whole file to parseM3uAsData.
	 */
	private void parseM3u(String dir, String filePath, String playlistId, boolean utf8, int mtime, boolean syncMode, boolean fastDb, boolean importRatings) {
		BufferedReader readerM3u = null;
		// try autodetect charset of the m3u file unless utf8 is forced
		final Charset charSet = !utf8 && !TypedPrefs.m3u_utf8 ? TextCharsets.detectCharset() : TextCharsets.UTF_8;
		String track_title = null;
		int track_rating = -1;
		int i = 0;
		try {
			readerM3u = new BufferedReader(new TextStreamReader(mediaStorage.openInputStream2(context, filePath), charSet), 65536);
			String line;
			boolean foundPlaylistLine = false;
			int p;
			// Marks the start so parseM3uAsData can rewind; the limit equals the buffer size.
			readerM3u.mark(65536);
			while ((line = readerM3u.readLine()) != null) {
				line = line.trim();
				if (line.length() > 4) {
					if (line.charAt(0) == '#') {
						if (line.startsWith("EXT", 1)) {
							if (line.charAt(4) == '-' && line.charAt(5) == 'X' && line.charAt(6) == '-') {
								// before any entry, check for stream playlist attributes like:
								// #EXT-X-STREAM-INF, VERSION, MEDIA-SEQUENCE, PLAYLIST-TYPE
								if (!foundPlaylistLine && (line.startsWith("STREAM-INF:", 7) || line.startsWith("VERSION:", 7)
								                    || line.startsWith("MEDIA-SEQUENCE:", 7)
								                    || line.startsWith("PLAYLIST-TYPE:", 7))) {
									// if this playlist is like a stream, better to reset and read as text
									parseM3uAsData(filePath, readerM3u, playlistId, i, mtime, syncMode, fastDb);
									break;
								} else if (importRatings && line.startsWith("RATING:", 7)) {
									// 14 is the index just past "#EXT-X-RATING:", e.g.
									// "#EXT-X-RATING: 4" gives p=15 after the space is skipped.
									p = skipWhitespace(line, 14);
									track_rating = ColumnNames.parseIntAt(line, p, -1, -1);
								}
							} else if (line.startsWith("EXTINF:", 1)) {
								// title follows the first ',' after the duration
								p = line.indexOf(',', 8);
								if (p != -1 && p < line.length() - 1) {
									track_title = line.substring(p + 1).trim();
								}
							}
						}
						// Skips the reset below, so the pending title and rating carry over to the
						// next entry line.
						continue;
					} else if (addEntry(dir, line, track_title, playlistId, i, mtime, track_rating, syncMode)) {
						i++;
					}
					// Set after any entry line, matched or not, so later stream headers no longer
					// switch to data mode.
					foundPlaylistLine = true;
					track_title = null;
					track_rating = -1;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "", e);
		} finally {
			if (readerM3u != null) {
				try {
					readerM3u.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Splits the path into file name, parent folder name and folder path with a trailing slash,
	 * e.g. "/sdcard/Music/Rock/a.mp3" gives "a.mp3", "Rock" and "/sdcard/Music/Rock/". Without a
	 * usable folder name it matches by file name alone. Returns true and counts an added entry on
	 * a match; otherwise counts a failure.
	 */
	private boolean addEntryForPath(String path, String playlistId, int sort, int rating) {
		try {
			final String originalPath = path;
			path = path.replace('\\', '/');
			SQLiteStatement stmt;
			String name, dir = "";
			String fullDir = "";
			int idx = path.lastIndexOf("/");
			if (idx != -1) {
				name = path.substring(idx + 1);
				// For "/a.mp3" idx is 0, so there is no folder; for "/Rock/a.mp3" idx2 is 0, which
				// the check below rejects, so that path is also matched by name alone.
				if (idx > 1) { // keep / at 0
					int idx2 = path.lastIndexOf("/", idx - 1);
					if (idx2 > 1 && idx2 < idx) {
						dir = path.substring(idx2 + 1, idx);
					}
					fullDir = path.substring(0, idx + 1);
				}
			} else {
				name = path.toString();
			}

			if (dir.length() != 0 && !".".equals(dir) && !"..".equals(dir)) {
				stmt = findByPathStatement;
				stmt.bindString(1, name);
				stmt.bindString(2, dir);
				stmt.bindString(3, fullDir);
				// The unchanged path, backslashes included, is compared with the stored file_path.
				stmt.bindString(4, originalPath);
			} else {
				stmt = findByNameStatement;
				stmt.bindString(1, name);
			}
			try {
				// Returns the first row when several files match, and throws SQLiteDoneException
				// when none do, which falls through to the failure count.
				long fileId = stmt.simpleQueryForLong();

				final SQLiteStatement ps = insertEntryStatement;
				ps.bindString(1, playlistId);
				ps.bindLong(2, fileId);
				ps.bindLong(3, sort);
				ps.bindLong(4, fileId);
				ps.bindLong(5, fileId);
				ps.executeInsert();
				// update rating if given
				if (rating >= 0) {
					final SQLiteStatement rs = updateRatingStatement;
					rs.bindLong(1, rating);
					rs.bindLong(2, fileId);
					rs.executeUpdateDelete();
				}
				addedCount++;
				return true;
			} catch (SQLiteDoneException e) {
				// ignore
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		failedCount++;
		return false;
	}

	/**
	 * Path must be non-empty. Absolute paths go straight to addEntryForPath; a drive prefix such
	 * as "C:\Music\a.mp3" becomes "/Music\a.mp3"; media paths are stored through
	 * insertOrUpdateEntry and always count as added; other relative paths are joined to the
	 * playlist's folder.
	 */
	private boolean addEntry(String dir, String path, String track_title, String playlistId, int sort, int mtime, int rating, boolean syncMode) {
		final char cch = path.charAt(0);
		if (cch != '/') {
			if (path.length() > 3 && Character.isLetter(cch) && path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/')) {
				// drop C:\ prefix like this
				path = '/' + path.substring(3);
			} else if (MediaTypes.isMediaPath(path)) {
				insertOrUpdateEntry(path, FileNameUtils.stripExtension(FileNameUtils.getName(path)), track_title, playlistId, sort, mtime, rating, syncMode);
				return true;
			} else if (!MediaPaths.isAtPath(path) && !MediaPaths.isContentPath(path)) {
				path = dir + path;
			}
		}
		return addEntryForPath(path, playlistId, sort, rating);
	}

	/**
	 * Closes each of the twelve compiled statements, so the instance cannot be used after this.
	 */
	@Override
	public final void close() {
		findByPathStatement.close();
		insertEntryStatement.close();
		deleteEntriesStatement.close();
		updatePlaylistTimeStatement.close();
		findByNameStatement.close();
		updateRatingStatement.close();
		insertFileStatement.close();
		findTrackIdStatement.close();
		updateFileTimeStatement.close();
		updateFileStatement.close();
		updateFileRatingStatement.close();
		insertPlaylistEntryStatement.close();
	}

	/**
	 * Returns the new playlist id, or 0 for an empty path, a plain file whose lastModified is 0,
	 * or any failure. Document paths take their display name and time, content paths the given
	 * name with no time. The row is inserted first so its id can key the parsed entries, then the
	 * entry counts are updated.
	 */
	public final long createPlaylist(String path, String name, String def_pl_name) {
		final SQLiteDatabase db = database;
		long id = 0;
		if (!Utils.isEmpty(path)) {
			try {
				String playlistName = null;
				int mtime = -1;
				if (MediaPaths.isDocumentPath(path)) {
					playlistName = mediaStorage.getDisplayName(context, path);
					if (playlistName != null) {
						mtime = (int) (mediaStorage.queryLastModified(context, path) / 1000L);
					}
				} else if (MediaPaths.isContentPath(path)) {
					playlistName = name;
				} else {
					final File playlistFile = new File(path);
					mtime = (int) (playlistFile.lastModified()/1000);
					if (mtime != 0) {
						playlistName = path;
					}
				}
				if (playlistName != null) {
					final ContentValues values = new ContentValues();
					values.put(ColumnNames.removePrefixThroughDot("playlists.playlist"), def_pl_name);
					values.put(ColumnNames.removePrefixThroughDot("playlists.mtime"), nowSeconds);
					values.put(ColumnNames.removePrefixThroughDot("playlists.created_at"), nowSeconds);
					values.put(ColumnNames.removePrefixThroughDot("playlists.updated_at"), nowSeconds);
					id = db.insert("playlists", "", values);
					// Sync mode is forced and fastDb is off, so a stream-style M3U is stored as a
					// data URI; the extension comes from playlistName rather than path.
					parseByExtension(path, playlistName, Long.toString(id), mtime, true, false, TypedPrefs.pl_import_ratings);
					PlaylistDb.updateCounts(database, id);
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
				id = 0;
			}
		}
		return id;
	}

	// Returns true if the playlist was parsed again, false if it is unchanged or its file is gone
	public final boolean refreshPlaylist(String playlistId, int mtime, String path, boolean syncMode, boolean importRatings) {
		// mtime is the stored time in seconds. A missing file deletes the playlist row and returns
		// false.
		boolean res = false;
		// time is seconds
		final SQLiteDatabase db = database;
		if (!Utils.isEmpty(path)) {
			try {
				String playlistName = null;
				int time = -1;
				if (MediaPaths.isDocumentPath(path)) {
					playlistName = mediaStorage.getDisplayName(context, path);
					if (playlistName != null) {
						time = (int) (mediaStorage.queryLastModified(context, path) / 1000L);
					}
				} else if (MediaPaths.isContentPath(path)) {
					// No time is known, so only a sync parses it again.
					playlistName = path;
				} else {
					final File playlistFile = new File(path);
					time = (int) (playlistFile.lastModified()/1000);
					if (time != 0) {
						playlistName = path;
					}
				}
				if (playlistName == null) {
					Log.e(TAG, "parseIfNeeded REMOVING as no file=" + path);
					db.execSQL("DELETE FROM playlists WHERE _id=?", new String[]{playlistId});
				} else {
					// Without sync, a stored mtime of 1000 and a file time of 1000 returns false,
					// while 1001 parses again; content paths keep time -1 and so are skipped.
					if (!syncMode && time <= mtime) {
						return false;
					}
					// Old entries are removed first so the new parse rebuilds the list from sort
					// 0.
					deleteEntriesStatement.bindString(1, playlistId);
					deleteEntriesStatement.execute();
					parseByExtension(path, playlistName, playlistId, time, syncMode, true, importRatings);
					// update playlist time
					updatePlaylistTimeStatement.bindLong(1, time);
					updatePlaylistTimeStatement.bindString(2, playlistId);
					updatePlaylistTimeStatement.execute();
					res = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return res;
	}
}
