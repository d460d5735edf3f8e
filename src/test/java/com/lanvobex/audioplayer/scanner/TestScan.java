package com.lanvobex.audioplayer.scanner;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/** Runs a scan through ScanDispatcherService on the test's thread: the intent, then each scan it starts. */
public final class TestScan {
	private TestScan() {}

	public static void run(Application app, Intent intent) {
		while(intent != null) {
			ServiceController<ScanDispatcherService> c = Robolectric.buildService(ScanDispatcherService.class, intent).create();
			c.get().onHandleIntent(intent);
			c.destroy();
			intent = shadowOf(app).getNextStartedService();
		}
	}
}
