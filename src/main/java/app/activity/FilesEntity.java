package app.activity;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks (folder_files rows): all of them, or those of one category whose id is the uri's path
 * segment 1 (".../folders/5/files" lists folder 5). The projection ends with the entry id: the track's own id, or
 * for lists of entries (playlists, the queue) the entry's.
 */
public class FilesEntity extends ListEntity implements ListEntity.ReshufflingList, Entities.Listing {
	static final String FILES_AND_FOLDERS = "folder_files INNER JOIN folders ON folders._id=folder_files.folder_id";
	static final String[] COLUMNS = {
			"folder_files._id", "folder_files.name", "folder_files.title_tag", "folder_files.artist_tag",
			"folder_files.album_tag", "folder_files.duration", "folder_files.track_number", "folder_files.folder_id",
			"folders.path", "folder_files.rating", "folder_files.played_at", "folder_files.file_type"
	};
	private static final String[] FILTER_COLUMNS = {
			"IFNULL(folder_files.title_tag, '')", "IFNULL(folder_files.artist_tag, '')", "IFNULL(folder_files.album_tag, '')", "IFNULL(folder_files.name, '')"
	};

	private final String tables;
	private final String categoryColumn;
	private final String sortOrder;
	private final String[] columns;
	/** The category list this list is of; this list itself when it is of none */
	ListEntity listEntity = this;

	/**
	 * The now playing track's row by its id (selection argument 0): 0 path, 1 title, 2 album, 3 artist, 4 duration,
	 * 5 tag status, 6 media type, 7 folder id, 8 -, 9 favorite, 10 rating, 11 track number, 12 album id, 13 artist id,
	 * 14 played at, 15 -, 16 readable path, 17 readable file name, 18 file flags, 19 album artist, 20 album artist id,
	 * 21 wave, 22 meta, 23 url, 24 bit rate, 25 global id. A provider's document is its own path (file_path).
	 */
	private static final String TRACK_QUERY = "SELECT CASE WHEN folder_files.file_path LIKE '@%' THEN folder_files.file_path"
			+ " ELSE IFNULL(folders.path, '') || folder_files.name END, folder_files.title_tag,"
			+ " folder_files.album_tag, folder_files.artist_tag, folder_files.duration, folder_files.tag_status, folder_files.file_type,"
			+ " folder_files.folder_id, 0, 0, folder_files.rating, folder_files.track_tag, folder_files.album_id, folder_files.artist_id,"
			+ " folder_files.played_at, 0, folders.path, folder_files.name, folder_files.tag_status, album_artists.album_artist,"
			+ " folder_files.album_artist_id, folder_files.wave, folder_files.meta,"
			+ " CASE WHEN folder_files.file_type=" + MediaTypes.STREAM + " THEN folder_files.name END, folder_files.bit_rate, NULL"
			+ " FROM folder_files LEFT JOIN folders ON folders._id=folder_files.folder_id"
			+ " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id WHERE folder_files._id=?";

	/**
	 * @param categoryColumn the column that equals the uri's path segment 1, or null for all tracks
	 * @param entryIdColumn the entry id appended to the projection, or null
	 */
	public FilesEntity(Uri uri, String tables, String categoryColumn, String sortOrder, String entryIdColumn) {
		super(uri, "folder_files");
		this.tables = tables;
		this.categoryColumn = categoryColumn;
		this.sortOrder = sortOrder;
		if(entryIdColumn != null) {
			columns = new String[COLUMNS.length + 1];
			System.arraycopy(COLUMNS, 0, columns, 0, COLUMNS.length);
			columns[COLUMNS.length] = entryIdColumn;
		} else {
			columns = new String[COLUMNS.length + 1];
			System.arraycopy(COLUMNS, 0, columns, 0, COLUMNS.length);
			columns[COLUMNS.length] = "folder_files._id";
		}
	}

	@Override
	public String getIdColumn() {
		return "folder_files._id";
	}

	@Override
	public String getNameColumn() {
		return "IFNULL(folder_files.title_tag, folder_files.name)";
	}

