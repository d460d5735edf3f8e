package com.lanvobex.audioplayer.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private SettingsActivity start(Intent intent) {
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String cls = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
		SettingsActivity act = (SettingsActivity)Robolectric.buildActivity(SettingsActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(), cls)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	static PreferenceFragment screen(SettingsActivity act) {
		return (PreferenceFragment)act.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static ListView list(PreferenceFragment f) {
		return (ListView)f.getView().findViewById(android.R.id.list);
	}

	/** The preference's row as the list shows it. */
	static View row(PreferenceFragment f, Preference p) {
		return p.getView(null, list(f));
	}

	/** A tap on the preference's row in the list. */
	static void click(PreferenceFragment f, Preference p) {
		ListView lv = list(f);
		ListAdapter a = lv.getAdapter();
		for(int i = 0; i < a.getCount(); i++) {
			if(a.getItem(i) == p) {
				lv.performItemClick(row(f, p), i, a.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("not shown: " + p.getKey());
	}

	@Test
	public void seekbarShowsValueAndStoresUserChange() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		SeekbarPreference p = (SeekbarPreference)f.findPreference("played_dur");
		View row = row(f, p);
		assertEquals("Counts as played", ((TextView)row.findViewById(android.R.id.title)).getText().toString());
		TextView summary = (TextView)row.findViewById(android.R.id.summary);
		assertEquals("A track counts as played after 50% of it", summary.getText().toString());
		SeekBar bar = (SeekBar)row.findViewById(com.lanvobex.audioplayer.R.id.seekbar2);
		assertEquals(18, bar.getMax()); // (100 - 10) / 5
		assertEquals(8, bar.getProgress());

		p.onStartTrackingTouch(bar);
		bar.setProgress(14);
		p.onProgressChanged(bar, 14, true);
		p.onStopTrackingTouch(bar);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		assertEquals(80, prefs.getInt("played_dur", 0));
		assertEquals("A track counts as played after 80% of it", summary.getText().toString());
	}
}
