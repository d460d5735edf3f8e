/*
 * Exercises the Application's message and state buses and then the launcher activity under
 * Robolectric. The first test checks when posted and dispatched messages arrive, that
 * unsubscribing stops delivery, and that a state change is read back and announced. The other two
 * open the launcher menu, click its items and follow the started intents into InfoActivity,
 * SettingsActivity and AudioBrowserActivity. Started activities are taken from Robolectric's queue
 * one at a time, so the order of the clicks decides which intent each read returns.
 */
package com.lanvobex.audioplayer;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.lanvobex.audioplayer.dialogs.InfoActivity;
import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity;
import com.lanvobex.audioplayer.preference.SettingsActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void applicationServesBusesAndLauncherStarts() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Application);

		// a posted message reaches a subscriber on the main looper; a dispatched one at once
		List<Integer> got = new ArrayList<>();
		// Records only the message code, so the asserts compare the order of the codes received.
		MsgBus.MsgBusSubscriber subscriber = (b, what, a1, a2, obj) -> got.add(what);
		MsgBus bus = MsgBus.Helper.subscribeTo(app, 7, subscriber);
		// Fetching the same id from the context gives back the very bus that was subscribed to.
		assertSame(bus, MsgBus.Helper.fromContextOrThrow(app, 7));
		bus.post(1, 0, 0, null);
		// post queues the message on the main looper, so nothing arrives until the looper idles.
		assertTrue(got.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// dispatch delivers at once, so code 2 follows code 1 with no further idle.
		bus.dispatch(null, 2, 0, 0, null);
		assertEquals(List.of(1, 2), got);
		// a subscriber that leaves the bus gets no more messages
		MsgBus.Helper.unsubscribeFrom(app, 7, subscriber);
		bus.dispatch(null, 3, 0, 0, null);
		assertEquals(List.of(1, 2), got);

		// a state set is read back, and its change is announced on the state's message bus
		StateBus state = StateBus.Helper.fromContextMainThOrThrow(app, 9);
		List<Object> changes = new ArrayList<>();
		state.getStateMsgBus().subscribe((b, what, a1, a2, obj) -> changes.add(obj));
		((SimpleStateBus)state).setState(3, 42);
		// Idled before both checks, so any change message posted to the looper has reached the
		// subscriber.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, state.getIntState(3));
		assertEquals(List.of(42), changes);

		StartupActivity act = Robolectric.buildActivity(StartupActivity.class,
				new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		// Finding android.R.id.content shows that setup produced a window with its content view.
		assertNotNull(act.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	@Test
	public void launcherMenuOpensInfoAndSettingsWhoseLibraryRowOpensMusicFolders() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		StartupActivity act = Robolectric.buildActivity(StartupActivity.class).setup().get();
		act.findViewById(R.id.np_menu).performClick();
		// Advances the main looper by 300 ms, so delayed work started by the menu click runs
		// before its items are clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		act.findViewById(R.id.menu_info).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.menu_settings).performClick();
		// Each click queues one started activity; reading them in click order pairs each intent
		// with its menu item.
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The settings fragment sits in android.R.id.content; its preferences carry the intents
		// checked below.
		android.preference.PreferenceFragment f = (android.preference.PreferenceFragment)s.getFragmentManager().findFragmentById(android.R.id.content);
		Intent folders = f.findPreference("music_folders").getIntent();
		assertEquals(MusicFoldersActivity.class.getName(),
				app.getPackageManager().resolveActivity(folders, 0).activityInfo.name);
		Intent dsp = f.findPreference("dsp_info").getIntent();
		// DSPInfoActivity is given only by name here, so the check rests on the manifest resolving
		// the preference's intent.
		assertEquals("com.lanvobex.audioplayer.dialogs.DSPInfoActivity",
				app.getPackageManager().resolveActivity(dsp, 0).activityInfo.name);
	}

	@Test
	public void launcherMenuLibraryListsTheCategories() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		StartupActivity act = Robolectric.buildActivity(StartupActivity.class).setup().get();
		act.findViewById(R.id.np_menu).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		act.findViewById(R.id.menu_library).performClick();
		AudioBrowserActivity lib = Robolectric.buildActivity(AudioBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The first child of library_list holds the rows, each one a TextView with a category
		// name.
		ViewGroup rows = (ViewGroup)((ViewGroup)lib.findViewById(R.id.library_list)).getChildAt(0);
		List<String> names = new ArrayList<>();
		for(int i = 0; i < rows.getChildCount(); i++) names.add(((TextView)rows.getChildAt(i)).getText().toString());
		assertEquals(List.of("Folders", "Albums", "Artists", "Genres", "Playlists"), names);
	}
}
