/*
 * Drives the volume (DVC) settings screen the way a user would. open() resolves the app's
 * preference activity from the system intent with a target extra, runs it to resumed and idles the
 * main looper. Helpers find the preference fragment, click a row through its ListView, build the
 * pseudo dialog the screen asked for and read a row's summary. A subscriber on the player
 * service's bus records each message as (what, arg1, arg2) in toPlayer. The Bluetooth tests bind a
 * player service and stub the output device and a system property, then wait for the status row
 * that is polled off the main thread.
 */
package app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Binder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.RoundKnobPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.AlertDialogActivity;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.player.RoundKnob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The volume (DVC) settings screen, opened by intent, as the user touches it, with the player's side on its bus. */
@RunWith(RobolectricTestRunner.class)
public class AbsVolSettingsHelperTest {
	private Context app;
	private SharedPreferences prefs;
	/** What reaches the player service's bus */
	private final List<int[]> toPlayer = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Subscribed before any screen opens, so messages sent while the screen is created are
		// recorded too.
		MsgBus.Helper.subscribeTo(app, R.id.bus_player_svc, (bus, what, a1, a2, obj) -> toPlayer.add(new int[]{ what, a1, a2 }));
	}

	private ActivityController<SettingsActivity> open() {
		// The activity is found by resolving this intent, so it only opens if the manifest maps
		// APPLICATION_PREFERENCES to it; the target extra selects the DVC screen.
		Intent intent = new Intent("android.intent.action.APPLICATION_PREFERENCES").setPackage(app.getPackageName()).putExtra("target", "audio_dvc");
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		// Runs the work posted on the main looper during setup, so the fragment and its list exist
		// before the test touches them.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static PreferenceFragment screen(Activity act) {
		return (PreferenceFragment)act.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Looks for the adapter position that holds this same Preference object and clicks it with its
	 * row view, as a touch on the list would. A preference missing from the list fails the test
	 * with its key.
	 */
	private static void click(PreferenceFragment f, Preference p) {
		ListView lv = (ListView)f.getView().findViewById(android.R.id.list);
		ListAdapter a = lv.getAdapter();
		for(int i = 0; i < a.getCount(); i++) {
			if(a.getItem(i) == p) {
				lv.performItemClick(p.getView(null, lv), i, a.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("not shown: " + p.getKey());
	}

	/** The pseudo dialog the screen asked for, started as Android would */
	private static AlertDialogActivity dialog(Activity host) {
		// The screen starts its dialog for a result, so the intent comes from the shadow's record
		// and a real AlertDialogActivity is built from it.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
	}

	private static String summary(PreferenceFragment f, String key) {
		Preference p = f.findPreference(key);
		// Builds a fresh row view for the preference, so the summary read is the current one and
		// not a view cached earlier.
		return String.valueOf(((TextView)p.getView(null, (ListView)f.getView().findViewById(android.R.id.list)).findViewById(android.R.id.summary)).getText());
	}

	@Test
	public void enablingDvcAsksFirstAndDisablingApplies() {
		// DVC starts off, so the first click goes in the enabling direction, the one that asks
		// first.
		prefs.edit().putBoolean("dvc_enabled", false).commit();
		SettingsActivity act = open().get();
		assertFalse(TypedPrefs.dvc_enabled);
		PreferenceFragment f = screen(act);
		SwitchPreference dvc = (SwitchPreference)f.findPreference("dvc_enabled");

		click(f, dvc);
		assertFalse(dvc.isChecked()); // not before the answer
		AlertDialogActivity dialog = dialog(act);
		assertEquals("Enable direct volume control?", ((FastTextView)dialog.findViewById(R.id._title)).getTextString());
		dialog.findViewById(R.id._button_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dvc.isChecked());
		assertTrue(prefs.getBoolean("dvc_enabled", false));
		assertTrue(TypedPrefs.dvc_enabled);
		// The last message is checked, since others may reach the bus before it.
		assertEquals(R.id.msg_apply_settings, toPlayer.get(toPlayer.size() - 1)[0]);

		toPlayer.clear();
		click(f, dvc); // off: no question
		// Nothing was started for a result, so turning DVC off showed no dialog.
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		assertFalse(prefs.getBoolean("dvc_enabled", true));
		assertFalse(TypedPrefs.dvc_enabled);
		assertEquals(R.id.msg_apply_settings, toPlayer.get(0)[0]);
	}

	@Test
	public void gainGoesToThePlayerAndDefaultsComeBack() {
		// A non-default value, so restoring defaults can be seen to reset it to false.
		prefs.edit().putBoolean("no_dvc_bt_absvol", true).commit();
		SettingsActivity act = open().get();
		PreferenceFragment f = screen(act);
		RoundKnobPreference gain = (RoundKnobPreference)f.findPreference("no_dvc_gain_mb");
		ListView lv = (ListView)f.getView().findViewById(android.R.id.list);
		RoundKnob knob = (RoundKnob)gain.getView(null, lv).findViewById(R.id.knob);
		knob.setValueWithMode(0.5, 0, true, true); // the user turns it half way
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(600, prefs.getInt("no_dvc_gain_mb", 0));
		// The message's what is the bus id, followed by 9 and the stored gain of 600.
		int[] msg = toPlayer.get(toPlayer.size() - 1);
		assertEquals(R.id.bus_player_svc, msg[0]);
		assertEquals(9, msg[1]);
		assertEquals(600, msg[2]);

		toPlayer.clear();
		// Restoring defaults resets both keys, the knob preference's value and sends an apply
		// message first.
		click(f, f.findPreference("restore_defaults"));
		assertEquals(0, prefs.getInt("no_dvc_gain_mb", -1));
		assertFalse(prefs.getBoolean("no_dvc_bt_absvol", true));
		assertEquals(0, ((RoundKnobPreference)f.findPreference("no_dvc_gain_mb")).getValue());
		assertEquals(R.id.msg_apply_settings, toPlayer.get(0)[0]);
	}

	@Test
	public void bluetoothVolumeStateIsPolledAndShown() throws Exception {
		// the player's side: its service binds, DVC runs, a Bluetooth output with absolute volume
		shadowOf((android.app.Application)app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BoundServiceConnection.PLAYER_SERVICE), new Binder());
		((SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(app, R.id.bus_player_svc)).setState(R.id.dvc_state, 2);
		// The current output is a single Bluetooth A2DP device.
		shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(List.of(
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
		// With this property "false" the status is expected to read active; the poll reads it
		// again after the later override.
		ShadowSystemProperties.override("persist.bluetooth.disableabsvol", "false");

		ActivityController<SettingsActivity> c = open();
		PreferenceFragment f = screen(c.get());
		// The shown text is the failure message, so a mismatch reports what the row actually said.
		String shown = waitFor(f, "Absolute volume active");
		assertTrue(shown, shown.contains("Bluetooth absolute volume: Absolute volume active"));

		// absolute volume turned off in the developer options: the next poll shows it
		ShadowSystemProperties.override("persist.bluetooth.disableabsvol", "true");
		assertTrue(waitFor(f, "Absolute volume inactive").contains("controlled by the player"));

		// the advice row opens the system's Bluetooth settings; back from there, the last state is told
		click(f, f.findPreference("dvc_bt_msg"));
		// The advice row starts the Bluetooth settings as a plain activity, not for a result.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		// Pausing and resuming stands for the return from the system settings; the screen then
		// asks for a dialog that tells the last state.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bluetooth absolute volume", ((FastTextView)dialog(c.get()).findViewById(R.id._title)).getTextString());
		c.pause().stop().destroy();
	}

	/**
	 * The shadow records each audio effect made on the device, which is how the test gets hold of
	 * the player's LoudnessEnhancer.
	 */
	@Test
	@Config(shadows = PeqPipelineHelperSamsungTest.DeviceEffect.class)
	public void gainReachesThePlayersOutputAndItsDvcStateShows() throws Exception {
		// DVC starts off, so the screen's gain goes to the player's loudness effect.
		prefs.edit().putBoolean("dvc_enabled", false).commit();
		// the player runs, the screen binds to it; a Bluetooth output with absolute volume
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
		shadowOf((android.app.Application)app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BoundServiceConnection.PLAYER_SERVICE), player.get().onBind(null));
		shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(List.of(
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
		ShadowSystemProperties.override("persist.bluetooth.disableabsvol", "false");
		ActivityController<SettingsActivity> c = open();
		PreferenceFragment f = screen(c.get());
		// Keeps the last LoudnessEnhancer made; if none was made, fx stays null and the first gain
		// assertion throws.
		LoudnessEnhancer fx = null;
		for(PeqPipelineHelperSamsungTest.DeviceEffect d : PeqPipelineHelperSamsungTest.DeviceEffect.made) {
			if(d.effect instanceof LoudnessEnhancer) fx = (LoudnessEnhancer)d.effect;
		}

		// DVC off: the gain turned on the screen is the gain on the player's output; DVC doesn't run
		RoundKnob knob = (RoundKnob)f.findPreference("no_dvc_gain_mb").getView(null, (ListView)f.getView().findViewById(android.R.id.list)).findViewById(R.id.knob);
		knob.setValueWithMode(0.5, 0, true, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Half a turn stores 600 in the preferences, and the player sets the same 600 as the
		// effect's target gain.
		assertEquals(600f, fx.getTargetGain(), 0);
		assertTrue(fx.getEnabled());
		assertTrue(waitFor(f, "Not connected").contains("Not connected"));

		// DVC on: the player says it runs, and the status row shows its output's state
		click(f, f.findPreference("dvc_enabled"));
		dialog(c.get()).findViewById(R.id._button_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once DVC is on the effect is disabled, so the gain isn't applied twice.
		assertFalse(fx.getEnabled());
		assertTrue(waitFor(f, "Absolute volume active").contains("Absolute volume active"));
		c.pause().stop().destroy();
		player.destroy();
		// Destroying the player resets its dvc_state on the bus to 0.
		assertEquals(0, StateBus.Helper.fromContextMainThOrThrow(app, R.id.bus_player_svc).getIntState(R.id.dvc_state));
	}

	/** The status row's text once it holds text (the poll runs on its own thread every 2 s) */
	private static String waitFor(PreferenceFragment f, String text) throws InterruptedException {
		// Up to 100 rounds: each sleeps 10 ms of real time so the poll thread can run, then
		// advances the paused main looper by 100 ms to deliver its update. That covers 10 s of
		// looper time, several 2 s polls. The last text is returned even if it never matched, and
		// callers assert on it.
		String shown = "";
		for(int i = 0; i < 100 && !shown.contains(text); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			shown = summary(f, "bt_absvol_status");
		}
		return shown;
	}
}
