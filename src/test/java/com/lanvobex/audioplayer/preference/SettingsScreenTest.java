/*
 * Robolectric tests of the settings screen as a user meets it. Each test starts SettingsActivity
 * through the preferences intent, finds a preference in the shown fragment, reads its row, and
 * taps or drags it. The static helpers screen, list, row and click are shared with
 * SeekbarPreferenceTest. row builds a new row view on each call, so a later call shows the
 * preference's current state. click finds the item's list position by identity before clicking it.
 * Results are checked in the default SharedPreferences, in the row's views, and, for screen
 * changes, in the fragment that then fills the content view.
 */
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

import com.lanvobex.widget.base.FastCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Resolves the intent to the first matching activity entry of this package, puts that entry's
	 * class name on the intent, and launches SettingsActivity with it; the looper is drained so
	 * the first screen is shown.
	 */
	private SettingsActivity start(Intent intent) {
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws IndexOutOfBoundsException when nothing in the package handles the intent.
		String cls = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
		SettingsActivity act = (SettingsActivity)Robolectric.buildActivity(SettingsActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(), cls)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	/**
	 * The settings fragment is the one placed in android.R.id.content; after a screen change this
	 * returns the new one.
	 */
	static PreferenceFragment screen(SettingsActivity act) {
		return (PreferenceFragment)act.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static ListView list(PreferenceFragment f) {
		return (ListView)f.getView().findViewById(android.R.id.list);
	}

	/** The preference's row as the list shows it. */
	static View row(PreferenceFragment f, Preference p) {
		// Passing null as the convert view makes the preference inflate and bind a new row on
		// every call.
		return p.getView(null, list(f));
	}

	/** A tap on the preference's row in the list. */
	static void click(PreferenceFragment f, Preference p) {
		ListView lv = list(f);
		ListAdapter a = lv.getAdapter();
		for(int i = 0; i < a.getCount(); i++) {
			// The match is by identity, so the item must be this exact Preference object.
			if(a.getItem(i) == p) {
				// The click goes through the ListView with the adapter's position and id. The
				// looper is then drained so that posted screen changes have happened before the
				// caller checks.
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
		// Progress 8 is 10 + 8 × 5 = 50, the value the summary shows.
		assertEquals(8, bar.getProgress());

		p.onStartTrackingTouch(bar);
		bar.setProgress(14);
		// Progress 14 stands for 10 + 14 × 5 = 80.
		p.onProgressChanged(bar, 14, true);
		p.onStopTrackingTouch(bar);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		assertEquals(80, prefs.getInt("played_dur", 0));
		// The summary TextView read before the drag is the one that changes, so the shown row is
		// updated in place.
		assertEquals("A track counts as played after 80% of it", summary.getText().toString());
	}

	@Test
	public void radioCheckUnchecksItsSiblings() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		RadioPreference list = (RadioPreference)f.findPreference("mb_a_list");
		RadioPreference grid = (RadioPreference)f.findPreference("mb_a_grid");
		// Before any click, the radio of the list layout is the one on.
		assertTrue(((android.widget.RadioButton)row(f, list).findViewById(com.lanvobex.audioplayer.R.id.checked_button)).isChecked());

		click(f, grid);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// Checking grid stores true for it and false for its sibling list.
		assertTrue(prefs.getBoolean("mb_a_grid", false));
		assertFalse(prefs.getBoolean("mb_a_list", true));
		assertFalse(((android.widget.RadioButton)row(f, list).findViewById(com.lanvobex.audioplayer.R.id.checked_button)).isChecked());

		click(f, grid); // a checked radio stays checked
		assertTrue(grid.isChecked());
	}

	@Test
	public void tagListStoresTheChosenTagsValue() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		TagListPreference p = (TagListPreference)f.findPreference("queue_start");
		View row = row(f, p);
		assertEquals("Added tracks play: At once", ((TextView)row.findViewById(android.R.id.summary)).getText().toString());
		Tags tags = (Tags)row.findViewById(com.lanvobex.audioplayer.R.id.tags);
		assertEquals(4, tags.getChildCount());
		FastCheckBox afterList = (FastCheckBox)tags.getChildAt(2);
		assertEquals("After the list", afterList.getLabel());

		afterList.performClick();
		// The third tag's stored value is 3, not its index 2, so what is stored is the tag's own
		// value.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(act).getInt("queue_start", 0));
		assertEquals(3, p.getValue());
		// The first tag, checked before the click, is cleared.
		assertFalse(((FastCheckBox)tags.getChildAt(0)).isChecked());
		assertEquals("Added tracks play: After the list", p.getSummary().toString());

		afterList.performClick(); // the checked tag stays checked
		assertTrue(afterList.isChecked());
		assertEquals(3, p.getValue());
	}

	@Test
	public void rawTextJoinsItsSummaryParts() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		CharSequence plain = ((TextView)row(f, f.findPreference("about_text")).findViewById(android.R.id.summary)).getText();
		// The plain summary's parts are joined with one blank line between them.
		assertEquals("Settings are kept on this device.\n\nThey can be exported to a file and imported from it.", plain.toString());
		CharSequence html = ((TextView)row(f, f.findPreference("about_api")).findViewById(android.R.id.summary)).getText();
		assertEquals("Export and import go through the app's API.\n\nActions: ACTION_EXPORT_SETTINGS, ACTION_IMPORT_SETTINGS.", html.toString());
		// The HTML summary keeps its styling as four StyleSpan ranges in the Spanned text.
		assertEquals(4, ((android.text.Spanned)html).getSpans(0, html.length(), android.text.style.StyleSpan.class).length);
	}

	@Test
	public void switchConfigOpensItsConfigScreenAndSwitches() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		SwitchConfigPreference p = (SwitchConfigPreference)f.findPreference("status_lib");
		View row = row(f, p);
		// The Switch is found by its class among the row's descendants.
		android.widget.Switch sw = (android.widget.Switch)com.lanvobex.utils.Utils.findChildOfClass((android.view.ViewGroup)row, android.widget.Switch.class);
		sw.performClick();
		// Reading with a default of true makes this check fail unless false was actually written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("status_lib", true));

		// The row's extra view opens a ConfigFragment, which replaces the screen and holds
		// notify_prefer_nav.
		row.findViewById(com.lanvobex.audioplayer.R.id.extra).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment config = screen(act);
		assertTrue(config instanceof app.activity.ConfigFragment);
		assertTrue(config.findPreference("notify_prefer_nav") != null);
	}

	@Test
	public void switchStringStoresItsStringWhenOn() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		// A SwitchStringPreference built in code, which stores the string 'full' under 'scan_mode'
		// while on.
		SwitchStringPreference p = new SwitchStringPreference(act);
		p.setKey("scan_mode");
		p.setBooleanStringValue("full");
		((android.preference.PreferenceGroup)f.findPreference("playback")).addPreference(p);
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

		click(f, p);
		assertEquals("full", prefs.getString("scan_mode", null));
		click(f, p);
		// Switching off removes the key instead of storing false.
		assertFalse(prefs.contains("scan_mode"));

		click(f, p);
		// While the switch is on, another writer replaces 'full' with a different string.
		prefs.edit().putString("scan_mode", "other").commit();
		click(f, p);
		assertEquals("other", prefs.getString("scan_mode", null)); // another string stays
	}

	@Test
	public void redirectOpensTheSkinScreenWhoseOptionChangesThePlayer() {
		// Before any skin option is set, a new player screen shows the plain 160-wide art.
		assertEquals(160, playerArt().getWidth());
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		// The 'skin' preference redirects to the screen titled 'Look'.
		click(screen(act), screen(act).findPreference("skin"));
		PreferenceFragment f = screen(act);
		assertEquals("Look", act.getTitle().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

		SkinSwitchPreference skin = (SkinSwitchPreference)f.findPreference("skin_default_on");
		View skinRow = row(f, skin);
		assertEquals("Default skin options", ((TextView)skinRow.findViewById(android.R.id.title)).getText().toString());
		android.widget.Switch sw = (android.widget.Switch)skinRow.findViewById(com.lanvobex.audioplayer.R.id.switchWidget);
		assertTrue(sw.isChecked());

		// large art: the player's art fills its width in the cover's proportions (the square default art)
		SkinSwitchOptionPreference large = (SkinSwitchOptionPreference)f.findPreference("skin_default_large_art");
		assertEquals("The cover fills the width of the player", ((TextView)row(f, large).findViewById(android.R.id.summary)).getText().toString());
		assertTrue(large.isEnabled());
		// The skin manager's version is read before the change and must grow by exactly one.
		int version = app.activity.SkinManager.getInstance(act).getVersion();
		click(f, large);
		assertTrue(prefs.getBoolean("skin_default_large_art", false));
		assertEquals(version + 1, app.activity.SkinManager.getInstance(act).getVersion());
		// The panel is the art's grandparent; its width minus its padding is the width the art
		// must fill.
		View art = playerArt(), panel = (View)art.getParent().getParent();
		assertEquals(panel.getWidth() - panel.getPaddingLeft() - panel.getPaddingRight(), art.getWidth());
		assertEquals(art.getWidth(), art.getHeight());

		sw.performClick(); // the skin off: restart asked for, options closed
		assertFalse(prefs.getBoolean("skin_default_on", true));
		assertEquals("Restart the app to apply this change", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(large.isEnabled());
		assertEquals(160, playerArt().getWidth()); // the plain look
	}

	/** The art of a new now playing screen */
	private static View playerArt() {
		// A new StartupActivity is built on each call, so the art reflects the settings at that
		// moment.
		return Robolectric.buildActivity(com.lanvobex.audioplayer.StartupActivity.class).setup().get().findViewById(com.lanvobex.audioplayer.R.id.np_art);
	}

	@Test
	public void settingsUriTargetOpensItsScreenWithoutBackStack() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		click(f, f.findPreference("about_dvc")); // target "/audio_dvc": settings/audio_dvc through the command bus
		assertTrue(screen(act).findPreference("dvc_enabled") != null);
		// The target screen replaced the old one without adding a back stack entry.
		assertEquals(0, act.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void radioWithTargetOpensItsScreen() {
		SettingsActivity act = start(new Intent("android.intent.action.APPLICATION_PREFERENCES"));
		PreferenceFragment f = screen(act);
		// A radio given the 'target' attribute 'notification' is added to the 'browser_view'
		// group.
		RadioPreference p = new RadioPreference(act, Robolectric.buildAttributeSet()
				.addAttribute(com.lanvobex.audioplayer.R.attr.target, "notification").build());
		p.setKey("notification_radio");
		((android.preference.PreferenceGroup)f.findPreference("browser_view")).addPreference(p);
		shadowOf(Looper.getMainLooper()).idle();
		click(f, p);
		assertTrue(screen(act).findPreference("notify_prefer_nav") != null);
		// The click opens the notification screen instead of checking the radio.
		assertFalse(p.isChecked());
	}
}
