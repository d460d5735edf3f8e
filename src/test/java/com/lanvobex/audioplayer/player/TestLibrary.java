package com.lanvobex.audioplayer.player;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.TestScan;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The test's library: music files made in the test, scanned into the library by the app's own scan. */
final class TestLibrary {
	/** Each track's length, ms */
	static final int LENGTH = 10449;

	private TestLibrary() {}

	/** Music/A: a1 (art), a2, a3; Music/B: b1, b2; each track 10.45 s, tagged "<name>", "Artist <folder>", "Album <folder>" */
	static File make(Application app, byte[] art) throws Exception {
		File music = new File(app.getFilesDir(), "Music");
		TestFiles.mp3(music, "A/01 a1.mp3", 400, "a1", "Artist A", "Album A", 1, art);
		TestFiles.mp3(music, "A/02 a2.mp3", 400, "a2", "Artist A", "Album A", 2, null);
		TestFiles.mp3(music, "A/03 a3.mp3", 400, "a3", "Artist A", "Album A", 3, null);
		TestFiles.mp3(music, "B/01 b1.mp3", 400, "b1", "Artist B", "Album B", 1, null);
		TestFiles.mp3(music, "B/02 b2.mp3", 400, "b2", "Artist B", "Album B", 2, null);
		return music;
	}

	/** Scans dir into the library as the scan service does when asked to: the folder walk, then the tags */
	static void scan(Application app, File dir) {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TypedPrefs.music_folders = dir.getPath();
		TestScan.run(app, new Intent("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").putExtra("cause", "test"));
	}

	/** The shadow media player plays any file, as long as it lasts */
	static void playAnything() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}
}
