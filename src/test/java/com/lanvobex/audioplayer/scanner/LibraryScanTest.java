/*
 * Robolectric tests of library scanning. They cover the dir scan that adds and drops files, the
 * tag scan that follows it, the tag writer, a provider-backed tag reader and the media-mount
 * receiver. setUp points the folder list at a temporary folder and removes the scan intents the
 * new database queued, so each test sees only the intents it starts itself. runStartedService does
 * Android's part: it takes the next started intent and hands it to a new ScanDispatcherService. A
 * dir scan queues the tag scan as the next intent, so tests that need tags read call it twice. mp3
 * and tag build small MP3 files with jaudiotagger tags, and TrackProvider with the DetachableFd
 * shadow serves one track as another app's provider would.
 */
package com.lanvobex.audioplayer.scanner;

import app.activity.AppSettings;
import app.activity.DbProvider;
import app.activity.DeviceQuirks;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LibraryScanTest.DetachableFd.class, TestDocuments.BundleQuery.class })
public class LibraryScanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// static state that outlives a test's Application
		ReflectionHelpers.setStaticField(ScanDispatcherService.class, "dbEmptyChecked", false);
		// Every test scans the temporary folder unless it sets its own folder list.
		DeviceQuirks.updateFolderList(new String[] { tmp.getRoot().getPath() }, false);
		// creating the library database asks for a first scan
		((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		// Each call removes one queued intent, and the loop stops when none is left.
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/** 20 frames of MPEG-1 layer III silence (128 kbit/s, 44.1 kHz, stereo): 0.52 s. */
	public static File mp3(File file) throws IOException {
		file.getParentFile().mkdirs();
		// 417 bytes is one frame at 128 kbit/s and 44.1 kHz: 144 × 128000 / 44100 ≈ 417.96,
		// truncated. Only the header bytes are set, and the rest stays zero.
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 20 frames × 1152 samples / 44100 Hz ≈ 0.522 s, which the scan later reports as about
			// 522 ms.
			for (int i = 0; i < 20; i++) {
				out.write(frame);
			}
		}
		return file;
	}

	// Writes the title, the artist, the fixed album 'Album' and track 2, plus PNG cover bytes when
	// art is not null, then commits the tag to the file.
	public static void tag(File file, String title, String artist, byte[] art) throws Exception {
		AudioFile af = AudioFileIO.read(file);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, "Album");
		tag.setField(FieldKey.TRACK, "2");
		if (art != null) {
			org.jaudiotagger.tag.images.Artwork artwork = ArtworkFactory.getNew();
			artwork.setBinaryData(art);
			artwork.setMimeType("image/png");
			tag.setField(artwork);
		}
		af.commit();
	}

	/** Delivers the next intent the app started to the service, as Android would, and returns it. */
	private Intent runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// The assertion fails if nothing was started.
		assertNotNull(intent);
		// The service gets its create and destroy calls around the one intent it handles.
		ScanDispatcherService service = Robolectric.buildService(ScanDispatcherService.class, intent).create().get();
		service.onHandleIntent(intent);
		service.onDestroy();
		return intent;
	}

	private Cursor tracks() {
		// Sorting by title_tag lets the tests read tracks in title order.
		return app.getContentResolver().query(AppSettings.from(app).filesEntity.getUri(),
				new String[] { "title_tag", "artist_tag", "album_tag", "track_tag", "duration", "aa_status" }, null, null, "title_tag");
	}

	@Test
	public void dirScanPutsFilesInLibraryThenTagScanReadsTags() throws Exception {
		tag(mp3(new File(tmp.getRoot(), "Rock/01 one.mp3")), "First", "Band", new byte[] { (byte)0x89, 'P', 'N', 'G', 0, 1, 2, 3 });
		tag(mp3(new File(tmp.getRoot(), "Rock/Live/two.mp3")), "Second", "Band", null);
		mp3(new File(tmp.getRoot(), "Pop/untagged.mp3"));
		new File(tmp.getRoot(), "Pop/notes.txt").createNewFile();

		// This starts a full dir scan; its service runs first and queues the tag scan.
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		Intent dirs = runStartedService();
		assertEquals("com.lanvobex.audioplayer.ACTION_SCAN_DIRS", dirs.getAction());
		Intent tags = shadowOf(app).peekNextStartedService();
		assertEquals("com.lanvobex.audioplayer.ACTION_SCAN_TAGS", tags.getAction());
		// The three mp3 files are counted and notes.txt is not.
		assertEquals(3, tags.getIntExtra("pre_scan_files", 0));
		assertTrue(tags.getBooleanExtra("dbWasEmpty", false));
		runStartedService();
		// Scan state is 0 once both services have run.
		assertEquals(0, ScanDispatcherService.getScanState());

		try (Cursor c = tracks()) {
			assertEquals(3, c.getCount());
			c.moveToFirst();
			assertEquals("First", c.getString(c.getColumnIndexOrThrow("title_tag")));
			assertEquals("Band", c.getString(c.getColumnIndexOrThrow("artist_tag")));
			assertEquals(522, c.getInt(c.getColumnIndexOrThrow("duration")), 2);
			// The first file carries cover art and is marked 1; the second has no art and is
			// marked 0.
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("aa_status")));
			c.moveToNext();
			assertEquals("Second", c.getString(c.getColumnIndexOrThrow("title_tag")));
			assertEquals(0, c.getInt(c.getColumnIndexOrThrow("aa_status")));
			c.moveToNext();
			// An untagged file is titled by its file name.
			assertEquals("untagged.mp3", c.getString(c.getColumnIndexOrThrow("title_tag")));
		}
		// the tagged album and artist are library categories with their files
		try (Cursor c = app.getContentResolver().query(AppSettings.from(app).albums.getUri(), null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Album", c.getString(c.getColumnIndexOrThrow("album")));
			// 'Album' holds the two tagged files.
			assertEquals(2, c.getInt(c.getColumnIndexOrThrow("num_files")));
		}

		// a file removed from the folders leaves the library on the next scan
		assertTrue(new File(tmp.getRoot(), "Pop/untagged.mp3").delete());
		// Both services run again: the dir scan, then the tag scan it queues.
		ScanDispatcherService.startDirScanFull(app, "test", false, true, false, false, false, false, false, true);
		runStartedService();
		runStartedService();
		try (Cursor c = tracks()) {
			assertEquals(2, c.getCount());
		}
	}

	@Test
	public void scanIsSkippedWhenLibraryNotEmptyOnShutdownOrWithoutPermission() throws Exception {
		mp3(new File(tmp.getRoot(), "a.mp3"));
		// The library is empty here, so with this flag set both the dir scan and the tag scan
		// still run.
		ScanDispatcherService.startDirScanFull(app, "test", true, false, false, false, false, false, false, true);
		runStartedService();
		runStartedService();
		try (Cursor c = tracks()) {
			assertEquals(1, c.getCount());
		}

		// onlyIfEmpty: the library has a track now
		mp3(new File(tmp.getRoot(), "b.mp3"));
		ScanDispatcherService.startDirScanFull(app, "test", true, false, false, false, false, false, false, true);
		runStartedService();
		// The dir service returns without queueing a tag scan, so b.mp3 isn't added yet.
		assertNull(shadowOf(app).getNextStartedService());

		// the app is shutting down
		StateBus state = ((StateBus.StateBusProvider)app).getStateBus(R.id.producer_main_ui);
		((SimpleStateBus)state).setState(R.id.state_app_shutting_down, true);
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		runStartedService();
		assertNull(shadowOf(app).getNextStartedService());
		((SimpleStateBus)state).setState(R.id.state_app_shutting_down, false);

		// before Android 13 the storage permission is needed
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static field, so it is restored in finally for the tests that follow.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		try {
			ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
			runStartedService();
			// Without the storage permission, nothing follows the dir service.
			assertNull(shadowOf(app).getNextStartedService());
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
			runStartedService();
			runStartedService();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		try (Cursor c = tracks()) {
			// b.mp3 from earlier now joins a.mp3.
			assertEquals(2, c.getCount());
		}
	}

	@Test
	public void storageMountBroadcastStartsRescan() throws Exception {
		// The intent is limited to this package, so only the app's own receiver resolves.
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(tmp.getRoot())).setPackage(app.getPackageName());
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(mounted, 0);
		assertEquals(1, receivers.size());
		// The receiver is created by reflection and called directly, without sending a broadcast.
		BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
		receiver.onReceive(app, mounted);
		Intent scan = shadowOf(app).getNextStartedService();
		assertEquals("com.lanvobex.audioplayer.ACTION_SCAN_DIRS", scan.getAction());
	}

	@Test
	public void tagWriterWritesTagsThatTheNextScanReads() throws Exception {
		File file = mp3(new File(tmp.getRoot(), "song.mp3"));
		TagAndMeta edited = new TagAndMeta();
		// The title 'Edited', the album 'Record' and track number 1003 are written, and the scan
		// must read them back unchanged.
		edited.setTags("Edited", "Someone", null, "Record", null, null, null, null, null, 1003, 1999);
		assertTrue(TagWriter.supportsTagWrite(1));
		assertTrue(TagWriter.native_write_tags(file.getPath(), 1, edited));

		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		runStartedService();
		runStartedService();
		try (Cursor c = tracks()) {
			c.moveToFirst();
			assertEquals("Edited", c.getString(c.getColumnIndexOrThrow("title_tag")));
			assertEquals("Record", c.getString(c.getColumnIndexOrThrow("album_tag")));
			assertEquals(1003, c.getInt(c.getColumnIndexOrThrow("track_tag")));
		}
		// Writing to a file that doesn't exist returns false.
		assertFalse(TagWriter.native_write_tags(new File(tmp.getRoot(), "missing.mp3").getPath(), 1, edited));
	}

	/** A music app's provider: the tags of one track and its cover. */
	public static class TrackProvider extends ContentProvider {
		/**
		 * The test sets cover before the provider is queried; opened holds the RandomAccessFile
		 * that owns the served descriptor.
		 */
		static File cover;
		static java.io.RandomAccessFile opened;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// 200 floats alternate 0.5 and 1 as raw bytes; the reader is expected to return 100
			// values starting at 1.
			java.nio.ByteBuffer wave = java.nio.ByteBuffer.allocate(200 * 4);
			for (int i = 0; i < 200; i++) {
				wave.putFloat(i % 2 == 0 ? 0.5f : 1f);
			}
			Object[] values = { "Remote", 185000, "comment", 1, "Far", "Away", 2001, null, null, "Jazz", 4, wave.array(),
					48000, 2, 320000, 16, "la la" };
			MatrixCursor c = new MatrixCursor(projection);
			// Values go to columns by position. Arrays.copyOf cuts the row to the projection's
			// length or pads it with nulls, so a projection without the last column drops the
			// lyrics 'la la'.
			c.addRow(java.util.Arrays.copyOf(values, projection.length));
			return c;
		}

		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws java.io.FileNotFoundException {
			try {
				opened = new java.io.RandomAccessFile(cover, "r");
				// The descriptor spans the whole cover file from offset 0; here that is the empty
				// file from tmp.newFile, so the length is 0.
				return new AssetFileDescriptor(new ParcelFileDescriptor(opened.getFD()), 0, cover.length());
			} catch (IOException e) {
				// The IOException is rethrown as FileNotFoundException, the one checked exception
				// this override may throw.
				throw new java.io.FileNotFoundException(e.toString());
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Robolectric can't take the raw descriptor out of a ParcelFileDescriptor (detachFd); this does it as Android does. */
	@Implements(className = "libcore.io.IoUtils", isInAndroidSdk = false)
	public static class DetachableFd extends org.robolectric.shadows.ShadowIoUtils {
		@Implementation
		protected static int acquireRawFd(java.io.FileDescriptor fd) {
			// Reads FileDescriptor's private int fd and sets it to -1, so the object no longer
			// holds the number and the caller owns it.
			int res = ReflectionHelpers.getField(fd, "fd");
			ReflectionHelpers.setField(fd, "fd", -1);
			return res;
		}
	}

	@Test
	public void providerTrackTagsAndCoverAreRead() throws Exception {
		// An empty file in the temporary folder serves as the cover.
		TrackProvider.cover = tmp.newFile("cover.png");
		// Registers TrackProvider under com.example.music so that the reader's
		// '@com.example.music/...' path reaches it.
		Robolectric.setupContentProvider(TrackProvider.class, "com.example.music");
		try (TagReader reader = new TagReader(app)) {
			int res = reader.scan("@com.example.music/tree1/track5", null, 1, 0x10 | 0x20 | 0x200);
			// For these flags, the result reports that tags, properties and a cover were found.
			assertEquals(TagAndMeta.HAS_TAG | TagAndMeta.HAS_PROPERTIES | TagAndMeta.HAS_AA, res);
			TagAndMeta tags = reader.tagAndMeta;
			assertEquals("Remote", tags.title);
			assertEquals("Away", tags.album);
			assertEquals("la la", tags.lyrics);
			assertEquals(185000, tags.durationMS);
			assertEquals(48000, tags.sampleRate);
			assertEquals(100, tags.wave.length);
			assertEquals(1f, tags.wave[0], 0);
			assertTrue(tags.hasAA());
			// The cover descriptor is taken out of the TagAndMeta, so the test closes it itself.
			int fd = tags.detachAAFD();
			assertTrue(fd >= 0);
			com.lanvobex.audioplayer.jni.NativeUtils.native_close_fd(fd);

			// without the lyrics bit the lyrics column isn't asked for; with 0x100 the cover is only reported
			res = reader.scan("@com.example.music/tree1/track5", null, 1, 0x100);
			assertEquals(TagAndMeta.HAS_TAG | TagAndMeta.HAS_AA, res);
			assertNull(reader.tagAndMeta.lyrics);
			assertFalse(reader.tagAndMeta.hasAA());
		}
	}

	@Test
	public void cancelledRescanKeepsTheLibrary() throws Exception {
		mp3(new File(tmp.getRoot(), "docs/root1/X/a.mp3"));
		mp3(new File(tmp.getRoot(), "docs/root1/Y/b.mp3"));
		// TestDocuments serves the docs folder, and the folder list then names root1 under
		// com.example.docs in '@authority/path' form.
		TestDocuments.register(new File(tmp.getRoot(), "docs"));
		DeviceQuirks.updateFolderList(new String[] { "@com.example.docs/root1/" }, false);
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		TestScan.run(app, shadowOf(app).getNextStartedService());
		try (Cursor c = tracks()) {
			assertEquals(2, c.getCount());
		}

		// the volume goes away while the rescan walks X: Y, not walked, stays
		TestDocuments.cancelOn = "root1/X";
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		TestScan.run(app, shadowOf(app).getNextStartedService());
		try (Cursor c = tracks()) {
			// Both tracks are still in the library after the cancelled rescan.
			assertEquals(2, c.getCount());
		}
	}

	@Test
	public void folderDroppedAndRescannedInTheSameSecondGoes() throws Exception {
		// Two folders with one file each are scanned; then the list keeps only a, and a second
		// scan runs right after the first.
		String a = mp3(new File(tmp.getRoot(), "a/1.mp3")).getParent(), b = mp3(new File(tmp.getRoot(), "b/2.mp3")).getParent();
		DeviceQuirks.updateFolderList(new String[] { a + "/", b + "/" }, false);
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		TestScan.run(app, shadowOf(app).getNextStartedService());
		DeviceQuirks.updateFolderList(new String[] { a + "/" }, false);
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, true);
		TestScan.run(app, shadowOf(app).getNextStartedService());
		try (Cursor c = app.getContentResolver().query(AppSettings.from(app).folders.getUri(), new String[] { "folders.name" }, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			// Only folder a is left, even though both scans ran back to back.
			assertEquals("a", c.getString(0));
		}
	}

	@Test
	public void tagScanReadsEveryFileOfALibraryLargerThanACursorWindow() {
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		// under a long folder path 3000 files' rows fill more than one cursor window
		String folder = tmp.getRoot() + "/" + "Music ".repeat(150) + "/";
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, num_files) VALUES (1, 'Music', ?, ?, 3000)", new Object[] { folder, folder });
		for (int i = 0; i < 3000; i++) {
			// Each row gets only a name, a track number and a folder; tag_status is left to the
			// table.
			db.execSQL("INSERT INTO folder_files (name, track_number, folder_id) VALUES (?, 0, 1)", new Object[] { i + ".mp3" });
		}
		ScanDispatcherService.startTagScan(app, "test", false, false, 0);
		TestScan.run(app, shadowOf(app).getNextStartedService());
		// No row still has tag_status 0, so the scan reached rows past the first window.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "folder_files", "tag_status=0"));
	}
}
