/*
 * Checks that settings exported through the app's API actions come back on import, with each test
 * going through the same path a caller would. runAction resolves the action through the manifest,
 * opens the activity it names, and then hands off to runStartedService. runStartedService takes
 * the service start that was asked for, runs HelperService on it, waits for BackgroundExecutor to
 * reach a marker task, and then drains the main looper. The export and the import in a test must
 * run in that order, since the import reads back the file the export wrote.
 */
package com.lanvobex.audioplayer.preference;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import app.activity.BackgroundExecutor;

import com.lanvobex.audioplayer.PowerampAPIActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {
	/** Runs the service start that the app asked for, as Android would, and waits for its work. */
	private static void runStartedService(Application app) throws Exception {
		// Robolectric only records service starts, so the next recorded start is taken and run
		// here; a null result fails at the next line.
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertEquals(HelperService.componentName(app), forwarded.getComponent());
		Robolectric.buildService(HelperService.class, forwarded).create().startCommand(0, 1);
		CountDownLatch done = new CountDownLatch(1);
		// The countdown is queued after startCommand, so await returns once the executor has
		// reached it; the idle afterwards runs anything posted back to the main thread.
		BackgroundExecutor.executor.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The API action as the manifest routes it, forwarded by PowerampAPIActivity, run by HelperService. */
	private static void runAction(Application app, String action, Uri data) throws Exception {
		Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtra("pak", "com.example");
		if(data != null) intent.setData(data);
		// Resolving through the package manager uses the manifest's routing for this action; a
		// missing filter leaves ri null and fails here.
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		Robolectric.buildActivity(PowerampAPIActivity.class, intent.setClassName(app, ri.activityInfo.name)).create();
		runStartedService(app);
	}

	@Test
	public void settingsGoToAFileAndComeBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = (SharedPreferences)app.getSystemService("__SharedPrefs");
		// One key of each kind, int, boolean and string, so the file must keep all three types.
		prefs.edit().putInt("played_dur", 70).putBoolean("dvc_enabled", true).putString("scan_mode", "full").commit();
		File file = new File(app.getFilesDir(), "backup.json");

		runAction(app, HelperService.ACTION_EXPORT_SETTINGS, Uri.fromFile(file));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Each key is written as an object with a type and a value, for example played_dur as
		// {"type":"int","value":70}.
		assertEquals("int", json.getJSONObject("played_dur").getString("type"));
		assertEquals(70, json.getJSONObject("played_dur").getInt("value"));

		// Clearing first and writing 20 means the import must both bring back the removed keys and
		// overwrite played_dur with 70.
		prefs.edit().clear().putInt("played_dur", 20).commit();
		runAction(app, HelperService.ACTION_IMPORT_SETTINGS, Uri.fromFile(file));
		assertEquals(70, prefs.getInt("played_dur", 0));
		assertTrue(prefs.getBoolean("dvc_enabled", false));
		assertEquals("full", prefs.getString("scan_mode", null));
		// The import also refreshes the TypedPrefs fields, not only the stored preferences.
		assertEquals(70, TypedPrefs.played_dur);
		assertTrue(TypedPrefs.dvc_enabled);
	}

	@Test
	public void withoutAUriTheAppsFileIsUsed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = (SharedPreferences)app.getSystemService("__SharedPrefs");
		prefs.edit().putInt("queue_start", 3).commit();
		// With no data URI, the file is settings.json in the app's external files folder.
		runAction(app, HelperService.ACTION_EXPORT_SETTINGS, null);
		assertTrue(new File(app.getExternalFilesDir(null), "settings.json").isFile());
		prefs.edit().putInt("queue_start", 0).commit();
		runAction(app, HelperService.ACTION_IMPORT_SETTINGS, null);
		assertEquals(3, prefs.getInt("queue_start", 0));
	}

	@Test
	public void aBadFileChangesNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = (SharedPreferences)app.getSystemService("__SharedPrefs");
		prefs.edit().putInt("played_dur", 40).commit();
		File file = new File(app.getFilesDir(), "bad.json");
		// The entry for played_dur is valid but x has the type "color", so played_dur staying 40
		// instead of 90 shows that the whole file is refused.
		Files.write(file.toPath(), "{\"played_dur\": {\"type\": \"int\", \"value\": 90}, \"x\": {\"type\": \"color\", \"value\": 1}}".getBytes(StandardCharsets.UTF_8));
		runAction(app, HelperService.ACTION_IMPORT_SETTINGS, Uri.fromFile(file));
		assertEquals(40, prefs.getInt("played_dur", 0));
		assertFalse(prefs.contains("x"));
	}

	@Test
	public void theSettingsScreensRowsExportToThePickedFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = (SharedPreferences)app.getSystemService("__SharedPrefs");
		prefs.edit().putInt("played_dur", 65).commit();
		SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		android.preference.PreferenceFragment f = SettingsScreenTest.screen(act);
		SettingsScreenTest.click(f, f.findPreference("export_settings"));
		// The export row asks for a create-document picker; the test answers it with a file URI,
		// and that result starts HelperService.
		org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());

		File file = new File(app.getFilesDir(), "picked.json");
		shadowOf(act).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		runStartedService(app);
		assertEquals(65, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getJSONObject("played_dur").getInt("value"));
	}
}
