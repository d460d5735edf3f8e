package com.lanvobex.audioplayer.scanner;

import app.activity.ColumnNames;
import app.activity.MediaPaths;
import app.activity.MediaTypes;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A directory walk whose scans all stop on cancelAll() (the walk checks {@link #cancelled} before each callback). An
 * {@code @authority/tree/document} folder is walked through its document provider, in the native walk's order, with
 * {@code @} paths and each folder's provider flags (__flags) told to a FlagsListener right after its startDirectory.
 */
public abstract class DirAndSAFScanner extends DirScanner {
	/** Told the flags of the folder last reported by startDirectory (1 flat, 2 hidden). */
	public interface FlagsListener {
		void onFlags(int flags);
	}

	/** What the walk reads of a document: id, name, mime type, last modified (ms) and the provider's folder flags */
	private static final String[] DOCUMENT_COLUMNS = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
			DocumentsContract.Document.COLUMN_LAST_MODIFIED, "__flags" };

	private static final Set<DirAndSAFScanner> running = Collections.synchronizedSet(new HashSet<DirAndSAFScanner>());

	protected final Context context;
	/** Read by the native walk. */
	volatile boolean cancelled;
	/** How the document walk goes (the native walk has them from the constructor). */
	private final boolean listFiles, listAll, recursive;

	/**
	 * listFiles: report each folder's files (else only its subfolders); listAll: report every file, not only media;
	 * recursive: walk whole trees.
	 */
	public DirAndSAFScanner(Context context, boolean listFiles, String[] dirs, boolean listAll, boolean recursive) {
		super(dirs, !listFiles, listAll, recursive);
		this.context = context;
		this.listFiles = listFiles;
		this.listAll = listAll;
		this.recursive = recursive;
	}

	/** Stops every running scan. */
	public static void cancelAll() {
		synchronized (running) {
			for (DirAndSAFScanner scanner : running) {
				scanner.cancelled = true;
			}
		}
	}

	/** Whether cancelAll() stopped this scanner's walk. */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Walks baseDir (null: the dirs given); a missing folder, or a document folder that its provider doesn't answer
	 * for, throws PathNotFoundException.
	 */
	@Override
	public void scan(String baseDir, Object passAlong) {
		boolean fromSaf = MediaPaths.isAtPath(baseDir);
		String name = null;
		long mtime = 0;
		int providerFlags = 0;
		if (fromSaf) {
			try (Cursor c = query(baseDir, false)) {
				if (c == null || !c.moveToFirst()) {
					throw new MediaPaths.PathNotFoundException(baseDir);
				}
				name = c.getString(1);
				mtime = c.getLong(3) / 1000;
				providerFlags = c.getInt(4);
			}
		} else if (baseDir != null && !new File(baseDir).isDirectory()) {
			throw new MediaPaths.PathNotFoundException(baseDir);
		}
		running.add(this);
		try {
			if (fromSaf) {
				walkDocuments(baseDir, name, mtime, providerFlags, 0, passAlong);
			} else {
				super.scan(baseDir, passAlong);
			}
		} finally {
			running.remove(this);
		}
	}

	/** The document of an @authority/tree[/document] path (the tree's own without one), or its child documents. */
	private Cursor query(String atPath, boolean children) {
		String tree = Uri.decode(ColumnNames.getPathSegment(1, atPath));
		String doc = ColumnNames.getPathSegment(2, atPath);
		String docId = doc == null || doc.isEmpty() ? tree : Uri.decode(doc);
		Uri treeUri = DocumentsContract.buildTreeDocumentUri(MediaPaths.getAuthorityFromPath(atPath), tree);
		Uri uri = children ? DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId) : DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
		try {
			return context.getContentResolver().query(uri, DOCUMENT_COLUMNS, null, null, null);
		} catch (RuntimeException ex) {
			Log.e("DirAndSAFScanner", "uri=" + uri, ex);
			return null;
		}
	}

	/** startDirectory, then the folder's provider flags to a FlagsListener. */
	private Object startDirectory(String path, String name, long mtime, int providerFlags, int depth, Object passAlong) {
		Object res = startDirectory(path, name, null, mtime, depth, passAlong);
		if (this instanceof FlagsListener) {
			((FlagsListener)this).onFlags(providerFlags);
		}
		return res;
	}

	/**
	 * The native walk over a document folder: in files mode the folder, its media files (every file with listAll),
	 * then its subfolders when recursive; in directory mode each subfolder, descended into when recursive. A null
	 * passAlong from startDirectory skips that folder's contents. Returns false when the walk ends.
	 */
	private boolean walkDocuments(String dir, String name, long mtime, int providerFlags, int depth, Object passAlong) {
		Object dirPass = passAlong;
		if (listFiles) {
			dirPass = startDirectory(dir, name, mtime, providerFlags, depth, passAlong);
			if (dirPass == null || cancelled) {
				return !cancelled;
			}
		}
		// a child's path: @authority/tree/ and its document id
		String base = "@" + MediaPaths.getAuthorityFromPath(dir) + "/" + ColumnNames.getPathSegment(1, dir) + "/";
		boolean go = true;
		try (Cursor c = query(dir, true)) {
			for (int pass = 0; c != null && pass < 2; pass++) { // files first, then folders
				c.moveToPosition(-1);
				while (go && !cancelled && c.moveToNext()) {
					String path = base + Uri.encode(c.getString(0));
					String childName = c.getString(1);
					long childMtime = c.getLong(3) / 1000;
					if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
						if (pass == 0) {
							continue;
						}
						if (!listFiles) {
							Object child = startDirectory(path, childName, childMtime, c.getInt(4), depth, passAlong);
							if (child != null && recursive && !cancelled) {
								go = walkDocuments(path, childName, childMtime, c.getInt(4), depth + 1, child);
							}
							go = go && !cancelled && endDirectory(path, child);
						} else if (recursive) {
							go = walkDocuments(path, childName, childMtime, c.getInt(4), depth + 1, dirPass);
						}
					} else if (pass == 0 && listFiles) {
						int type = MediaTypes.typeFromPath(childName);
						if (type >= 0 || listAll) {
							go = fileFound(path, 0, type, depth, 0, childMtime, childName, null, c.getString(2), dirPass);
						}
					}
				}
			}
		}
		if (go && listFiles && !cancelled) {
			go = endDirectory(dir, dirPass);
		}
		return go && !cancelled;
	}
}
