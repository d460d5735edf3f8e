/*
 * Drives the 4x2 widget's configure screen under Robolectric and checks what it stores. Each test
 * binds widget ID to Widget4x2Provider, opens the screen, and acts on its views, menus and
 * dialogs. It then reads the stored settings back through a fresh WidgetConfig loaded from
 * WidgetPrefs. After each action the main looper is advanced by a fixed time, so delayed posts,
 * dialog fragments and pager moves have run before anything is checked. The style library tests
 * also inspect the JSON files in the app's external widget_styles folder and the clipboard, where
 * styles are copied and pasted as JSON.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.activity.BaseCommonWidgetProvider;
import app.activity.BaseWidgetConfigure;
import app.activity.WidgetConfig;
import app.activity.WidgetPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
	/**
	 * Widget id bound in setUp; open() and saved() both use it, so every test configures this one
	 * widget.
	 */
	private static final int ID = 11;
	private Application app;
	private ShadowAppWidgetManager shadowManager;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowManager = shadowOf(AppWidgetManager.getInstance(app));
		// Binding makes ID a live 4x2 widget for AppWidgetManager, so the confirm step in
		// configureScreenEditsAndSavesTheWidgetsStyle has a widget whose views it can check.
		shadowManager.bindAppWidgetId(ID, new ComponentName(app, Widget4x2Provider.class));
		prefs = WidgetPrefs.getPreferences(app);
	}

	/**
	 * Runs the main-looper tasks due within ms of simulated time; the waits are sized so delayed
	 * work has run, e.g. 1100 ms after opening and 1300 ms after a style switch.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ActivityController<Widget4x2Configure> controller;

	/**
	 * The redirect extra takes the screen straight to the editor. Without it the activity confirms
	 * and restarts itself with redirect set, as configureConfirmsTheWidgetAndComesBackForIt shows.
	 * The controller is kept so a test can recreate the activity.
	 */
	private Widget4x2Configure open() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Widget4x2Configure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID).putExtra("redirect", true);
		controller = Robolectric.buildActivity(Widget4x2Configure.class, intent).setup();
		idle(1100);
		return controller.get();
	}

	/**
	 * Loads what is stored for ID rather than the screen's in-memory copy, so an assert on it
	 * proves the edit was saved.
	 */
	private WidgetConfig saved() {
		WidgetConfig config = new Widget4x2Provider().createWidgetConfig();
		config.load(app, prefs, ID);
		return config;
	}

	/**
	 * The preview's title row is the ViewGroup R.id.Z on the current page; its first child's
	 * R.id.V is the title text, the same layout WidgetProviderTest reads.
	 */
	private static TextView previewTitle(BaseWidgetConfigure act) {
		ViewGroup title = act.currentPageGroup().findViewById(R.id.Z);
		return title.getChildAt(0).findViewById(R.id.V);
	}

	@Test
	public void configureConfirmsTheWidgetAndComesBackForIt() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Widget4x2Configure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		// Only create() runs, because the activity already finishes there.
		Widget4x2Configure act = Robolectric.buildActivity(Widget4x2Configure.class, intent).create().get();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(ID, shadowOf(act).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The relaunch is delayed; 750 ms of looper time is enough for it to have been started.
		idle(750);
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(ID, again.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(again.getBooleanExtra("redirect", false));
	}

	@Test
	public void configureScreenEditsAndSavesTheWidgetsStyle() {
		Widget4x2Configure act = open();
		// the default styles are offered, and the first is the widget's at once
		assertEquals(3, ((Spinner) act.getActionBar().getCustomView()).getCount());
		assertEquals(0xC0000000, saved().bgColor);

		// a picked text colour shows on the preview; a background colour keeps the style's opacity
		act.findViewById(R.id.W).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewGroup bars = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
		// Bars 2 and 3 of the picker are set to zero, and their listener is called with fromUser
		// true, since setProgress alone reports the change as not from the user; the colour
		// confirmed afterwards is 0xFFFF0000.
		for (int i = 2; i <= 3; i++) {
			SeekBar bar = (SeekBar) bars.getChildAt(i);
			bar.setProgress(0);
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		}
		click(picker, DialogInterface.BUTTON_POSITIVE);
		idle(100);
		assertEquals(0xFFFF0000, saved().textColor);
		assertEquals(0xFFFF0000, previewTitle(act).getCurrentTextColor());
		// The background picker is answered by calling onColorPicked directly: 0xFF00FF00 is
		// stored as 0xC000FF00, the picked RGB under the style's own 0xC0 alpha.
		act.findViewById(R.id.iiii).performClick();
		act.onColorPicked(0xFF00FF00);
		idle(100);
		assertEquals(0xC000FF00, saved().bgColor);

		// flags: bold sets its bit, "show title" off sets FLAG_NO_TITLE
		((CheckBox) act.findViewById(R.id.m)).setChecked(true);
		((CheckBox) act.findViewById(R.id.Y)).setChecked(false);
		idle(100);
		// Only these two bits are compared, because the style's other flag bits are not touched
		// here.
		assertEquals(BaseCommonWidgetProvider.FLAG_FONT_BOLD | BaseCommonWidgetProvider.FLAG_NO_TITLE,
				saved().flags & (BaseCommonWidgetProvider.FLAG_FONT_BOLD | BaseCommonWidgetProvider.FLAG_NO_TITLE));

		// a font from both family lists (the second list's first entry is family 2)
		((Spinner) act.findViewById(R.id.k)).setSelection(2);
		idle(100);
		assertEquals(2, saved().fontFamily);

		// another style from the action bar list becomes the widget's
		((Spinner) act.getActionBar().getCustomView()).setSelection(1);
		// Switching styles moves the pager, so this wait is longer than after a single edit.
		idle(1300);
		assertEquals(BaseCommonWidgetProvider.STYLE_3, saved().state);

		// Confirming with R.id.d shows a toast, pushes the views to the bound widget and closes
		// the screen.
		act.findViewById(R.id.d).performClick();
		assertEquals(app.getString(R.string.IIII), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowManager.getViewFor(ID));
		assertTrue(act.isFinishing());
	}

	@Test
	public void stylesBeingEditedOutliveAConfigurationChange() {
		Widget4x2Configure act = open();
		act.currentStyle().bgColor = 0x12345678;
		controller.recreate();
		idle(1100);
		// the new screen takes the very list (RetainedState), not a copy from the saved state
		assertTrue(controller.get() != act);
		assertSame(act.getStyles(), controller.get().getStyles());
		assertEquals(0x12345678, controller.get().currentStyle().bgColor);
	}

	/**
	 * Dialogs are DialogFragments found by tag; the short idle lets the fragment transaction
	 * commit and the dialog come up first.
	 */
	private static AlertDialog dialog(Widget4x2Configure act, String tag) {
		idle(10);
		return (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * The idle after the click runs whatever the button posts, such as the save and its toast.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(10);
	}

	@Test
	public void styleLibrarySavesCopiesPastesSharesAndDeletes() throws Exception {
		Widget4x2Configure act = open();
		// Style files are stored here as "4x2 ", then the label, then .json, as the file checks
		// below show.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/widget_styles");
		Spinner list = (Spinner) act.getActionBar().getCustomView();

		// save: the name dialog offers the next free name; saved under another, the style is a new entry
		shadowOf(act).clickMenuItem(R.id.K);
		AlertDialog name = dialog(act, "dialog_name");
		EditText field = name.findViewById(R.id.y);
		assertEquals("Dark 2", field.getText().toString());
		field.setText("Night");
		click(name, DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(dir, "4x2 Night.json").exists());
		// Three default styles plus the saved one; the wait then lets the pager land on the new
		// entry before its label is read.
		assertEquals(4, list.getCount());
		idle(300);
		assertEquals("Night", act.currentStyle().label);

		// copy, then paste: a new file under the next free number
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		shadowOf(act).clickMenuItem(R.id.li11);
		assertEquals("Night", new JSONObject(clipboard.getText().toString()).getString("label"));
		shadowOf(act).clickMenuItem(R.id.r);
		assertTrue(new File(dir, "4x2 Night 2.json").exists());
		// The copy is named "Night 2" because "Night" is taken, and the toast names the new style.
		assertEquals(app.getString(R.string.l1l1, "Night 2"), ShadowToast.getTextOfLatestToast());
		assertEquals(5, list.getCount());

		// a clipboard without a JSON object is refused
		clipboard.setText("} no style {");
		shadowOf(act).clickMenuItem(R.id.r);
		// Still five entries: nothing was added.
		assertEquals(5, list.getCount());

		// share hands on the current style's JSON
		idle(300);
		shadowOf(act).clickMenuItem(R.id.R);
		// shareIntent is private to BaseWidgetConfigure, so reflection reads the intent the share
		// item built.
		Field share = BaseWidgetConfigure.class.getDeclaredField("shareIntent");
		share.setAccessible(true);
		assertEquals("Night 2", new JSONObject(((Intent) share.get(act)).getStringExtra(Intent.EXTRA_TEXT)).getString("label"));

		// saving a style that has a file asks to overwrite it, offering "save as" the next name
		shadowOf(act).clickMenuItem(R.id.K);
		click(dialog(act, "dialog_overwrite"), DialogInterface.BUTTON_POSITIVE);
		// Overwriting shows a message with the file's path on a second line; the count stays at
		// five because the same file was rewritten.
		assertEquals(app.getString(R.string.l111) + "\n" + new File(dir, "4x2 Night 2.json"), ShadowToast.getTextOfLatestToast());
		assertEquals(5, list.getCount());

		// delete: the file goes at once, the entry after the pager has moved off it
		shadowOf(act).clickMenuItem(R.id.c);
		click(dialog(act, "dialog_delete_confirm"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dir, "4x2 Night 2.json").exists());
		idle(400);
		// Back to four: the three defaults and Night.
		assertEquals(4, list.getCount());
	}

	@Test
	public void savingUnderAnotherStylesNameReplacesThatStyle() throws Exception {
		Widget4x2Configure act = open();
		Spinner list = (Spinner) act.getActionBar().getCustomView();
		// Style 0 is saved as Night first, which creates the file; style 1 is then saved under the
		// same name, which opens the overwrite dialog instead of saving.
		for (int style : new int[] { 0, 1 }) {
			list.setSelection(style);
			idle(1300);
			shadowOf(act).clickMenuItem(R.id.K);
			AlertDialog name = dialog(act, "dialog_name");
			((EditText) name.findViewById(R.id.y)).setText("Night");
			click(name, DialogInterface.BUTTON_POSITIVE);
		}
		// the second style, saved under the first one's file, takes that file's name and its entry
		click(dialog(act, "dialog_overwrite"), DialogInterface.BUTTON_POSITIVE);
		idle(300);
		File file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/widget_styles/4x2 Night.json");
		// The file is read as UTF-8 JSON. Its label and the count of four show the existing entry
		// was reused, and STYLE_3 shows it now holds the second style's settings.
		assertEquals("Night", new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).getString("label"));
		assertEquals(4, list.getCount());
		assertEquals("Night", act.currentStyle().label);
		assertEquals(BaseCommonWidgetProvider.STYLE_3, act.currentStyle().state);
	}

	@Test
	public void pastedStyleKeepsItsFlagAndColourForms() throws Exception {
		Widget4x2Configure act = open();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The object sits inside other text and mixes value forms. Flags are names joined by |
		// with a hex number; colours are given as #ARGB, as 0x and as a plain int. Numbers also
		// come as strings, and the font size is a constant name. The font family name is unknown,
		// and a path is included.
		clipboard.setText("style: {\"label\": \"Pasted\", \"flags\": \"FLAG_META|FLAG_AA|0x40\", \"style\": \"STYLE_5\","
				+ " \"bg_color\": \"#80336699\", \"text_color\": \"0xff00ff00\", \"icons_color\": 16711680,"
				+ " \"shadow_alpha\": \"0x1ff\", \"corner_radius\": 3, \"aa_alpha\": \"200\", \"font_size\": \"FONT_INDEX_BIG_2\","
				+ " \"title_font_size\": 7, \"font_family\": \"FONT_FAMILY_X\", \"path\": \"/x\"} end");
		shadowOf(act).clickMenuItem(R.id.r);
		idle(300);
		WidgetConfig s = act.currentStyle();
		// Traced: the label gets " 2"; 0x40 is FLAG_FONT_ITALIC; 16711680 is 0x00FF0000 with no
		// alpha added; shadow_alpha 0x1ff ends as 0xFF; FONT_FAMILY_X falls back to 0; the given
		// path is replaced by the new file's.
		assertEquals("Pasted 2", s.label);
		assertEquals(BaseCommonWidgetProvider.FLAG_META | Widget4x2Provider.FLAG_AA | BaseCommonWidgetProvider.FLAG_FONT_ITALIC, s.flags);
		assertEquals(BaseCommonWidgetProvider.STYLE_5, s.state);
		assertEquals(0x80336699, s.bgColor);
		assertEquals(0xFF00FF00, s.textColor);
		assertEquals(0x00FF0000, s.iconsColor);
		assertEquals(0xFF, s.widgetHeight);
		assertEquals(3, s.size);
		assertEquals(200, s.aaAlpha);
		assertEquals(BaseCommonWidgetProvider.FONT_INDEX_BIG_2, s.fontSize);
		assertEquals(7, s.titleFontSize);
		assertEquals(0, s.fontFamily);
		assertTrue(s.path.endsWith("4x2 Pasted 2.json"));

		// copied back out, the same values in the writer's forms
		shadowOf(act).clickMenuItem(R.id.li11);
		JSONObject json = new JSONObject(clipboard.getText().toString());
		// The writer puts all flags in one hex number, a colour with zero alpha as #rrggbb, shadow
		// alpha as 0x and style as a plain int, and it leaves out path.
		assertEquals("0x1050", json.getString("flags"));
		assertEquals("#80336699", json.getString("bg_color"));
		assertEquals("#ff0000", json.getString("icons_color"));
		assertEquals("0xff", json.getString("shadow_alpha"));
		assertEquals(5, json.getInt("style"));
		assertFalse(json.has("path"));
	}
}