	@Override
	public String getArtColumn() {
		return "folder_files.artist_tag";
	}

	@Override
	public String getExtraColumn() {
		return "folder_files.album_tag";
	}

	@Override
	public String[] getProjection() {
		return new String[] { "folder_files._id" };
	}

	/** A found track: this list's uri and its id */
	@Override
	public Uri.Builder buildUri(app.EntityQuery query, Cursor c, long id) {
		return uri.buildUpon().appendEncodedPath(Long.toString(id));
	}

	/** The category list this list is of, or this list */
	public ListEntity getListEntity() {
		return listEntity;
	}

	/** Which of the track queries this list's tracks need: 0 library files, 1 files outside the library */
	public int getTypeIndex() {
		return 0;
	}

	/** Whether the now playing track is found by the entry id (the last column) instead of the track id */
	public boolean hasEntryColumn() {
		return false;
	}

	/** Whether uri is one of this list's: the same first path segment, then "#/files" for a category's files */
	public boolean matches(Uri uri) {
		List<String> segs = uri.getPathSegments();
		List<String> mine = this.uri.getPathSegments();
		if(segs.isEmpty() || mine.isEmpty() || !segs.get(0).equals(mine.get(0))) {
			return false;
		}
		boolean categoryFiles = segs.size() >= 3 && "files".equals(segs.get(2));
		return categoryColumn != null? categoryFiles : !categoryFiles;
	}

	/** The track row (see TRACK_QUERY) of the id in args[0] */
	public Cursor queryTrack(SQLiteDatabase db, String[] args) {
		return db.rawQuery(TRACK_QUERY, args);
	}

	/** Appends a track's id to its list uri */
	public static void appendId(Uri.Builder b, long id) {
		b.appendEncodedPath(Long.toString(id));
	}

	/**
	 * The selection of the library track at path (the files list's tables), in the queue only when queue is set;
	 * false when the path can't be one.
	 */
	public static boolean appendSelection(StringBuilder sel, ArrayList<String> args, String path, boolean queue) {
		int slash = path.lastIndexOf('/');
		if(slash < 0 || slash == path.length() - 1) {
			return false;
		}
		sel.append("folders.path=? AND folder_files.name=?");
		args.add(path.substring(0, slash + 1));
		args.add(path.substring(slash + 1));
		if(queue) {
			sel.append(" AND folder_files._id IN (SELECT folder_file_id FROM queue)");
		}
		return true;
	}

	/** Reshuffles only the tracks of the list that uri names (its category's), the track of the entry entityId first */
	@Override
	public void reshuffle(SQLiteDatabase db, Uri uri, long entityId) {
		String order = getSortOrder();
		String table = order.substring(0, order.indexOf('.'));
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		ArrayList<String> args = new ArrayList<>();
		String[] cols = getColumns(db, uri, qb, null, null, args, new String[4]);
		String rows = qb.buildQuery(new String[] { table + "._id" }, null, null, null, null, null);
		args.add(0, Long.toString(entityId));
		db.execSQL("UPDATE " + table + " SET shuffle_order=CASE WHEN _id IN (SELECT " + table + "._id FROM " + qb.getTables()
				+ " WHERE " + cols[cols.length - 1] + "=?) THEN 0 ELSE 1 + abs(random() % 1000000000) END WHERE _id IN (" + rows + ")", args.toArray());
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses) {
		qb.setTables(tables);
		if(categoryColumn != null) {
			qb.appendWhere(categoryColumn + "=?");
			args.add(Long.toString(ColumnNames.getPathSegmentLong(1, uri)));
		}
		appendFilter(filter, FILTER_COLUMNS, where, args);
		clauses[1] = sortOrder;
		return columns;
	}

	/** The tracks a media client's search finds (ListLoader), played as found; removing one removes it from the library */
	public static class Found extends FilesEntity implements DeletableEntity {
		public Found(Uri uri) {
			super(uri, FILES_AND_FOLDERS, null, "folder_files.title_tag COLLATE NOCASE", null);
		}

