/*
 * Checks that PowerampAPIActivity relays API intents: each action, resolved through the manifest
 * to this activity, is passed on either as a started service to its component or as a broadcast to
 * PowerampAPIReceiver, with the original action and extras, and the activity then finishes. A
 * second test checks that an intent with no action starts nothing, finishes the activity and logs
 * a failure line. The start helper checks the manifest routing before it builds the activity, so
 * each case also depends on the manifest's intent filters.
 */
package com.lanvobex.audioplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PowerampAPIReceiver;
import com.lanvobex.audioplayer.preference.HelperService;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.milk.scanner.MilkScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PowerampAPIActivityTest {
	/** Each API action, as the manifest routes it to the activity, goes on to its component as a copy of the intent */
	@Test
	public void eachActionReachesItsComponent() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication sa = shadowOf(app);
		// Pairs of action and the service class that must get it; the casts below rely on index 0
		// being a String and index 1 a Class.
		Object[][] services = {
				{ "com.lanvobex.audioplayer.API_COMMAND", PlayerService.class },
				{ "com.lanvobex.audioplayer.NATIVE_PLUGIN_COMMAND", PlayerService.class },
				{ "android.media.action.MEDIA_PLAY_FROM_SEARCH", PlayerService.class },
				{ "com.lanvobex.audioplayer.ACTION_SCAN_DIRS", ScanDispatcherService.class },
				{ "com.lanvobex.audioplayer.ACTION_SCAN_TAGS", ScanDispatcherService.class },
				{ "com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS", HelperService.class },
				{ "com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS", HelperService.class },
				{ "com.lanvobex.milk.ACTION_SCAN", MilkScanService.class },
		};
		for(Object[] s : services) {
			PowerampAPIActivity act = start(app, (String)s[0]);
			// getNextStartedService takes the intent off Robolectric's queue, so each pass sees
			// only the service its own activity started.
			Intent started = sa.getNextStartedService();
			assertEquals(s[0], started.getAction());
			assertEquals(new ComponentName(app, (Class<?>)s[1]), started.getComponent());
			// The cmd extra of 7 is put by start; finding it here shows the extras came through
			// with the forwarded intent.
			assertEquals(7, started.getIntExtra("cmd", 0));
			assertTrue(act.isFinishing());
		}
		// These two actions go out as broadcasts, not as service starts.
		for(String action : new String[]{ "com.lanvobex.audioplayer.ACTION_RELOAD_DATA", "com.lanvobex.audioplayer.ACTION_ASK_FOR_DATA_PERMISSION" }) {
			start(app, action);
			List<Intent> sent = sa.getBroadcastIntents();
			// The broadcast list is not consumed, so the last entry is the one sent in this pass.
			Intent last = sent.get(sent.size() - 1);
			assertEquals(action, last.getAction());
			assertEquals(new ComponentName(app, PowerampAPIReceiver.class), last.getComponent());
			// The service queue was emptied pass by pass above, so null here shows these actions
			// reach only the receiver.
			assertNull(sa.getNextStartedService());
		}
	}

	@Test
	public void nullActionEndsWithTheLogLine() {
		PowerampAPIActivity act = Robolectric.buildActivity(PowerampAPIActivity.class, new Intent()).create().get();
		assertTrue(act.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		boolean logged = false;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("PowerampAPIActivity")) {
			// The |= keeps the flag set once any entry under the tag matches, whatever the order
			// of the log.
			logged |= item.msg.startsWith("onCreate FAIL !action");
		}
		assertTrue(logged);
	}

	private static PowerampAPIActivity start(Application app, String action) {
		Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtra("cmd", 7).putExtra("pak", "com.example");
		// Resolving first checks that the manifest sends the action to this activity; with no
		// match ri is null and the next line fails the test.
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		assertEquals(PowerampAPIActivity.class.getName(), ri.activityInfo.name);
		// setClassName makes the intent explicit, naming the class that the manifest resolved.
		return Robolectric.buildActivity(PowerampAPIActivity.class, intent.setClassName(app, ri.activityInfo.name)).create().get();
	}
}
