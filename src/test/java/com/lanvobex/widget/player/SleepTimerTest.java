package com.lanvobex.widget.player;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import app.activity.AppSettings2;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
	/** The panel's Set sends the picked minutes to the player, whose timer state the panel shows; Off clears it */
	@Test
	public void setOffAndPlayToEnd() {
		Robolectric.setupService(PlayerService.class);
		StartupActivity act = Robolectric.buildActivity(StartupActivity.class, new Intent(StartupActivity.ACTION_OPEN_MAIN)).setup().get();
		SleepTimerPopupLayout panel = act.findViewById(R.id.np_sleep);
		SeekBar minutes = panel.findViewById(R.id.seek_control);
		FastTextView value = panel.findViewById(R.id.seek_value);
		FastTextView status = panel.findViewById(R.id.sleep_status);
		idle();
		assertEquals("Timer: off", status.getTextString());
		assertFalse(panel.isActivated());

		minutes.setProgress(2);
		assertEquals("10 min", value.getTextString());
		panel.findViewById(R.id.sleep_set).performClick();
		idle();
		assertTrue(status.getTextString(), status.getTextString().matches("Timer: in (10|9) min(utes)?\\.?"));
		assertTrue(panel.isActivated());
		assertEquals(2, AppSettings2.sleep_seekbar);

		panel.findViewById(R.id.sleep_off).performClick();
		idle();
		assertEquals("Timer: off", status.getTextString());
		assertFalse(panel.isActivated());

		// play to the end: once the time is up the timer waits for the track's end
		minutes.setProgress(1);
		FastCheckBox toEnd = panel.findViewById(R.id.play_to_end);
		toEnd.performClick();
		panel.findViewById(R.id.sleep_set).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals("Timer: -:--", status.getTextString());
		assertTrue(panel.isActivated());
		assertTrue(AppSettings2.sleep_play_to_end);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
