/*
 * Runs the library scanner from end to end under Robolectric. Each test writes music and playlist
 * files into a temporary folder, starts a full directory scan and runs the queued service intent,
 * then reads the results back through the app's content provider. setUp works in a fixed order: it
 * clears the scanner's static flag, makes the temporary root the only music folder and opens the
 * database. It then drains the services that have been started, so the next started service is the
 * scan itself. The playlist category URI built with (1, 0, -1) is how every test reads the entries
 * of the playlist it checks.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.activity.AppSettings;
import app.activity.DbProvider;
import app.activity.DeviceQuirks;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.TestScan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The flag is static and outlives a single test, so it is cleared here to give every test
		// the same starting state, whatever an earlier test left.
		ReflectionHelpers.setStaticField(ScanDispatcherService.class, "dbEmptyChecked", false);
		// Only files under the temporary root are in the library, so the expected lists hold just
		// what each test writes.
		DeviceQuirks.updateFolderList(new String[] { tmp.getRoot().getPath() }, false);
		((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		// Empties the record of started services, so the intent that scan() takes next is the one
		// startDirScanFull queued and not one started while the database opened.
		while(shadowOf(app).getNextStartedService() != null) {
		}
	}

	/**
	 * Creates the missing parent folders first, then writes the text as UTF-8 and returns the file
	 * so callers can use its absolute path.
	 */
	private File write(String path, String text) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private void scan() {
		// Under Robolectric this only records the service start; nothing has scanned yet.
		ScanDispatcherService.startDirScanFull(app, "test", false, false, false, false, false, false, false, false);
		// The recorded intent is handed to TestScan.run, and the assertions after scan() rely on
		// the results being in the database when it returns.
		TestScan.run(app, shadowOf(app).getNextStartedService());
	}

	/**
	 * Collects one column of every row in cursor order, and the tests compare it with ordered
	 * lists, so row order is part of what they check.
	 */
	private List<String> rows(Uri uri, String column) {
		List<String> out = new ArrayList<>();
		try(Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
			while(c.moveToNext()) out.add(c.getString(0));
		}
		return out;
	}

	@Test
	public void scannedPlaylistsAreImportedAndFollowTheirFiles() throws IOException {
		write("Rock/a.mp3", "a");
		write("Rock/b.mp3", "b");
		String pop = write("Pop/c.mp3", "c").getPath();
		// The file starts with a byte order mark and holds a titled stream line, a relative entry
		// climbing to Rock, a Windows-style path, an absolute path to c.mp3 and an entry with no
		// file. The four expected names show that the missing entry is dropped and that the
		// Windows path still yields b.mp3.
		File mix = write("Lists/mix.m3u8", "\uFEFF#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.example/live\n../Rock/a.mp3\nC:\\Music\\Rock\\b.mp3\n"
				+ pop + "\nmissing.mp3\n");
		// A PLS playlist with one entry for the same c.mp3, so both playlist formats are imported
		// in one scan.
		write("Lists/old.pls", "[playlist]\nFile1=" + pop + "\nNumberOfEntries=1\n");
		scan();

		AppSettings library = AppSettings.from(app);
		// Playlists are listed by file name without extension, mix before old.
		assertEquals(List.of("mix", "old"), rows(library.playlists.getUri(), "playlists.playlist"));
		Uri mixEntries = library.playlists.buildCategoryUri(1, 0, -1).build();
		// Entries in the file's order, resolved against the library; the stream kept as a track of its own
		assertEquals(List.of("http://radio.example/live", "a.mp3", "b.mp3", "c.mp3"), rows(mixEntries, "folder_files.name"));
		assertEquals("Radio One", rows(mixEntries, "folder_files.title_tag").get(0));
		// The flt filter narrows the list to mix, whose count includes the stream: one stream plus
		// three files gives 4.
		assertEquals(List.of("4"), rows(library.playlists.getUri().buildUpon().appendQueryParameter("flt", "mix").build(), "playlists.num_files"));

		// A changed file is parsed again; a playlist whose file is gone is removed
		Files.write(mix.toPath(), ("#EXTM3U\n" + pop + "\n").getBytes(StandardCharsets.UTF_8));
		// The modification time is pushed a minute ahead, so the rewrite counts as a change even
		// if it lands in the same timestamp as the first write.
		assertTrue(mix.setLastModified(System.currentTimeMillis() + 60000));
		assertTrue(new File(tmp.getRoot(), "Lists/old.pls").delete());
		scan();
		assertEquals(List.of("mix"), rows(library.playlists.getUri(), "playlists.playlist"));
		// The new content replaces the old entries, leaving only c.mp3.
		assertEquals(List.of("c.mp3"), rows(mixEntries, "folder_files.name"));
	}

	@Test
	public void chosenFoldersAreNamedByTheirLastSegmentAndClimbingEntriesResolve() throws IOException {
		write("Extra/e1.mp3", "e");
		write("Music/m.mp3", "m");
		// From Music/Lists, ../../ climbs to the temporary root, so the entry points into the
		// other chosen folder, Extra.
		write("Music/Lists/up.m3u", "../../Extra/e1.mp3\n");
		// as the music folders screen stores them, ending with '/'
		DeviceQuirks.updateFolderList(new String[] { tmp.getRoot() + "/Extra/", tmp.getRoot() + "/Music/" }, false);
		scan();

		AppSettings library = AppSettings.from(app);
		// The trailing '/' doesn't leave an empty last segment: the folders are named Extra and
		// Music.
		assertEquals(List.of("Extra", "Music"), rows(library.folders.getUri(), "folders.name"));
		assertEquals(List.of("e1.mp3"), rows(library.playlists.buildCategoryUri(1, 0, -1).build(), "folder_files.name"));
	}

	@Test
	public void erasingTagsLeavesStreamRows() throws IOException {
		// A playlist with only a titled stream, so the only row it adds is the stream's.
		write("mix.m3u8", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.example/live\n");
		scan();
		// The stream row must keep its title from the EXTINF line through this tag scan.
		ScanDispatcherService.startTagScan(app, "test", true, false, 0);
		TestScan.run(app, shadowOf(app).getNextStartedService());
		assertEquals(List.of("Radio One"), rows(AppSettings.from(app).playlists.buildCategoryUri(1, 0, -1).build(), "folder_files.title_tag"));
	}
}
