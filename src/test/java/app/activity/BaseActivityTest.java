/*
 * Checks BaseActivity's shared jobs on AlertDialogActivity: the static registry of top and
 * settings activities, window flags taken from AppSettings2's static fields, search and volume key
 * handling, the media controller taken from the session on the core service bus, and the document
 * pickers whose answers are posted on the main message bus. start() builds an activity and runs it
 * to resumed. AppSettings2's fields are static and read by every activity built afterwards, so
 * they are reset after each test.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.AlertDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BaseActivity's jobs, on the app's dialog activity (a BaseActivity from the manifest) */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void resetSettings() {
		AppSettings2.keep_screen_on = false;
		AppSettings2.hide_status_bar = false;
	}

	private static ActivityController<AlertDialogActivity> start() {
		return Robolectric.buildActivity(AlertDialogActivity.class).setup();
	}

	@Test
	public void registryKnowsTheTopActivities() {
		final ActivityController<AlertDialogActivity> first = start();
		final ActivityController<AlertDialogActivity> second = start();
		// The most recently started activity is on top; finishing it makes the earlier one top
		// again.
		assertSame(second.get(), BaseActivity.getTopActivity());
		second.get().finish();
		assertSame(first.get(), BaseActivity.getTopActivity());

		// Settings activities are registered apart from the general registry and read back by
		// their own getter.
		BaseActivity.registerSettingsActivity(first.get());
		assertSame(first.get(), BaseActivity.getTopSettingsActivity());
		// finishActivities(true) finishes what is left and empties both the general registry and
		// the settings one.
		BaseActivity.finishActivities(true);
		assertTrue(first.get().isFinishing());
		assertNull(BaseActivity.getTopActivity());
		assertNull(BaseActivity.getTopSettingsActivity());
	}

	@Test
	public void windowFollowsSettings() {
		AppSettings2.keep_screen_on = true;
		AppSettings2.hide_status_bar = true;
		// The settings are set before start(), so the flags the activity applies while it is
		// created can be read from its window.
		final WindowManager.LayoutParams attrs = start().get().getWindow().getAttributes();
		assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Hiding the status bar also lets the window extend into the display cutout at its short
		// edges.
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attrs.layoutInDisplayCutoutMode);

		AppSettings2.keep_screen_on = false;
		AppSettings2.hide_status_bar = false;
		// A new activity built after the reset no longer keeps the screen on.
		assertEquals(0, start().get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void searchTogglesPlayerMenuAndVolumeKeysChangeMusicVolume() {
		final AlertDialogActivity act = start().get();
		final List<Integer> got = new ArrayList<>();
		MsgBus.Helper.subscribeTo(app, R.id.core_state_bus, (b, what, a1, a2, obj) -> got.add(what));
		// The search key is consumed and sends exactly one message on the core state bus: toggle
		// the player menu.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals(List.of(R.id.state_toggle_player_menu), got);

		final AudioManager am = app.getSystemService(AudioManager.class);
		// Starting at 5 makes a single step visible both ways: up to 6, then back to 5 from the
		// down key alone.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(act.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void mediaControllerFollowsTheSessionOnTheStateBus() {
		final StateBus state = StateBus.Helper.fromContextMainThOrThrow(app, R.id.core_service);
		final MediaObjectState media = new MediaObjectState();
		// The session is put on the bus before the activity starts, so the activity picks it up as
		// it starts.
		media.sessionCompat = new MediaSessionCompat(app, "player");
		((SimpleStateBus)state).setState(R.id.mdr_state, media);

		final ActivityController<AlertDialogActivity> c = start();
		assertNotNull(c.get().getMediaController());
		assertSame(media.sessionCompat.getController().getMediaController(), c.get().getMediaController());
		// Once stopped, the activity holds no media controller.
		c.pause().stop();
		assertNull(c.get().getMediaController());

		((SimpleStateBus)state).setState(R.id.mdr_state, null);
		// With no session on the bus, applying leaves no controller and the volume keys still
		// control the music stream.
		BaseActivity.applyMediaController(c.get(), state);
		assertNull(c.get().getMediaController());
		assertEquals(AudioManager.STREAM_MUSIC, c.get().getVolumeControlStream());
	}

	@Test
	public void documentPickersAnswerOnTheMessageBus() {
		final AlertDialogActivity act = start().get();
		final List<Object> got = new ArrayList<>();
		// Each answer is turned into "import" or "export" plus its object, so order and payload
		// are compared as one list.
		MsgBus.Helper.subscribeTo(app, R.id.main_msg_bus, (b, what, a1, a2, obj) -> got.add(what == R.id.msg_import ? "import " + obj : "export " + obj));

		final OpenDocumentRequest open = new OpenDocumentRequest();
		open.mimeType = "audio/x-mpegurl";
		open.title = "Playlist";
		assertTrue(BaseActivity.openDocument(act, open));
		final Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertEquals("audio/x-mpegurl", picker.getType());
		final Uri doc = Uri.parse("content://docs/document/1");
		// Request code 20011 answers the open picker: a URI with OK yields "import <uri>", a
		// cancel with no data yields "import null".
		BaseActivity.handleActivityResult(act, 20011, Activity.RESULT_OK, new Intent().setData(doc));
		BaseActivity.handleActivityResult(act, 20011, Activity.RESULT_CANCELED, null);

		final CreateDocumentRequest create = new CreateDocumentRequest();
		create.mimeType = "audio/x-mpegurl";
		// This call with an empty title adds "export null" without any result being handled.
		create.title = "";
		BaseActivity.openCreateDocument(act, create);
		// without an activity the answer still goes out, through the top activity
		BaseActivity.openDocument(null, open);
		// The last "import null" is the answer to the call made without an activity.
		assertEquals(List.of("import " + doc, "import null", "export null", "import null"), got);
	}
}
