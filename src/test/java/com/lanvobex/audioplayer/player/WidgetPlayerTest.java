package com.lanvobex.audioplayer.player;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.widgetpackcommon.R;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x2Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import app.activity.AppSettings;
import app.activity.BaseCommonWidgetProvider;
import app.activity.DbProvider;
import app.activity.WidgetConfig;
import app.activity.WidgetPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget and the player: the widget's buttons drive PlayerService and the widget shows its state. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPlayerTest {
	private Application app;
	private ServiceController<PlayerService> service;
	private ShadowAppWidgetManager widgets;
	private ComponentName provider;

	/** Runs a service start as Android would: the intent goes to the (one) service instance */
	private void deliver(Intent started) {
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		if(service == null) service = Robolectric.buildService(PlayerService.class, started).create();
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(View widget, int id) {
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(started);
		}
	}

	private static String text(View widget, int containerId) {
		ViewGroup row = widget.findViewById(containerId);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < row.getChildCount(); i++) {
			sb.append(i > 0? "|" : "").append(((TextView)row.getChildAt(i).findViewById(R.id.V)).getText());
		}
		return sb.toString();
	}

	/** An ImageView of the widget shows the drawable resource (an alias, or the file it names once it is cached) */
	private void assertIcon(int resId, View widget, int id) {
		int shown = shadowOf(((ImageView)widget.findViewById(id)).getDrawable()).getCreatedFromResId();
		TypedValue file = new TypedValue();
		app.getResources().getValue(resId, file, true);
		assertTrue(shown == resId || shown == file.resourceId);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestLibrary.playAnything();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File music = TestLibrary.make(app, png.toByteArray());
		TestLibrary.scan(app, music);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		provider = new ComponentName(app, Widget4x2Provider.class);
	}

	/** An update for these widget ids, to their provider only, as Android sends it (Robolectric would hand it to every receiver of the action) */
	private void update(int... ids) {
		new Widget4x2Provider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
	}

	/** Another app opens track a1 in its folder */
	private void openA1() {
		try(Cursor c = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase().rawQuery(
				"SELECT folder_id, folder_files._id FROM folder_files WHERE title_tag='a1'", null)) {
			c.moveToFirst();
			deliver(new Intent(PlayerService.ACTION_API_COMMAND).setComponent(PlayerService.getComponentName(app))
					.putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY).setData(AppSettings.from(app).folders.getUri().buildUpon()
					.appendEncodedPath(c.getString(0)).appendEncodedPath("files").appendEncodedPath(c.getString(1)).build()));
		}
	}

	@Test
	public void widgetButtonsDriveThePlayerAndTheWidgetShowsItsState() throws Exception {
		// a 4x2 widget with art and the track number, put on the home screen
		widgets.bindAppWidgetId(21, provider);
		WidgetConfig config = new Widget4x2Provider().createWidgetConfig();
		config.flags = Widget4x2Provider.FLAG_AA | BaseCommonWidgetProvider.FLAG_META;
		SharedPreferences.Editor editor = WidgetPrefs.getPreferences(app).edit();
		config.save(editor, 21);
		editor.commit();
		update(21);
		assertEquals(app.getString(R.string.IiIi), text(widgets.getViewFor(21), R.id.Z));

		// another app opens a track: the player's broadcast brings it to the widget
		openA1();
		View widget = widgets.getViewFor(21);
		assertEquals("a1", text(widget, R.id.Z));
		assertEquals("Artist A|Album A", text(widget, R.id.lll1));
		assertEquals("1/3", text(widget, R.id.IIll));
		assertNotNull(((BitmapDrawable)((ImageView)widget.findViewById(R.id.q)).getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.s).getVisibility());
		assertIcon(R.drawable.l, widget, R.id.F);

		// its buttons: next, play/pause, repeat mode
		click(widget, R.id.j);
		widget = widgets.getViewFor(21);
		assertEquals("a2", text(widget, R.id.Z));
		assertEquals("2/3", text(widget, R.id.IIll));
		// a2 has no art: the stub shows
		assertEquals(View.VISIBLE, widget.findViewById(R.id.s).getVisibility());
		click(widget, R.id.F);
		assertIcon(R.drawable.m, widgets.getViewFor(21), R.id.F);
		click(widget, R.id.I);
		assertEquals(1, ((ImageView)widgets.getViewFor(21).findViewById(R.id.I)).getDrawable().getLevel());
		assertNotNull(service);
	}

	/** Placing another widget (an update for its id only) leaves the widgets placed before it following the player */
	@Test
	public void widgetsPlacedBeforeANewOneStillFollowThePlayer() {
		for(int id : new int[]{ 11, 21, 12 }) widgets.bindAppWidgetId(id, provider);
		update(11, 21);
		update(12);
		openA1();
		for(int id : new int[]{ 11, 21, 12 }) assertEquals("a1", text(widgets.getViewFor(id), R.id.Z));
	}
}
