/*
 * Runs preset scanning and the visualizer end to end. setUp puts two presets named "Author -
 * Name.milk", a text file and a zip holding one preset and one text file into the app's preset
 * folder. scan() runs MilkScanService's handler synchronously. rows() and idOf() read the results
 * back through the presets provider. The tests check what the scan stores and what it prunes, how
 * the launcher's visualizer view moves on after a tap or a track change, and how
 * VisualizerController opens presets, steps through them, imports them and changes mode.
 */
package com.lanvobex.milk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.activity.AppSettings;
import app.activity.PresetAuthority;
import app.activity.PresetFiles;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.TestFiles;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.TestScan;

import com.lanvobex.milk.VisualizerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MilkPresetsTest {
	private Application app;
	private File dir;
	private Uri presets;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		dir = PresetFiles.getDir(app);
		// The scan takes the author and the preset name from the part of the file name before and
		// after " - ".
		write(new File(dir, "Alice - Stars.milk"));
		write(new File(dir, "sub/Bob - Waves.milk"));
		write(new File(dir, "notes.txt"));
		// The preset inside the zip sits in a subfolder x, yet it is still listed, with pack.zip
		// as its container. The readme beside it is not.
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
			for(String name : new String[] {"x/Carol - Fire.milk", "x/readme.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write("[preset00]\n".getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		presets = Uri.withAppendedPath(PresetAuthority.contentUri, "milk_presets");
	}

	private static void write(File f) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "[preset00]\nzoom=1.0\n".getBytes(StandardCharsets.UTF_8));
	}

	private void scan() {
		Intent intent = new Intent("com.lanvobex.milk.ACTION_SCAN").setComponent(MilkScanService.componentName(app));
		// onHandleIntent is called directly on the created service, so the scan has finished by
		// the time scan() returns.
		Robolectric.buildService(MilkScanService.class, intent).create().get().onHandleIntent(intent);
	}

	/** "name|author|container" of each preset, in the provider's order (by name). */
	private List<String> rows() {
		List<String> out = new ArrayList<>();
		try(Cursor c = app.getContentResolver().query(presets, null, null, null, null)) {
			while(c.moveToNext()) {
				// Columns 1, 2 and 5 of the default projection hold the preset name, its author
				// and its container's name.
				out.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(5));
			}
		}
		return out;
	}

	private long idOf(String name) {
		// The column carries its table name because the joined container table also has a name
		// column.
		try(Cursor c = app.getContentResolver().query(presets, null, "milk_presets.name=?", new String[] {name}, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	@Test
	public void scanFillsThePresetTables() {
		scan();
		// Both loose files, including the one in sub/, are listed under the "<default dir>"
		// container.
		assertEquals(List.of("Fire|Carol|pack.zip", "Stars|Alice|<default dir>", "Waves|Bob|<default dir>"), rows());

		// Rows of presets and zips that are gone are removed on the next scan; the rest keep their ids.
		long stars = idOf("Stars");
		// Removes one loose preset and the whole zip, so the second scan has to drop rows from
		// both kinds of container.
		assertTrue(new File(dir, "sub/Bob - Waves.milk").delete());
		assertTrue(new File(dir, "pack.zip").delete());
		scan();
		assertEquals(List.of("Stars|Alice|<default dir>"), rows());
		assertEquals(stars, idOf("Stars"));
	}

	@Test
	public void launchersVisualizerShowsThePresetsAndMovesOnAtATapAndATrackChange() throws Exception {
		scan();
		// the player plays the first of two scanned tracks
		File music = new File(app.getFilesDir(), "Music");
		// Two tracks of one album, numbered 1 and 2, so that CMD_NEXT moves from a1 to a2.
		TestFiles.mp3(music, "01 a1.mp3", 100, "a1", "A", "A", 1, null);
		TestFiles.mp3(music, "02 a2.mp3", 100, "a2", "A", "A", 2, null);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TypedPrefs.music_folders = music.getPath();
		TestScan.run(app, new Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS"));
		// Each track the shadow player opens reports a duration of 2600 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2600, 0));
		Uri a1;
		try(Cursor c = app.getContentResolver().query(AppSettings.from(app).filesEntity.getUri(), new String[] {"folder_files._id", "folder_files.folder_id"}, "title_tag='a1'", null, null)) {
			assertTrue(c.moveToFirst());
			// The track uri is built as folders/<folder_id>/files/<file_id> from the two columns
			// just read.
			a1 = AppSettings.from(app).folders.getUri().buildUpon().appendPath(c.getString(1)).appendPath("files").appendPath(c.getString(0)).build();
		}
		Intent play = new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY).setData(a1)
				.setComponent(PlayerService.getComponentName(app));
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);

		// The visualizer reports the current preset's name as its content description, which
		// shown() polls.
		View vis = Robolectric.buildActivity(StartupActivity.class).setup().get().findViewById(R.id.np_visualizer);
		// Fire comes first because the provider orders presets by name.
		assertEquals("Fire", shown(vis, "Fire"));
		vis.performClick();
		assertEquals("Stars", shown(vis, "Stars"));
		player.withIntent(new Intent(play).putExtra("cmd", PlayerService.CMD_NEXT)).startCommand(0, 2);
		assertEquals("Waves", shown(vis, "Waves"));
	}

	/** What the visualizer shows, once its renderer thread has answered (up to 5 s) */
	private static String shown(View v, String expected) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, and idles the main looper on each pass so the
		// renderer's posted answer is delivered. When time runs out, it returns whatever is shown,
		// so the assertion reports the actual value.
		for(int i = 0; i < 500 && !expected.contentEquals(v.getContentDescription()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return v.getContentDescription().toString();
	}

	@Test
	public void nowPlayingMovesImportsAndReloads() {
		scan();
		VisualizerController vc = new VisualizerController(app, 1, 640, 480);
		// open returns 1 once the list has loaded and a preset is current.
		assertEquals(1, vc.open(presets));
		assertEquals("Fire", vc.presets.currentPreset.name);
		assertNotNull(vc.getPresetRef());

		// A preset by id (the list stays whole), then the next ones, wrapping at the end.
		assertEquals(1, vc.open(Uri.withAppendedPath(presets, Long.toString(idOf("Stars")))));
		assertEquals("Stars", vc.presets.currentPreset.name);
		assertEquals(3, vc.presets.currentPreset.count);
		assertEquals(1, vc.next(false));
		assertEquals("Waves", vc.presets.currentPreset.name);
		assertEquals(1, vc.next(false));
		assertEquals("Fire", vc.presets.currentPreset.name);
		// An unknown id lands on the first preset.
		assertEquals(1, vc.next(false));
		assertEquals(1, vc.open(Uri.withAppendedPath(presets, "999")));
		assertEquals("Fire", vc.presets.currentPreset.name);

		// Mode 0 refuses to advance by itself; a mode change reloads at the same preset.
		assertTrue(vc.setMode(0));
		assertEquals("Fire", vc.presets.currentPreset.name);
		// In mode 0, automatic advance, next(true), returns -7 and stays on Fire.
		assertEquals(-7, vc.next(true));

		// An imported preset is written to the presets folder, listed and made current.
		assertEquals(1, vc.importPreset("Dan - Rain.milk", "[preset00]\nzoom=2.0\n"));
		assertTrue(new File(dir, "Dan - Rain.milk").isFile());
		assertEquals("Rain", vc.presets.currentPreset.name);
		assertEquals("Dan", vc.presets.currentPreset.author);
		// The imported preset brings the list to four, and its name and author come from the file
		// name.
		assertEquals(4, vc.presets.currentPreset.count);
		// A file name that climbs out of the folder with ".." is refused with -1.
		assertEquals(-1, vc.importPreset("../escape.milk", "x"));

		// The advanced mode plays in shuffle order, the played preset last; the reload keeps the current preset.
		assertTrue(vc.setMode(3));
		assertEquals("Rain", vc.presets.currentPreset.name);
		// In this list of four presets, Rain is at position 3.
		assertEquals(3, vc.presets.currentPreset.position);
		vc.release();
		assertNull(vc.getPresetRef());
	}
}
