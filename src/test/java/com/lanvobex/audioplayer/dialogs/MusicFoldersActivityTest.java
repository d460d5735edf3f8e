/*
 * Robolectric tests of the music folders screen, driven through its list adapter. setUp makes
 * three folders under external storage and sets Music as the chosen folder. It then builds the
 * activity and waits for its loads. The helpers find a row by folder name, build that row's view
 * and click it or set its checkbox, and settle after each opening so background listings have
 * reached the adapter. The tests walk the tree, save chosen folders and check the stored list and
 * scan service. One follows a provider tree picked through "Add folder" from scan to playback.
 * TypedPrefs.music_folders is static and is reset in setUp.
 */
package com.lanvobex.audioplayer.dialogs;

import app.activity.AppSettings;
import app.activity.BackgroundExecutor;
import app.activity.DeviceQuirks;
import app.activity.FolderTreeAdapter;
import app.activity.TitleFormatter;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.LibraryScanTest;
import com.lanvobex.audioplayer.scanner.TestDocuments;
import com.lanvobex.audioplayer.scanner.TestScan;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.AlertDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDocuments.BundleQuery.class)
public class MusicFoldersActivityTest {
	/**
	 * External storage path; every expected folder path in the asserts is built on it.
	 */
	private String root;
	private MusicFoldersActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		root = Environment.getExternalStorageDirectory().getPath();
		// mkdirs must return true, so each folder has to be newly made; the two Music subfolders
		// also create Music itself.
		for (String dir : new String[] { "Music/Rock", "Music/Jazz", "Podcasts" }) {
			assertTrue(new File(root, dir).mkdirs());
		}
		// Clears a static value a previous test may have left, so the stored list starts from the
		// single Music folder given on the next line; a later test expects it to still read root +
		// "/Music/".
		TypedPrefs.music_folders = null;
		DeviceQuirks.updateFolderList(new String[] { root + "/Music/" }, false);
		// setup() takes the activity through create, start and resume, so its views exist and its
		// first load is already queued.
		ActivityController<MusicFoldersActivity> c = Robolectric.buildActivity(MusicFoldersActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MusicFoldersActivity.class)).setup();
		activity = c.get();
		list = activity.findViewById(R.id.children);
		settle();
	}

	/** Lets the background loads finish and their results reach the screen. */
	private void settle() throws Exception {
		// Runs main-looper tasks due within 200 ms, so loads posted with a short delay get handed
		// to the executor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		CountDownLatch done = new CountDownLatch(1);
		// The latch is counted down by a task queued after the loads. Waiting on it, and failing
		// after 10 s, relies on the executor running earlier tasks first. The final idle then
		// delivers their results to the adapter.
		BackgroundExecutor.executor.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the index of the first row whose item has this name, comparing with equals. A
	 * missing name throws an AssertionError carrying the name, so the test fails there and not
	 * later on a bad index.
	 */
	private int row(String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((FolderTreeAdapter.FolderItem)adapter.getItem(i)).name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Builds a fresh row view with no view to reuse, so clicks and checkbox changes go through the
	 * adapter's own listeners even when the row is off screen.
	 */
	private View view(String name) {
		return list.getAdapter().getView(row(name), null, list);
	}

	private FolderTreeAdapter.FolderItem item(String name) {
		return (FolderTreeAdapter.FolderItem)list.getAdapter().getItem(row(name));
	}

	/** Opens the folder's row (loading its subfolders when they aren't yet). */
	private void open(String name) throws Exception {
		// Opening may load subfolders in the background, so the rows are only read after settle.
		view(name).performClick();
		settle();
	}

	/**
	 * The asserts that follow read item().checked, so this relies on the checkbox listener writing
	 * the change back to the adapter's item.
	 */
	private void check(String name, boolean checked) {
		((CheckBox)view(name).findViewById(R.id.folder_check)).setChecked(checked);
	}

	/** "Add folder": its first use explains in a dialog, whose button opens the system's folder picker */
	private org.robolectric.shadows.ShadowActivity.IntentForResult addFolder() {
		// The idle lets the click's posted work start the explanation dialog.
		activity.findViewById(R.id.add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first started activity is the explanation dialog, recognised by its EXTRA_TITLE.
		Intent hint = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.folders_provider_select), hint.getCharSequenceExtra("EXTRA_TITLE").toString());
		// The dialog is a separate activity built from that intent; pressing its positive button
		// makes the folders screen start the picker for a result.
		Robolectric.buildActivity(AlertDialogActivity.class, hint).setup().get().findViewById(R.id._button_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void showsStorageRootAndFolderTreeFromTheFileSystem() throws Exception {
		assertEquals(View.VISIBLE, list.getVisibility());
		// Before any row is opened only the storage root is listed.
		assertEquals(1, list.getAdapter().getCount());
		FolderTreeAdapter.FolderItem storage = (FolderTreeAdapter.FolderItem)list.getAdapter().getItem(0);
		assertEquals(root, storage.path);
		assertFalse(storage.checked);
		assertEquals(2, storage.count); // the chosen Music folder and its subfolders, not listed yet

		open(storage.name);
		// Three rows: the storage root, Music and Podcasts. Opened children appear in the same
		// flat list under their parent.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(item("Music").checked);
		assertFalse(item("Podcasts").checked);
		assertTrue(item("Music").needsLoad); // has subfolders, not listed yet

		open("Music");
		// Opening Music adds Jazz and Rock, giving five rows.
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(item("Jazz").checked); // a chosen folder includes its subfolders
		assertTrue(item("Rock").checked);
		assertFalse(item("Music").needsLoad);
	}

	@Test
	public void savingChosenFoldersStoresTheTopmostAndStartsScan() throws Exception {
		open(((FolderTreeAdapter.FolderItem)list.getAdapter().getItem(0)).name);
		open("Music");

		// unchecking a subfolder unchecks its parent: only the sibling stays chosen
		check("Rock", false);
		assertFalse(item("Music").checked);
		assertTrue(item("Jazz").checked);
		// Podcasts becomes a second chosen top-level folder beside Jazz.
		check("Podcasts", true);

		activity.findViewById(R.id.save).performClick();
		// Only the topmost chosen folders are stored, newline-separated and each ending in "/".
		// Music is no longer checked, so Jazz is stored on its own.
		assertEquals(root + "/Music/Jazz/\n" + root + "/Podcasts/", TypedPrefs.music_folders);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// Saving starts the scan service; its intent is taken from the application's started
		// services.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.lanvobex.audioplayer.ACTION_SCAN_DIRS", scan.getAction());
		assertTrue(scan.getBooleanExtra("scanProviders", false));
	}

	@Test
	public void savingWithNoFolderChosenShowsErrorAndSuggestionShowsRestartPrompt() throws Exception {
		open(((FolderTreeAdapter.FolderItem)list.getAdapter().getItem(0)).name);
		// With Music unchecked nothing is chosen, so saving must fail.
		check("Music", false);
		activity.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// The failed save leaves the value from setUp untouched.
		assertEquals(root + "/Music/", TypedPrefs.music_folders);
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertNotNull(dialog);
		assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(activity.getString(R.string.folders_save_error), dialog.getCharSequenceExtra("EXTRA_TITLE").toString());

		// under scoped storage the service's suggestion brings the restart prompt for direct file access
		MsgBus.Helper.fromContextOrThrow(activity, R.id.service).dispatch(null, R.id.msg_folder_saf_suggest, 0, 0, null);
		// Idling delivers the dispatched message and starts the prompt dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.device), prompt.getCharSequenceExtra("EXTRA_TITLE").toString());

		// "Add folder" opens the system's folder picker, whose pick the screen takes with a lasting grant
		org.robolectric.shadows.ShadowActivity.IntentForResult picker = addFolder();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The request code the screen uses for the tree picker; a result must arrive with it for
		// the pick to be taken.
		assertEquals(20002, picker.requestCode);
	}

	@Test
	public void providerFolderChosenOnTheScreenIsWalkedIntoTheLibrary() throws Exception {
		// The docs folder backs the test document provider once TestDocuments.register serves it
		// as a tree.
		File docs = new File(root, "docs");
		LibraryScanTest.tag(LibraryScanTest.mp3(new File(docs, "root1/Albums/Live/a.mp3")), "Far", "Band", null);
		assertTrue(new File(docs, "root1/Flat/Inner").mkdirs());
		TestDocuments.flags.put("Flat", 1); // the provider lists this folder flat
		Uri tree = TestDocuments.register(docs);

		// picked with Add folder: kept with a lasting grant, and the granted tree is a root of the screen
		shadowOf(activity).receiveResult(addFolder().intent, Activity.RESULT_OK, new Intent().setData(tree));
		settle();
		// Provider folders are addressed as "@" + authority + "/" + root + "/" rather than as file
		// paths.
		assertEquals("@com.example.docs/root1/", item("root1").path);
		assertTrue(item("root1").checked);
		open("root1");
		assertTrue(item("Albums").needsLoad);
		// Flat has a subfolder (Inner), yet the flat listing means it needs no further load,
		// unlike Albums.
		assertFalse(item("Flat").needsLoad);

		activity.findViewById(R.id.save).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// TestScan.run executes the scan intent started by the save.
		TestScan.run(app, shadowOf(app).getNextStartedService());
		Uri track;
		try (Cursor c = app.getContentResolver().query(AppSettings.from(app).filesEntity.getUri(), new String[] { "title_tag", "folder_files.file_path",
				"folder_files._id" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Far", c.getString(0));
			// The stored path is the tree's path followed by the document id with its slashes
			// encoded as %2F.
			assertEquals("@com.example.docs/root1/root1%2FAlbums%2FLive%2Fa.mp3", c.getString(1));
			track = ContentUris.withAppendedId(AppSettings.from(app).filesEntity.getUri(), c.getLong(2));
		}

		// opened from the library with the open-to-play command, it plays from its document through the provider
		Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, "root1/Albums/Live/a.mp3");
		// The shadow player only knows a 1000 ms media for the document URI under the tree.
		// Playback reaching the playing state therefore shows the track was opened through the
		// provider, not as a file.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(app, doc, null)) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		Robolectric.buildService(PlayerService.class, new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY)
				.setData(track)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		StateBus state = StateBus.Helper.fromContextMainThOrThrow(app, R.id.stateBusServiceId);
		assertEquals("Far", ((TitleFormatter)state.getObjectState(R.id.state_current_track)).track.title);
		assertEquals(R.id.statePlaying, state.getIntState(R.id.playbackState));
	}
}
