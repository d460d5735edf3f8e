/*
 * Checks the widget providers by calling their onReceive directly with update, restore and delete
 * broadcasts, then reading the views ShadowAppWidgetManager holds for each widget id. Settings are
 * written to WidgetPrefs before the update, so the provider renders from them. Playback state is
 * pushed through getPlaybackInfo. Button clicks are checked against the broadcasts and activity
 * starts they produce.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.Widget4x4Config;
import app.activity.BaseCommonWidgetProvider;
import app.activity.PlaybackInfo;
import app.activity.WidgetConfig;
import app.activity.WidgetPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	private Application app;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager shadowManager;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		shadowManager = shadowOf(manager);
		prefs = WidgetPrefs.getPreferences(app);
	}

	/** Delivers a widget broadcast to its provider only, as Android does (Robolectric hands it to every receiver of the action) */
	private void send(Class<?> provider, Intent intent) {
		try {
			((BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(app, intent.setComponent(new ComponentName(app, provider)));
		} catch (ReflectiveOperationException e) {
			// A provider that cannot be built reflectively fails the test.
			throw new AssertionError(e);
		}
		// Runs work that onReceive posted to the main looper, so the views are applied before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Order matters: bind, commit the settings under the id, then send the update, so the provider
	 * finds both the widget and its config. commit, not apply, makes the write finish before the
	 * broadcast.
	 */
	private int addWidget(int id, Class<?> provider, WidgetConfig config) {
		shadowManager.bindAppWidgetId(id, new ComponentName(app, provider));
		SharedPreferences.Editor editor = prefs.edit();
		config.save(editor, id);
		editor.commit();
		send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ id }));
		return id;
	}

	/**
	 * Joins the R.id.V text of each child of a row with '|'; for example "Band|" means two
	 * children, the second empty.
	 */
	private static String text(View widget, int containerId) {
		ViewGroup row = widget.findViewById(containerId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (i > 0) sb.append('|');
			sb.append(((TextView) row.getChildAt(i).findViewById(R.id.V)).getText());
		}
		return sb.toString();
	}

	@Test
	public void widgetShowsThePlayersState() {
		WidgetConfig config = new Widget4x2Provider().createWidgetConfig();
		// The bold-title flag and yellow textColor are what the title checks further down expect.
		config.flags = Widget4x2Provider.FLAG_AA | BaseCommonWidgetProvider.FLAG_META | BaseCommonWidgetProvider.FLAG_TITLE_FONT_BOLD;
		config.fontFamily = 1;
		config.textColor = 0xFFFFFF00;
		int id = addWidget(7, Widget4x2Provider.class, config);

		// nothing playing: the title row says so and the play button shows "play"
		View widget = shadowManager.getViewFor(id);
		// With no track, the title row shows the IiIi string and the R.id.IIll row is empty.
		assertEquals(app.getString(R.string.IiIi), text(widget, R.id.Z));
		assertEquals("", text(widget, R.id.IIll));

		PlaybackInfo info = new PlaybackInfo();
		info.hasTrack = true;
		info.title = "Song";
		info.artist = "Band";
		info.album = null;
		info.playing = true;
		info.position = 2;
		info.trackCount = 12;
		info.repeatLevel = 1;
		info.shuffleLevel = 3;
		info.navigationEnabled = true;
		info.artwork = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		// The views are fetched again after this call, because pushing playback state replaces the
		// widget's views.
		new Widget4x2Provider().getPlaybackInfo(app, prefs, null, false, info);

		widget = shadowManager.getViewFor(id);
		assertEquals("Song", text(widget, R.id.Z));
		TextView title = (TextView) ((ViewGroup) widget.findViewById(R.id.Z)).getChildAt(0);
		assertEquals(0xFFFFFF00, title.getCurrentTextColor());
		assertEquals(android.graphics.Typeface.BOLD, title.getTypeface().getStyle());
		// The null album leaves the second child of the row empty.
		assertEquals("Band|", text(widget, R.id.lll1));
		// Position 2 of 12 reads "3/12": the shown number is the position plus one.
		assertEquals("3/12", text(widget, R.id.IIll));
		// Repeat and shuffle levels appear as the drawable levels of R.id.I and R.id.S.
		assertEquals(1, ((ImageView) widget.findViewById(R.id.I)).getDrawable().getLevel());
		assertEquals(3, ((ImageView) widget.findViewById(R.id.S)).getDrawable().getLevel());
		// the pause icon (an alias, or the file it names once it is cached)
		int shown = shadowOf(((ImageView) widget.findViewById(R.id.F)).getDrawable()).getCreatedFromResId();
		assertTrue(shown == R.drawable.l || shown == R.drawable.widget_pause);
		ImageView art = widget.findViewById(R.id.q);
		// assertSame: the widget shows the given bitmap object itself.
		assertSame(info.artwork, ((BitmapDrawable) art.getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.s).getVisibility());
	}

	@Test
	public void tintedOverlayMatchesTheStylesPlaybackIcon() {
		WidgetConfig config = new Widget4x2Provider().createWidgetConfig();
		// With state 7, a translucent background and widgetHeight 200, the asserts expect
		// R.drawable.IIll on R.id.a and R.drawable.I on R.id.M.
		config.state = 7;
		config.bgColor = 0x80112233;
		config.widgetHeight = 200;
		View widget = shadowManager.getViewFor(addWidget(11, Widget4x2Provider.class, config));
		assertEquals(R.drawable.IIll, shadowOf(((ImageView) widget.findViewById(R.id.a)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.I, shadowOf(((ImageView) widget.findViewById(R.id.M)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void buttonsSendThePlayerCommands() {
		int id = addWidget(9, Widget4x4Provider.class, new Widget4x4Config());
		View widget = shadowManager.getViewFor(id);
		// Pairs of button view id and the cmd extra its click must broadcast.
		int[][] buttons = {{R.id.i, 6}, {R.id.F, 1}, {R.id.j, 7}, {R.id.e, 4}, {R.id.J, 5}, {R.id.I, 8}, {R.id.S, 9}};
		for (int[] b : buttons) {
			widget.findViewById(b[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The shadow keeps every broadcast sent so far, so the last one is this click's.
			Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
			assertEquals("com.lanvobex.audioplayer.API_COMMAND", sent.getAction());
			assertEquals("com.lanvobex.audioplayer.player.PowerampAPIReceiver", sent.getComponent().getClassName());
			assertEquals(b[1], sent.getIntExtra("cmd", 0));
		}

		// R.id.L must open the main screen, and R.id.iIiI this widget's configure screen with
		// redirect set.
		widget.findViewById(R.id.L).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lanvobex.audioplayer.StartupActivity", open.getComponent().getClassName());
		assertEquals("com.lanvobex.audioplayer.ACTION_OPEN_MAIN", open.getAction());

		widget.findViewById(R.id.iIiI).performClick();
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(Widget4x4Configure.class.getName(), configure.getComponent().getClassName());
		assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(configure.getBooleanExtra("redirect", false));
	}

	@Test
	public void widgetSettingsFollowItsRestoreAndGoWithIt() {
		WidgetConfig config = new Widget4x2Provider().createWidgetConfig();
		config.bgColor = 0x80112233;
		config.flags = BaseCommonWidgetProvider.FLAG_META;
		addWidget(3, Widget4x2Provider.class, config);
		// Id 30 is bound before the restore broadcast maps old id 3 to it.
		shadowManager.bindAppWidgetId(30, new ComponentName(app, Widget4x2Provider.class));
		send(Widget4x2Provider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{ 3 }).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ 30 }));
		WidgetConfig restored = new Widget4x2Provider().createWidgetConfig();
		restored.load(app, prefs, 30);
		assertEquals(0x80112233, restored.bgColor);
		assertEquals(BaseCommonWidgetProvider.FLAG_META, restored.flags);
		assertNotNull(shadowManager.getViewFor(30));

		// Deleting the old id after the restore must drop only its own keys.
		send(Widget4x2Provider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
		// Keys are the widget id followed by a name, so "3flags" and "30flags" are separate
		// entries.
		for (String key : new String[]{ "flags", "colors", "style_bits", "font_family" }) {
			assertFalse(prefs.contains("3" + key));
			assertTrue(prefs.contains("30" + key));
		}
	}
}
