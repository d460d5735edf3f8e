package app.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import app.EntityQuery;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.RestProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Base of the library's entities that have a uri, and the kinds of work RestProvider hands to an entity.
 */
public abstract class Entities implements Entity {
	protected final Uri uri;

	protected Entities(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '{' + uri + '}';
	}

	// Browsing (BrowserService): the columns of a media item, the list's name and a row's id in a uri

	/** The row id column */
	public String getIdColumn() {
		return "_id";
	}

	/** The item's title */
	public String getNameColumn() {
		return "NULL";
	}

	/** The item's subtitle */
	public String getArtColumn() {
		return "NULL";
	}

	/** The item's description */
	public String getExtraColumn() {
		return "NULL";
	}

	/** The id of the item's icon */
	public String getDataColumn() {
		return getIdColumn();
	}

	/** The list's name */
	public int getTitleResId() {
		return R.string.list_all;
	}

	/** The row id in a uri of this list's rows ("albums/5" gives 5) */
	public long parseId(Uri uri) {
		return ColumnNames.getPathSegmentLong(1, uri);
	}

	/** A list shown at the top of the library: its uri, name and its icon (an index of R.styleable.LibraryIcons). */
	public interface TopLevel {
		Uri getUri();
		int getTitleResId();
		int getIconResId();
	}

	/** A list whose rows are searched (ListLoader): the columns it selects first, and the uri of a found row. */
	public interface Listing {
		String[] getProjection();
		Uri.Builder buildUri(EntityQuery query, Cursor c, long id);
	}

	/** A list of groups inside a category (a category's items grouped), browsed under its own label. */
	public abstract static class Grouped extends Entities {
		protected Grouped(Uri uri) {
			super(uri);
		}

		public abstract long parseGroupId(Uri uri);

		public abstract int getLabelResId();
	}

	/** A category whose rows lead to its groups. */
	public interface Nested {
		Grouped getGroupEntity();
		Uri.Builder buildSpecialUri(long categoryId, int pos);
	}

	/** A list whose icon ids are its data column. */
	public interface Branch {
	}

	/** A single row queried by its own builder (match kind 0x3). */
	public interface SelectEntity {
		String[] getDefaultColumns(int code);

		/** Sets up qb for uri and adds its selection arguments to args; null for no cursor. */
		SQLiteQueryBuilder buildQuery(SQLiteQueryBuilder qb, Uri uri, int code, ArrayList<String> args, String[] projection);
	}

	public interface InsertEntity {
		/** The new row id, or -1. */
		long insert(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values);
	}

	public interface UpdateEntity {
		int update(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values, String where, String[] whereArgs);
	}

	public interface DeleteEntity {
		int delete(SQLiteDatabase db, String where, String[] whereArgs);
	}

	/** Rows that stand for a file: their MIME type and their content. */
	public interface FileEntity {
		String getMimeType(int code);

		ParcelFileDescriptor openFile(RestProvider provider, Uri uri, String mode) throws FileNotFoundException;
	}
}
