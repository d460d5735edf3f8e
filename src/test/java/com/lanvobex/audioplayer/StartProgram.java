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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (README): builds the Application and the launcher from the manifest, runs the
 * main looper, writes a screenshot of the window to start.png and prints the app's log. With -Dstart.action (and
 * -Dstart.extras=key=value,..., whole numbers and true/false given as int and boolean extras) it first delivers that one
 * intent to the component that the manifest routes it to. The services and activities that the app starts on the way
 * are run as Android would run them. Not a test: the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		android.app.Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		// the host's media player plays what it is told the length of: a file's own, read from its audio header
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			try {
				File f = new File((String)ReflectionHelpers.getField(ds, "dataSource"));
				return new ShadowMediaPlayer.MediaInfo((int)(AudioFileIO.read(f).getAudioHeader().getPreciseTrackLength() * 1000), 0);
			} catch(Exception e) {
				return null;
			}
		});
		Activity shown = null;
		String action = System.getProperty("start.action", "");
		if(!action.isEmpty()) {
			Intent intent = new Intent(action).setPackage(app.getPackageName());
			for(String kv : System.getProperty("start.extras", "").split(",")) {
				int eq = kv.indexOf('=');
				if(eq <= 0) continue;
				String key = kv.substring(0, eq), value = kv.substring(eq + 1);
				if(value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
				else if(value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
				else intent.putExtra(key, value);
			}
			String data = System.getProperty("start.data", "");
			if(!data.isEmpty()) intent.setData(android.net.Uri.parse(data));
			shown = deliver(app, intent);
		}
		// an intent that no screen stays up for (a service's, a receiver's, an activity that finishes): the launcher
		if(shown == null || shown.isFinishing()) {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			shown = launch(app, launch);
		}
		shown = runStarted(app, shown);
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

	/** Runs what the app started (services get their start commands, activities come up), until nothing more comes. */
	private static Activity runStarted(android.app.Application app, Activity shown) throws Exception {
		for(int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app).getNextStartedService();
			Intent activity = service == null ? shadowOf(app).getNextStartedActivity() : null;
			if(service != null) {
				startService(app, service);
			} else if(activity != null) {
				List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(activity, 0);
				if(!found.isEmpty() && found.get(0).activityInfo.packageName.equals(app.getPackageName())) {
					System.out.println("started " + activity);
					shown = launch(app, new Intent(activity).setClassName(app, found.get(0).activityInfo.name));
				}
			} else {
				break;
			}
		}
		return shown;
	}

	private static final java.util.Map<String, Service> services = new java.util.HashMap<>();
	private static int startId;

	private static void startService(android.app.Application app, Intent intent) throws Exception {
		ComponentName cn = intent.getComponent();
		if(cn == null) {
			List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
			if(found.isEmpty()) return;
			cn = new ComponentName(app, found.get(0).serviceInfo.name);
		}
		Service service = services.get(cn.getClassName());
		if(service == null) {
			Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
			services.put(cn.getClassName(), service = Robolectric.buildService(cls, intent).create().get());
		}
		System.out.println("service " + cn.getShortClassName() + " <- " + intent);
		service.onStartCommand(intent, 0, ++startId);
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
			return runStarted(app, launch(app, intent));
		}
		if(!pm.queryIntentServices(intent, 0).isEmpty()) {
			System.out.println("intent " + intent + " -> service");
			startService(app, intent);
			return runStarted(app, null);
		}
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
		for(ResolveInfo r : receivers) {
			BroadcastReceiver receiver = Class.forName(r.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
			System.out.println("intent " + intent + " -> receiver " + r.activityInfo.name);
			receiver.onReceive(app, intent);
		}
		if(receivers.isEmpty()) System.out.println("intent " + intent + ": no component takes it");
		return runStarted(app, null);
	}
}
