package app.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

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
