package app.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

/**
 * Turns the uri of a file to play (file, content or a stream url) into a path, its mime type and display name.
 * A local file that the library holds is handed to the listener, which may play it from there.
 */
public final class IntentFileResolver {
	private IntentFileResolver() {}

	/**
	 * @return the listener's result (>= 0) when it took the file, else result -1 with path (null if the uri can't
	 * be resolved), mimeType and displayName filled
	 */
	public static MediaPaths.FileInfo resolve(Context context, MediaPaths.SafResolver safCtx, MediaPaths.Listener listener, Uri uri, Intent intent) {
		String mimeType = intent != null? intent.getType() : null;
		String scheme = uri.getScheme();
		String path = null;
		String displayName = null;
		if(scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			path = uri.getPath();
		} else if(ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			ContentResolver cr = context.getContentResolver();
			try {
				if(mimeType == null) {
					mimeType = cr.getType(uri);
				}
				try(Cursor c = cr.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
					if(c != null && c.moveToFirst()) {
						displayName = c.getString(0);
					}
				}
			} catch(Exception e) {
				Log.w("IntentFileResolver", "uri=" + uri, e);
			}
			path = uri.toString();
		} else if(MediaTypes.isMediaPath(uri.toString())) {
			path = uri.toString();
		}
		if(path != null && path.startsWith("/")) {
			int res = listener.resolvePathAndMayBeHandleIt(path, false);
			if(res >= 0) {
				return new MediaPaths.FileInfo(res, null, path, mimeType);
			}
		}
		return new MediaPaths.FileInfo(-1, displayName, path, mimeType);
	}
}
