package com.lanvobex.audioplayer.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Another app's documents provider (authority com.example.docs): the files under dir, each document's id its path
 * under dir (the granted tree "root1" is dir/root1). A folder named in flags has those provider flags (__flags); a
 * listing of the folder cancelOn first brings the storage unmount broadcast, as if the volume went away. Tests that use
 * it take the BundleQuery shadow.
 */
public class TestDocuments extends DocumentsProvider {
	public static final String AUTHORITY = "com.example.docs";
	static File dir;
	static String cancelOn;
	public static final HashMap<String, Integer> flags = new HashMap<>();

	/** Registers the provider over dir; returns the granted tree's uri. */
	public static Uri register(File dir) {
		TestDocuments.dir = dir;
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(TestDocuments.class).create(info);
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root1");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private Cursor rows(String[] projection, File... files) {
		MatrixCursor c = new MatrixCursor(projection);
		for (File f : files) {
			String id = dir.toPath().relativize(f.toPath()).toString();
			c.newRow().add("document_id", id).add("_display_name", f.getName())
					.add("mime_type", f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "audio/mpeg")
					.add("last_modified", f.lastModified()).add("__flags", flags.get(f.getName()));
		}
		return c;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		return new MatrixCursor(projection);
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) {
		return rows(projection, new File(dir, documentId));
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
		if (parentDocumentId.equals(cancelOn)) {
			new StorageBroadcastReceiver().onReceive(getContext(), new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(dir)));
		}
		File[] files = new File(dir, parentDocumentId).listFiles();
		java.util.Arrays.sort(files);
		return rows(projection, files);
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return documentId.startsWith(parentDocumentId + "/");
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(dir, documentId), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Android hands every query to a provider in the Bundle form, the only one a DocumentsProvider takes; Robolectric's
	 * ContentResolver calls the older form, which this passes on as Android does.
	 */
	@Implements(DocumentsProvider.class)
	public static class BundleQuery {
		@RealObject
		DocumentsProvider provider;

		@Implementation
		protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return provider.query(uri, projection, (android.os.Bundle)null, null);
		}
	}
}
