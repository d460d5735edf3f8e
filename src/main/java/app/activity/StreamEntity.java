package app.activity;

import android.net.Uri;

/**
 * A list of streams (urls), whose tracks always resume where they were left.
 */
public class StreamEntity extends FilesEntity {
	public StreamEntity(Uri uri, String tables, String categoryColumn, String sortOrder, String entryIdColumn) {
		super(uri, tables, categoryColumn, sortOrder, entryIdColumn);
	}
}
