package com.lanvobex.audioplayer;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (README): builds the Application and the launcher from the manifest, runs the
 * main looper, writes a screenshot of the window to start.png and prints the app's log. With -Dstart.action (and
 * -Dstart.extras=key=value,...) it first delivers that one intent to the component that the manifest routes it to.
 * Not a test: the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		android.app.Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		Activity shown = null;
		String action = System.getProperty("start.action", "");
		if(!action.isEmpty()) {
			Intent intent = new Intent(action).setPackage(app.getPackageName());
			for(String kv : System.getProperty("start.extras", "").split(",")) {
				int eq = kv.indexOf('=');
				if(eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
			}
			String data = System.getProperty("start.data", "");
			if(!data.isEmpty()) intent.setData(android.net.Uri.parse(data));
			shown = deliver(app, intent);
		}
		if(shown == null) {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			shown = launch(app, launch);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View root = shown.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String out = System.getProperty("start.png", "start.png");
		try(FileOutputStream f = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("screenshot: " + out + " of " + shown.getClass().getName());
	}

	private static Activity launch(android.app.Application app, Intent intent) throws Exception {
		ComponentName cn = intent.getComponent();
		Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		return c.get();
	}

	/** Routes the intent as Android would: an activity, else a service, else the broadcast receivers. */
	private static Activity deliver(android.app.Application app, Intent intent) throws Exception {
		PackageManager pm = app.getPackageManager();
		List<ResolveInfo> acts = pm.queryIntentActivities(intent, 0);
		if(!acts.isEmpty()) {
			intent.setClassName(app, acts.get(0).activityInfo.name);
			System.out.println("intent " + intent + " -> activity");
			return launch(app, intent);
		}
		List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
		if(!services.isEmpty()) {
			Class<? extends Service> cls = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
			intent.setClassName(app, cls.getName());
			System.out.println("intent " + intent + " -> service");
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			return null;
		}
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
		for(ResolveInfo r : receivers) {
			BroadcastReceiver receiver = Class.forName(r.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
			System.out.println("intent " + intent + " -> receiver " + r.activityInfo.name);
			receiver.onReceive(app, intent);
		}
		if(receivers.isEmpty()) System.out.println("intent " + intent + ": no component takes it");
		shadowOf(Looper.getMainLooper()).idle();
		return null;
	}
}