		@Override
		public int delete(SQLiteDatabase db, int code, String where, String[] whereArgs) {
			return FolderFilesTable.delete(db, where, whereArgs);
		}
	}

	/** The files of a folder */
	public static class FolderFilesEntity extends FilesEntity implements ListEntity.FolderList {
		public FolderFilesEntity(Uri uri, String tables, String categoryColumn, String sortOrder, String entryIdColumn) {
			super(uri, tables, categoryColumn, sortOrder, entryIdColumn);
		}

		/** The folder of the track entityId */
		@Override
		public long resolveFolderId(SQLiteDatabase db, long entityId) {
			try {
				return DatabaseUtils.longForQuery(db, "SELECT folder_id FROM folder_files WHERE _id=?", new String[] { Long.toString(entityId) });
			} catch(SQLiteDoneException e) {
				return 0;
			}
		}

		/** fileId when the track is in folder catId, else 0 */
		@Override
		public long resolveFileId(SQLiteDatabase db, long catId, long fileId) {
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM folder_files WHERE _id=? AND folder_id=?",
					new String[] { Long.toString(fileId), Long.toString(catId) }) != 0? fileId : 0;
		}

		/** A track's info text: its type, length and, once played, when; e.g. "MP3 3m 5s" */
		public static void buildInfo(StringBuilder sb, String h, String m, String s, int mediaType, String typeName, int durationMs,
				int tagStatus, long lastPlayedAt, Object extra) {
			sb.append(typeName);
			if(durationMs > 0) {
				if(sb.length() > 0) {
					sb.append(' ');
				}
				appendDuration(sb, durationMs, h, m, s);
			}
		}

		/** info, then the label and the duration left, e.g. "MP3 3m 5s, remaining 3m 5s" */
		public static void appendRemaining(StringBuilder sb, String info, String remainingLabel, int durationMs) {
			sb.append(info).append(", ").append(remainingLabel).append(' ');
			appendDuration(sb, durationMs, "h", "m", "s");
		}

		private static void appendDuration(StringBuilder sb, int durationMs, String h, String m, String s) {
			int secs = durationMs / 1000;
			if(secs >= 3600) {
				sb.append(secs / 3600).append(h).append(' ');
			}
			if(secs >= 60) {
				sb.append(secs / 60 % 60).append(m).append(' ');
			}
			sb.append(secs % 60).append(s);
		}
	}

	/** A single file outside the library (raw_files), which now playing plays on its own */
	public static class RawEntity extends FilesEntity {
		private static final String[] RAW_COLUMNS = { "raw_files._id", "raw_files.name", "raw_files.title_tag", "raw_files.artist_tag",
				"raw_files.album_tag", "raw_files.duration", "raw_files.file_type", "raw_files.path", "raw_files._id" };
		private static final String RAW_TRACK_QUERY = "SELECT CASE WHEN IFNULL(path, '')='' THEN name ELSE path || '/' || name END,"
				+ " title_tag, album_tag, artist_tag, duration, tag_status, file_type, 0, 0, 0, rating, track_tag, 0, 0, played_at, 0,"
				+ " path, name, tag_status, NULL, 0, wave, meta, NULL, bit_rate, NULL FROM raw_files WHERE _id=?";

		public RawEntity(Uri uri) {
			super(uri, "raw_files", null, "raw_files._id", null);
		}

		@Override
		public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses) {
			qb.setTables("raw_files");
			return RAW_COLUMNS;
		}

		@Override
		public boolean isRaw() {
			return true;
		}

		@Override
		public int getTypeIndex() {
			return 1;
		}

		@Override
		public Cursor queryTrack(SQLiteDatabase db, String[] args) {
			return db.rawQuery(RAW_TRACK_QUERY, args);
		}
	}

	/** Files of a list the library doesn't know */
	public static class UnknownEntity extends FilesEntity {
		public UnknownEntity(Uri uri) {
			super(uri, FILES_AND_FOLDERS, null, null, null);
		}
	}
}
