package app.activity;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Uris for plain files of the file system.
 */
public final class FileUris {
	private FileUris() {}

	/** A file: uri of file; rootPath is the storage root that holds it. */
	public static Uri toUri(Context context, String rootPath, File file) {
		return Uri.fromFile(file);
	}
}
