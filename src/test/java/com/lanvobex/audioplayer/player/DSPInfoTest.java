/*
 * Robolectric tests of the DSP info dialog and of equalizer band gains. Each test builds and scans
 * a test library, then plays track a2 through playA2. That helper sends an open-to-play command to
 * the API activity and starts the service that activity requests. The first test reads the dialog
 * text before and during playback, then clicks its links to reach settings screens. The second
 * changes the first band's gain on the launcher's slider. It checks the dialog text, then that the
 * gain carries over to new player instances, including one edited while no player runs. A fresh
 * dialog is built for each reading.
 */
package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.BundleSpan;
import app.activity.BandGainSlider;
import app.activity.AppSettings;
import app.activity.DbProvider;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.PowerampAPIActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.dialogs.DSPInfoActivity;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.widget.StateBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DSPInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call builds a new dialog, so its text is taken from the player state at that moment.
	 */
	private DSPInfoActivity dialog() {
		return Robolectric.buildActivity(DSPInfoActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_SHOW_DSP_INFO")).setup().get();
	}

	/** The player, started by an app's command to play a2 */
	private ServiceController<PlayerService> playA2() {
		long fileId;
		// Reads the library database directly, through the provider obtained as a system service,
		// to find a2's folder and file ids.
		try(Cursor c = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase().rawQuery(
				"SELECT folder_id, _id FROM folder_files WHERE title_tag='a2'", null)) {
			// moveToFirst is not checked; with no a2 row the getLong calls throw.
			c.moveToFirst();
			fileId = c.getLong(1);
			// The track URI is the folder's category URI with the file id appended as its last
			// path segment.
			Uri track = AppSettings.from(app).folders.buildCategoryUri(c.getLong(0), 0, -1).appendEncodedPath(Long.toString(fileId)).build();
			// The API activity is only created; it is expected to forward the command by starting
			// the player service, whose intent is read below.
			Robolectric.buildActivity(PowerampAPIActivity.class, new Intent(PlayerService.ACTION_API_COMMAND)
					.putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY).setData(track)).create();
		}
		Intent play = shadowOf(app).getNextStartedService();
		// The intent is set again with withIntent before startCommand so the command is delivered
		// to onStartCommand.
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, play).create().withIntent(play).startCommand(0, 1);
		// Idling lets the posted playback work update the player's state.
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	@Test
	public void dialogShowsThePlayersPipelineAndOpensItsLinks() throws Exception {
		TestLibrary.playAnything();
		TestLibrary.scan(app, TestLibrary.make(app, null));
		DSPInfoActivity dialog = dialog();
		TextView info = dialog.findViewById(R.id.dsp_info);
		// With no player running the dialog shows only this line.
		assertEquals("Nothing is playing\n", info.getText().toString());

		// The player plays a track: the text follows its state
		playA2();
		String text = info.getText().toString();
		assertTrue(text, text.startsWith("Track\na2 44100 Hz 16 bit 10 s\nMP3\n\nDecoder\nMP3\n"));
		assertTrue(text, text.contains("Tape\nSpeed 1.00x\n"));
		// resampled: the track's rate and the player's, in Hz
		assertTrue(text, text.contains("44100 Hz \u2794 - Hz\n\nPlayer\nFloat64/32 bit\n- Hz\n"));

		// A link dispatches its path, which opens that settings screen
		Spanned spanned = (Spanned)info.getText();
		// Stays null if no span carries this path, and the onClick below then throws.
		BundleSpan resampler = null;
		for(BundleSpan s : spanned.getSpans(0, spanned.length(), BundleSpan.class)) {
			// Each link's target is the "open_path" string in its span's bundle.
			if("audio_resampler".equals(s.bundle.getString("open_path"))) resampler = s;
		}
		resampler.onClick(info);
		Intent settings = shadowOf(dialog).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The link's path reaches the settings screen as its "target" extra.
		assertEquals("audio_resampler", settings.getStringExtra("target"));

		// The volume link opens the volume screen at its dvc_enabled row
		for(BundleSpan s : spanned.getSpans(0, spanned.length(), BundleSpan.class)) {
			// The part after "#" names the row to show; every span with this path is clicked.
			if("audio_dvc#dvc_enabled".equals(s.bundle.getString("open_path"))) s.onClick(info);
		}
		SettingsActivity volume = Robolectric.buildActivity(SettingsActivity.class, shadowOf(dialog).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.dvc_title), volume.getTitle().toString());
		ListView list = volume.findViewById(android.R.id.list);
		// The first visible row has to be dvc_enabled, so the screen was scrolled to that key.
		assertEquals("dvc_enabled", ((Preference)list.getItemAtPosition(list.getFirstVisiblePosition())).getKey());
	}

	@Test
	public void bandChangeShowsAndOutlivesThePlayer() throws Exception {
		TestLibrary.playAnything();
		TestLibrary.scan(app, TestLibrary.make(app, null));
		ServiceController<PlayerService> player = playA2();
		StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		// The first slider found depth-first is taken as the first band, the 60 Hz one in the text
		// below.
		BandGainSlider slider = gainSlider(launcher.findViewById(R.id.eq_bands));
		slider.setValueFromText("6");
		// The 1000 ms idle runs delayed work, so the new gain reaches the player before the dialog
		// reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		String text = ((TextView)dialog().findViewById(R.id.dsp_info)).getText().toString();
		assertTrue(text, text.contains("Equalizer: parametric 60=6.0;230=0.0;910=0.0;3600=0.0;14000=0.0\n"));

		// a new player, which the launcher starts, has the same bands; the launcher shows them
		player.destroy();
		launcher = Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		// Destroying the player and opening the launcher again makes the launcher start a new
		// service; that started intent creates it.
		player = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create();
		shadowOf(Looper.getMainLooper()).idle();
		Band[] bands = StateBus.Helper.fromContextOrThrow(launcher, R.id.msg_bus_activity).getObjectState(R.id.state_bus_bands);
		// Band gains are kept as the dB value divided by 15: 6 dB gives 0.4.
		assertEquals(6f / 15, bands[0].gain, 1e-5);

		// an edit while no player runs is kept for the next one
		player.destroy();
		// With no player the slider edit must be stored elsewhere to reach the next service,
		// created below without any intent.
		gainSlider(launcher.findViewById(R.id.eq_bands)).setValueFromText("-3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Robolectric.buildService(PlayerService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		bands = StateBus.Helper.fromContextOrThrow(launcher, R.id.msg_bus_activity).getObjectState(R.id.state_bus_bands);
		// -3 dB is kept as -3/15 = -0.2.
		assertEquals(-3f / 15, bands[0].gain, 1e-5);
		text = ((TextView)dialog().findViewById(R.id.dsp_info)).getText().toString();
		assertTrue(text, text.contains("Equalizer: parametric 60=-3.0;230=0.0;"));
	}

	/**
	 * Searches depth-first in child order and returns the first BandGainSlider, or null when the
	 * group holds none.
	 */
	private static BandGainSlider gainSlider(ViewGroup group) {
		for(int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			BandGainSlider found = v instanceof BandGainSlider? (BandGainSlider)v : v instanceof ViewGroup? gainSlider((ViewGroup)v) : null;
			if(found != null) return found;
		}
		return null;
	}
}
