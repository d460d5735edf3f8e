package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;

/**
 * A library list: a query over one main table whose rows the list shows.
 */
public abstract class ListEntity extends Entities implements QueryEntity {
	/** The table of the listed rows; its shuffle_order column orders a shuffled list. */
	protected final String table;

	/** The list's type: its match code in the library's registry */
	int listType;

	protected ListEntity(Uri uri, String table) {
		super(uri);
		this.table = table;
	}

	public int getListType() {
		return listType;
	}

	/** The list's name, by its uri's first path segment */
	public int getTitleResId() {
		String first = uri.getPathSegments().isEmpty()? "" : uri.getPathSegments().get(0);
		switch(first) {
			case "folders": return R.string.list_folders;
			case "albums": return R.string.list_albums;
			case "artists": return R.string.list_artists;
			case "album_artists": return R.string.list_album_artists;
			case "composers": return R.string.list_composers;
			case "genres": return R.string.list_genres;
			case "playlists": return R.string.list_playlists;
			case "queue": return R.string.queue_category;
			case "raw": return R.string.raw_file;
			default: return R.string.list_all;
		}
	}

	/** The theme attr of the list's color */
	public int getColorAttrRes() {
		return isRaw()? R.attr.col_raw : R.attr.col_list;
	}

	/** The category id of a uri of this list's files (".../folders/5/files" gives 5), 0 when it names none */
	public long getIdFromUri(Uri uri) {
		return uri.getPathSegments().size() >= 3? ColumnNames.getPathSegmentLong(1, uri) : 0;
	}

	/**
	 * Draws the shuffled order of the list's table anew around the row entityId: that row (the current one) comes first,
	 * so it stays current, the others follow in a new random order (ReshufflingList)
	 */
	public void reshuffle(SQLiteDatabase db, Uri uri, long entityId) {
		String order = getSortOrder();
		db.execSQL("UPDATE " + order.substring(0, order.indexOf('.')) + " SET shuffle_order=CASE WHEN _id=? THEN 0"
				+ " ELSE 1 + abs(random() % 1000000000) END", new Object[] { entityId });
	}

	/** A file outside the library */
	public boolean isRaw() {
		return false;
	}

	/** Records when a track was played fully instead of counting its plays */
	public boolean isRecordable() {
		return false;
	}

	/** The order of the shuffled list (the "shs" query parameter). */
	public String getSortOrder() {
		return table + ".shuffle_order";
	}

	/** The list without a filter (match kind 0x2). */
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] clauses) {
		return getColumns(db, uri, qb, null, null, args, clauses);
	}

	/** Adds the filter's LIKE clauses over columns to where and args, when there is a filter. */
	static void appendFilter(String filter, String[] columns, StringBuilder where, ArrayList<String> args) {
		if(filter != null && where != null) {
			ColumnNames.appendLikeClauses(filter, columns, where, args);
		}
	}

	/** A list's stored state: its memorized position and whether per-track positions are restored */
	public static class ListMeta {
		public boolean hasMemorized;
		public boolean restorePos;
		public long memorizedId;
		public int memorizedPos;
	}

	/** A list of categories (folders, albums...), each with a list of files */
	public interface CategoryEntity {
		/** The files list uri of a category */
		Uri.Builder buildCategoryUri(long catId, long orderKey, int pos);

		String getCategoryName(SQLiteDatabase db, long id, int catType);

		int getCategoryType();

		FilesEntity getFilesEntity();

		/** The files list uri of the category a track belongs to */
		Uri resolveFilesUri(SQLiteDatabase db, long fileId, long folderId, long albumId, long artistId, long albumArtistId);

		/** The category of the list that holds entryId */
		long resolveParentId(SQLiteDatabase db, long entryId, boolean hierFlat);
	}

	/** Files lists of folders */
	public interface FolderList {
		long resolveFolderId(SQLiteDatabase db, long entityId);

		long resolveFileId(SQLiteDatabase db, long catId, long fileId);
	}

	/** Lists that keep their own position */
	public interface MemorizedList {
		ListMeta loadListMeta(SQLiteDatabase db, Uri uri);

		void saveSortKey(SQLiteDatabase db, Object sortKey, long fileId, long entryId, StatementCache cache);
	}

	/** Category lists whose files uris name the category by an id of column 1 */
	public interface IdList {
	}

	/** Lists that shuffle themselves */
	public interface ShufflingList {
	}

	/** Lists whose shuffled order is drawn anew on demand */
	public interface ReshufflingList {
		void reshuffle(SQLiteDatabase db, Uri uri, long entityId);
	}
}
