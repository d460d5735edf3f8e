/*
 * Runs a settings export or import on the background executor, then stops itself for that start id
 * on the main thread; any other action stops at once. Export writes every shared-preferences entry
 * with its type as indented JSON. Import reads the same shape into one editor and commits it at
 * the end.
 */
package com.lanvobex.audioplayer.preference;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.activity.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The settings helper service: exports the app's settings to a file (ACTION_EXPORT_SETTINGS) and imports them from
 * one (ACTION_IMPORT_SETTINGS). The file is the intent's data uri, else settings.json in the app's external files
 * folder. It holds each setting with its type: {"played_dur": {"type": "int", "value": 50}, ...}.
 */
public class HelperService extends Service {
	public static final String ACTION_EXPORT_SETTINGS = "com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS";
	public static final String ACTION_IMPORT_SETTINGS = "com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS";

	/**
	 * Built by componentName() on its first call and reused after that.
	 */
	private static ComponentName componentName;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public static ComponentName componentName(Context context) {
		ComponentName cn = componentName;
		if(cn == null) {
			componentName = cn = new ComponentName(context.getPackageName(), HelperService.class.getName());
		}
		return cn;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		Log.i("HelperService", "intent=" + intent);
		// A null intent gives a null action, which takes the stop branch.
		final String action = intent != null ? intent.getAction() : null;
		if(ACTION_EXPORT_SETTINGS.equals(action) || ACTION_IMPORT_SETTINGS.equals(action)) {
			final SharedPreferences prefs = (SharedPreferences)getApplicationContext().getSystemService("__SharedPrefs");
			// TypedPrefs follow what an import stores
			getApplicationContext().getSystemService("TypedPrefsManager");
			// Uri.fromFile gives a file uri, which the content resolver opens as it does content
			// uris.
			final Uri uri = intent.getData() != null ? intent.getData() : Uri.fromFile(defaultFile());
			BackgroundExecutor.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if(ACTION_EXPORT_SETTINGS.equals(action)) {
							exportSettings(prefs, uri);
						} else {
							importSettings(prefs, uri);
						}
						Log.i("HelperService", action + " done uri=" + uri);
					} catch(Exception e) {
						Log.e("HelperService", action + " FAIL uri=" + uri, e);
					}
					// Stopping is posted after success and failure alike. stopSelf(startId) stops
					// the service only if no later start has arrived since.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopSelf(startId);
						}
					});
				}
			});
		} else {
			stopSelf(startId);
		}
		// Not sticky: a killed service is not restarted, so an interrupted job is not run again.
		return START_NOT_STICKY;
	}

	private File defaultFile() {
		File dir = getExternalFilesDir(null);
		if(dir == null) {
			dir = getFilesDir();
		}
		return new File(dir, "settings.json");
	}

	private void exportSettings(SharedPreferences prefs, Uri uri) throws Exception {
		final JSONObject json = new JSONObject();
		for(Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			final Object v = e.getValue();
			// Any value not matched earlier is treated as a string set, the only other type that
			// SharedPreferences stores.
			final String type = v instanceof Boolean ? "boolean" : v instanceof Integer ? "int" : v instanceof Long ? "long"
					: v instanceof Float ? "float" : v instanceof String ? "string" : "stringset";
			// A set such as {"a","b"} becomes {"type":"stringset","value":["a","b"]}.
			json.put(e.getKey(), new JSONObject().put("type", type).put("value", v instanceof Set ? new JSONArray((Set<?>)v) : v));
		}
		// Mode "wt" truncates an existing file, so a shorter export leaves none of the old content
		// behind.
		try(OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
			// toString(1) indents each nesting level by one space.
			out.write(json.toString(1).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void importSettings(SharedPreferences prefs, Uri uri) throws Exception {
		final String text;
		try(InputStream in = getContentResolver().openInputStream(uri)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		final JSONObject json = new JSONObject(text);
		final SharedPreferences.Editor editor = prefs.edit();
		for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			// Each top-level value must be an object with type and value. Otherwise this throws,
			// and nothing is committed, because the commit comes after the loop.
			final JSONObject entry = json.getJSONObject(key);
			switch(entry.getString("type")) {
				case "boolean": editor.putBoolean(key, entry.getBoolean("value")); break;
				case "int": editor.putInt(key, entry.getInt("value")); break;
				case "long": editor.putLong(key, entry.getLong("value")); break;
				// JSON numbers are read as double and narrowed to float.
				case "float": editor.putFloat(key, (float)entry.getDouble("value")); break;
				case "string": editor.putString(key, entry.getString("value")); break;
				case "stringset": {
					final JSONArray a = entry.getJSONArray("value");
					final Set<String> set = new HashSet<>();
					for(int i = 0; i < a.length(); i++) set.add(a.getString(i));
					editor.putStringSet(key, set);
					break;
				}
				// An unknown type aborts the whole import before the commit.
				default: throw new JSONException("type of " + key + ": " + entry.getString("type"));
			}
		}
		// Keys missing from the file keep their stored values; keys in the file overwrite theirs.
		editor.commit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
