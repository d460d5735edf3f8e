/*
 * Robolectric tests that move a SeekbarPreference the way a user drag would, then check the stored
 * value, the bar position and the summary text. Each test starts a SettingsActivity and takes its
 * settings fragment through SettingsScreenTest. It then builds a new slider from an attribute set
 * and adds it to the 'playback' group. drag replays the listener calls in the order a real touch
 * delivers them. The rebind and rejection tests split that sequence to check what happens between
 * the calls.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The seekbar's range and float rules, on a slider added to the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SeekbarPreferenceTest {
	private SettingsActivity act;
	private PreferenceFragment f;
	private SharedPreferences prefs;

	@Before
	public void start() {
		// The activity is built with an empty Intent, and the main looper is drained so that work
		// posted during setup has run before the fragment is looked up.
		act = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		f = SettingsScreenTest.screen(act);
		prefs = PreferenceManager.getDefaultSharedPreferences(act);
	}

	/**
	 * attrs holds name/value pairs whose names resolve as this app's attr resources, so it needs
	 * an even length. The key is set before the slider joins the group, and the looper is drained
	 * so the list shows the new row.
	 */
	private SeekbarPreference add(String key, String summary, String... attrs) {
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(android.R.attr.summary, summary);
		for(int i = 0; i < attrs.length; i += 2) {
			b.addAttribute(act.getResources().getIdentifier(attrs[i], "attr", act.getPackageName()), attrs[i + 1]);
		}
		AttributeSet set = b.build();
		SeekbarPreference p = new SeekbarPreference(act, set);
		p.setKey(key);
		((PreferenceGroup)f.findPreference("playback")).addPreference(p);
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	/**
	 * The bar's own progress is set before the user-flagged change is reported, so the bar and the
	 * reported value agree when the drag ends.
	 */
	private static void drag(SeekbarPreference p, SeekBar bar, int progress) {
		p.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		p.onProgressChanged(bar, progress, true);
		p.onStopTrackingTouch(bar);
	}

	@Test
	public void intRangeMapsValuesToSteps() {
		prefs.edit().putInt("gap", 27).commit();
		SeekbarPreference p = add("gap", "%d ms", "min", "10", "max", "60", "step", "5");
		View row = SettingsScreenTest.row(f, p);
		SeekBar bar = (SeekBar)row.findViewById(R.id.seekbar2);
		// Steps run from min to max: (60 - 10) / 5 = 10. The dragged progress 10 stands for 10 +
		// 10 × 5 = 60.
		assertEquals(10, bar.getMax());
		assertEquals(3, bar.getProgress()); // 27 falls to the step below, 25
		drag(p, bar, 10);
		assertEquals(60, prefs.getInt("gap", 0));
		assertEquals("60 ms", ((TextView)row.findViewById(android.R.id.summary)).getText().toString());
	}

	@Test
	public void aRebindDuringADragKeepsTheDraggedValue() {
		SeekbarPreference p = add("gap", "%d ms", "min", "10", "max", "60", "step", "5");
		SeekBar bar = (SeekBar)SettingsScreenTest.row(f, p).findViewById(R.id.seekbar2);
		p.onStartTrackingTouch(bar);
		bar.setProgress(8);
		p.onProgressChanged(bar, 8, true); // 50
		bar = (SeekBar)SettingsScreenTest.row(f, p).findViewById(R.id.seekbar2); // the list binds the row again
		// The freshly bound row shows the in-flight step 8, not the step of any stored value.
		assertEquals(8, bar.getProgress());
		p.onStopTrackingTouch(bar);
		assertEquals(50, prefs.getInt("gap", 0));
	}

	@Test
	public void floatFactorStoresScaledValuesAndSnaps() {
		SeekbarPreference p = add("balance", "%d%%", "min", "20", "max", "100", "step", "5", "floatFactor", "100", "snap", "50");
		assertEquals("20%", p.getSummary().toString()); // nothing stored: the minimum, not scaled again
		View row = SettingsScreenTest.row(f, p);
		SeekBar bar = (SeekBar)row.findViewById(R.id.seekbar2);
		drag(p, bar, 11); // 75
		// 75 is stored divided by floatFactor 100, as 0.75, while the summary shows the unscaled
		// 75.
		assertEquals(0.75f, prefs.getFloat("balance", 0), 0.0001f);
		assertEquals("75%", p.getSummary().toString());
		drag(p, bar, 5); // 45, within a step of the snap point
		assertEquals(0.5f, prefs.getFloat("balance", 0), 0.0001f);
		// The snapped 50 maps back to progress (50 - 20) / 5 = 6 on a newly bound row.
		assertEquals(6, SeekBar.class.cast(SettingsScreenTest.row(f, p).findViewById(R.id.seekbar2)).getProgress());
	}

	@Test
	public void aRejectedChangePutsTheBarBack() {
		prefs.edit().putInt("gap", 30).commit();
		// Without a min attribute, the stored 30 with step 10 is expected at progress 3, and the
		// dragged 8 stands for 80.
		SeekbarPreference p = add("gap", "%d", "max", "100", "step", "10");
		// The listener refuses every change, so the drag must not reach the stored value, the bar
		// or the summary.
		p.setOnPreferenceChangeListener((pref, value) -> false);
		SeekBar bar = (SeekBar)SettingsScreenTest.row(f, p).findViewById(R.id.seekbar2);
		drag(p, bar, 8);
		assertEquals(30, prefs.getInt("gap", 0));
		assertEquals(3, bar.getProgress());
		assertFalse(p.getSummary().toString().equals("80"));
	}
}
