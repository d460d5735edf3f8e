/*
 * Serves one category table as a library entity. buildQuery fetches a single row by the id parsed
 * from the uri. getColumns builds the list query, which can drop rows without files and sets the
 * name with NOCASE collation as a clause. A row's uri leads on to "<uri>/<id>/files", and
 * resolveFilesUri maps a track's album, artist or album artist id onto such a uri.
 */
package app.activity;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.EntityQuery;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;

/**
 * A list of one category table (albums, artists, album artists, composers, genres, playlists) in name order;
 * "no_empty=1" leaves out the rows without files.
 */
public class CategoryList extends ListEntity implements ListEntity.CategoryEntity, ListEntity.ReshufflingList, Entities.SelectEntity,
		Entities.TopLevel, Entities.Listing {
	private final String nameColumn;
	private final String[] columns;
	/** The files list of a category */
	FilesEntity filesEntity;

	public CategoryList(Uri uri, String table, String nameColumn) {
		super(uri, table);
		// Names are qualified with the table: table "albums" and column "name" give "albums.name",
		// and columns holds the id, this name and num_files in that order.
		this.nameColumn = table + '.' + nameColumn;
		columns = new String[] { table + "._id", this.nameColumn, table + ".num_files" };
	}

	/** One category row ("albums/5") */
	@Override
	public String[] getDefaultColumns(int code) {
		return columns;
	}

	@Override
	public SQLiteQueryBuilder buildQuery(SQLiteQueryBuilder qb, Uri uri, int code, ArrayList<String> args, String[] projection) {
		qb.setTables(table);
		// The id is bound as an argument and never spliced into the SQL.
		qb.appendWhere(table + "._id=?");
		args.add(Long.toString(parseId(uri)));
		return qb;
	}

	@Override
	public String getIdColumn() {
		return table + "._id";
	}

	@Override
	public String getNameColumn() {
		return nameColumn;
	}

	@Override
	public int getIconResId() {
		switch(table) {
			case "albums": return R.styleable.LibraryIcons_libIconAlbums;
			case "playlists": return R.styleable.LibraryIcons_libIconPlaylists;
			case "genres": return R.styleable.LibraryIcons_libIconGenres;
			// Composers, album artists and any other table share the artists icon.
			default: return R.styleable.LibraryIcons_libIconArtists;
		}
	}

	@Override
	public String[] getProjection() {
		return new String[] { table + "._id" };
	}

	/** A found category: its uri ("albums/5"), browsed to its files */
	@Override
	public Uri.Builder buildUri(EntityQuery query, Cursor c, long id) {
		return uri.buildUpon().appendEncodedPath(Long.toString(id));
	}

	@Override
	public Uri.Builder buildCategoryUri(long catId, long orderKey, int pos) {
		// For example, catId 5 on ".../albums" gives ".../albums/5/files"; orderKey and pos are
		// not used.
		return uri.buildUpon().appendEncodedPath(Long.toString(catId)).appendEncodedPath("files");
	}

	@Override
	public String getCategoryName(SQLiteDatabase db, long id, int catType) {
		// stringForQuery throws when no row has this id.
		return DatabaseUtils.stringForQuery(db, "SELECT " + nameColumn + " FROM " + table + " WHERE _id=?", new String[] { Long.toString(id) });
	}

	@Override
	public int getCategoryType() {
		return listType;
	}

	@Override
	public FilesEntity getFilesEntity() {
		return filesEntity;
	}

	/** The files list of the track's album, artist or album artist; null for other categories */
	@Override
	public Uri resolveFilesUri(SQLiteDatabase db, long fileId, long folderId, long albumId, long artistId, long albumArtistId) {
		long id;
		switch(table) {
			case "albums": id = albumId; break;
			case "artists": id = artistId; break;
			case "album_artists": id = albumArtistId; break;
			default: return null;
		}
		// An id of 0 yields no uri; albumId 7 on the albums table gives ".../albums/7/files".
		return id != 0? buildCategoryUri(id, 0, -1).build() : null;
	}

	@Override
	public long resolveParentId(SQLiteDatabase db, long entryId, boolean hierFlat) {
		// The list is flat, so an entry is its own parent.
		return entryId;
	}

	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses) {
		qb.setTables(table);
		// Rows whose num_files is 0 or below are left out.
		if(ColumnNames.getQueryParameterBoolean(uri, "no_empty")) {
			qb.appendWhere(table + ".num_files>0");
		}
		// The filter is matched against the name column only.
		appendFilter(filter, new String[] { nameColumn }, where, args);
		// With NOCASE, "abba" and "ABBA" compare as equal.
		clauses[1] = nameColumn + " COLLATE NOCASE";
		return columns;
	}
}
