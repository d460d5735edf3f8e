/*
 * Checks how MediaPaths classifies paths and converts between at paths ("@authority/..."),
 * volume-relative document paths, absolute paths and content URIs. It also checks that a document
 * can be opened both by at path through SafResolver and by URI through openUriDescriptor.
 * DocsProvider serves both, from the app's files folder, by the URI's last segment.
 */
package app.activity;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaPathsTest {
	@Test
	public void classifiesAndConvertsPaths() {
		assertTrue(MediaPaths.isAtPath("@com.example.docs/tree1/doc1"));
		assertTrue(MediaPaths.isDocumentPath("1234-ABCD/Music/a.mp3"));
		assertTrue(MediaPaths.isDocumentPath("@com.example.docs/tree1/doc1"));
		assertFalse(MediaPaths.isRelativePath("@com.example.docs/tree1/doc1"));
		assertFalse(MediaPaths.isDocumentPath("/sdcard/a.mp3"));
		assertFalse(MediaPaths.isDocumentPath("content://media/external/audio/1"));
		assertTrue(MediaPaths.isContentPath("content://media/external/audio/1"));
		assertFalse(MediaPaths.isContentPath("content:"));
		assertTrue(MediaPaths.isAbsolutePath("/sdcard"));

		// a path to a document id and back to an at path
		assertEquals("primary:Music", MediaPaths.normalizePath("primary/Music"));
		assertEquals("1234-ABCD:", MediaPaths.normalizePath("1234-ABCD"));
		assertEquals("doc/a b", MediaPaths.normalizePath("@com.example.docs/tree1/doc%2Fa%20b/"));
		Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.mp3");
		// The document id primary:Music/a.mp3 is decoded and turned into a slash path; its part
		// before the colon is the volume id.
		assertEquals("primary/Music/a.mp3", MediaPaths.getAtPathFromUri(doc));
		assertEquals("primary", MediaPaths.getVolumeIdFromUri(doc));
		Uri tree = Uri.parse("content://com.example.docs/tree/t1/document/d1");
		// A tree URI from another authority becomes @authority/tree/document and has no volume id.
		assertEquals("@com.example.docs/t1/d1", MediaPaths.getAtPathFromUri(tree));
		assertNull(MediaPaths.getVolumeIdFromUri(tree));
		assertEquals("com.example.docs", MediaPaths.getAuthorityFromPath("@com.example.docs/t1/d1"));
		assertNull(MediaPaths.getAuthorityFromPath("primary/Music"));
	}

	/** Another app's document provider: serves its documents from a folder, named by document id. */
	public static class DocsProvider extends ContentProvider {
		/**
		 * Static, so the test can set it before Robolectric creates the provider.
		 */
		static File dir;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment names the file, so "music/song.mp3" and
			// ".../document/song.mp3" both reach song.mp3. For none.mp3 this throws
			// FileNotFoundException, which the test expects openUriDescriptor to turn into null.
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void opensDocumentsByPathAndUri() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		DocsProvider.dir = app.getFilesDir();
		try(FileOutputStream out = new FileOutputStream(new File(DocsProvider.dir, "song.mp3"))) {
			out.write(new byte[] { 7, 8 });
		}
		// Registered under the authority the at paths and URIs name, so they resolve to this
		// provider.
		Robolectric.setupContentProvider(DocsProvider.class, "com.example.docs");

		// The resolver is closed when the block ends.
		try(MediaPaths.SafResolver resolver = new MediaPaths.SafResolver()) {
			ParcelFileDescriptor pfd = resolver.openFile(app, "@com.example.docs/music/song.mp3", "r", null);
			try(InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
				assertArrayEquals(new byte[] { 7, 8 }, in.readAllBytes());
			}
			// an absolute path isn't the resolver's
			assertNull(resolver.openFile(app, "/sdcard/song.mp3", "r", null));
		}
		// The same file reached through a tree document URI rather than an at path.
		ParcelFileDescriptor pfd = MediaPaths.openUriDescriptor(app, Uri.parse("content://com.example.docs/tree/music/document/song.mp3"), "r", null);
		try(InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
			assertArrayEquals(new byte[] { 7, 8 }, in.readAllBytes());
		}
		assertNull(MediaPaths.openUriDescriptor(app, Uri.parse("content://com.example.docs/tree/music/document/none.mp3"), "r", null));
	}
}
