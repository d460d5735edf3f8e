/*
 * Mirrors each public static non-final field of the holder classes into SharedPreferences, using
 * the field's own name as the key and reflection to read and write it. The constructor loads the
 * stored values first, then registers for changes, so a later write by other code reloads the
 * matching field. save and apply copy every field back through one editor. Only boolean, int,
 * long, float and String fields move either way; fields of other types are silently skipped.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Keeps the typed settings (TypedPrefs, AppSettings.Settings) in the app's preferences: loads them, follows
 * changes written to the preferences by others, and saves them back. Served by the Application as
 * "TypedPrefsManager".
 */
public final class PrefsManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Class<?>[] HOLDERS = { TypedPrefs.class, AppSettings.Settings.class };

	private final SharedPreferences prefs;

	public PrefsManager(SharedPreferences prefs) {
		this.prefs = prefs;
		for(Class<?> holder : HOLDERS) {
			for(Field f : holder.getDeclaredFields()) {
				if(isPref(f)) load(f);
			}
		}
		// Registered after the first load, so that load never triggers its own change callback.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/** The mode of the app's SharedPreferences files. */
	public static int getMode() {
		return Context.MODE_PRIVATE;
	}

	/** Writes the settings to the preferences at once. */
	public boolean save() {
		// commit blocks until the write finishes and returns false if it failed; apply returns at
		// once and reports no result.
		return write().commit();
	}

	/** Writes the settings to the preferences in the background. */
	public void apply() {
		write().apply();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// getDeclaredField would throw NullPointerException on a null key, which the catch below
		// doesn't handle.
		if(key == null) return;
		for(Class<?> holder : HOLDERS) {
			try {
				// The key is tried in each holder; a holder without that field throws
				// NoSuchFieldException and is passed over.
				Field f = holder.getDeclaredField(key);
				if(isPref(f)) load(f);
			} catch(NoSuchFieldException ignored) {
			}
		}
	}

	private static boolean isPref(Field f) {
		int m = f.getModifiers();
		return Modifier.isStatic(m) && Modifier.isPublic(m) && !Modifier.isFinal(m);
	}

	private void load(Field f) {
		String key = f.getName();
		// An absent key leaves the field's initial value, so the 0/false/null defaults below are
		// never used.
		if(!prefs.contains(key)) return;
		try {
			Class<?> t = f.getType();
			if(t == boolean.class) f.setBoolean(null, prefs.getBoolean(key, false));
			else if(t == int.class) f.setInt(null, prefs.getInt(key, 0));
			else if(t == long.class) f.setLong(null, prefs.getLong(key, 0));
			else if(t == float.class) f.setFloat(null, prefs.getFloat(key, 0));
			else if(t == String.class) f.set(null, prefs.getString(key, null));
		} catch(ClassCastException | IllegalAccessException e) {
			// A stored value of another type than the field, such as a String under an int field,
			// throws ClassCastException; the field then keeps its old value.
			Log.e("PrefsManager", "key=" + key, e);
		}
	}

	private SharedPreferences.Editor write() {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			for(Class<?> holder : HOLDERS) {
				for(Field f : holder.getDeclaredFields()) {
					if(!isPref(f)) continue;
					String key = f.getName();
					Class<?> t = f.getType();
					if(t == boolean.class) editor.putBoolean(key, f.getBoolean(null));
					else if(t == int.class) editor.putInt(key, f.getInt(null));
					else if(t == long.class) editor.putLong(key, f.getLong(null));
					else if(t == float.class) editor.putFloat(key, f.getFloat(null));
					else if(t == String.class) editor.putString(key, (String)f.get(null));
				}
			}
		} catch(IllegalAccessException e) {
			// isPref admits only public fields, so reflective access isn't expected to fail here.
			throw new AssertionError(e);
		}
		return editor;
	}
}
