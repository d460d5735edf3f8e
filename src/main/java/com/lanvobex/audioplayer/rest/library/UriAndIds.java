package com.lanvobex.audioplayer.rest.library;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

/**
 * Rows of a library list to change: the list's uri, the rows' ids, the values to set and the edit dialog's options.
 */
public final class UriAndIds {
	public final Uri uri;
	public final long[] ids;
	public final ContentValues values;
	public final Bundle extras;

	public UriAndIds(Uri uri, long[] ids, ContentValues values, Bundle extras) {
		this.uri = uri;
		this.ids = ids;
		this.values = values;
		this.extras = extras;
	}
}
