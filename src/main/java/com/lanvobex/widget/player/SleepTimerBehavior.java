/*
 * Drives a sleep-timer panel: a seek bar picks a duration from a fixed minute table, a status line
 * shows the running timer's remaining time, and buttons send the chosen duration to the message
 * bus. The constructor wires the child views, restores the last seek position and play-to-end flag
 * from settings, subscribes to state-bus changes and starts a once-a-second ticker. Timer-count
 * messages from the bus, seek moves and ticks all end in updateTexts. Detaching from the window
 * undoes the subscription, the ticker and the attach listener, so the behavior is used for one
 * attach only.
 */
package com.lanvobex.widget.player;

import app.activity.AppSettings2;
import app.activity.Behaviors;
import app.activity.ClickHelper;
import app.Relayoutable;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastTextView;

import java.util.Locale;

public class SleepTimerBehavior implements View.OnAttachStateChangeListener, SeekBar.OnSeekBarChangeListener, MsgBus.MsgBusSubscriber, Behaviors, ClickHelper {

	/**
	 * Reposts itself every second on the root's queue so the remaining-time text keeps counting
	 * down; it only stops when the root is detached.
	 */
	private final Runnable ticker = new Runnable() {public final void run() { updateTexts(); root.postDelayed(this, 1000); }};

	/**
	 * Seek positions map to minutes by index, and index 0 means no timer.
	 */
	private final int[] minuteSteps = {0, 5, 10, 15, 20, 30, 45, 60, 120};

	protected final ViewGroup root;
	private final SeekBar seekBar;
	private final FastTextView statusText;
	private final FastTextView minutesText;
	private final FastCheckBox playToEndCheck;
	private final StateBus stateBus;


	public SleepTimerBehavior(Context context, AttributeSet attrs, View v) { this.root = (ViewGroup) v;
		v.addOnAttachStateChangeListener(this);
		if(v instanceof ClickHelper.Target) { ((ClickHelper.Target)v).setClickListener(this); }
		stateBus = StateBus.Helper.fromContextMainThOrThrow(context, R.id.state_bus);

		this.seekBar = Utils.typed(v.findViewById(R.id.seek_control));
		this.statusText = Utils.typed(v.findViewById(R.id.sleep_status));
		this.minutesText = Utils.typed(v.findViewById(R.id.seek_value));
		this.playToEndCheck = Utils.typed(v.findViewById(R.id.play_to_end));

		// With nine steps the bar runs 0 to 8, so every progress value is a valid index into
		// minuteSteps.
		seekBar.setMax(minuteSteps.length - 1);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(AppSettings2.sleep_seekbar);
		playToEndCheck.setChecked(AppSettings2.sleep_play_to_end);
		updateTexts();
		stateBus.getStateMsgBus().subscribe(this);
		// The first tick comes after half a second, then every second after that.
		root.postDelayed(ticker, 500);
	}

	/**
	 * Returning false means this behavior claims no view through canHandle; clicks reach it
	 * through the listener set in the constructor.
	 */
	@Override public final boolean canHandle(View v) { return false; }

	@Override
	public void onBusMsg(MsgBus msgBus, int code, int caller, int state, Object data) {
		if(code == R.id.msg_state_sleep_change_count) { updateTexts(); }
	}
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { updateTexts(); }
	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override public void onViewAttachedToWindow(View v) {}
	/**
	 * Unsubscribing and removing the ticker here stops bus callbacks and the repeating post from
	 * keeping this object alive after the panel leaves the window.
	 */
	@Override public void onViewDetachedFromWindow(View v) {
		stateBus.getStateMsgBus().unsubscribe(this);
		root.removeCallbacks(ticker);
		root.removeOnAttachStateChangeListener(this);
	}

	/**
	 * Rebuilds both labels from the state bus and the seek position, so it can be called from any
	 * trigger.
	 */
	protected final void updateTexts() { Context context = root.getContext();
		int progress = seekBar.getProgress();
		String never = context.getString(R.string.never);
		int sleepSeconds = stateBus.getIntState(R.id.state_sleep_timer);
		String statusBase;
		if(sleepSeconds > 0) {
			// A positive long state is the uptime deadline; once it has passed the text shows
			// "-:--". A zero deadline means the timer counts from now, so 300 seconds shows as
			// about five minutes ahead.
			long sleepAt = stateBus.getLongState(R.id.state_sleep_timer);
			long now = SystemClock.uptimeMillis();
			CharSequence remaining = sleepAt > 0
					? (sleepAt - now > 0 ? DateUtils.getRelativeTimeSpanString(sleepAt, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE) : "-:--")
					: DateUtils.getRelativeTimeSpanString(sleepSeconds * 1000 + now, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
			statusBase = context.getString(R.string.sleep_timer_set, never, remaining.toString().toLowerCase(Locale.getDefault()));
		} else {
			statusBase = context.getString(R.string.sleep_timer_set, never, context.getString(R.string.sleep_timer_inactive).toLowerCase(Locale.getDefault()));
		}
		statusText.setTextValue(statusBase);
		// Position 0 shows the inactive label; positions 1 to 8 show their minute value.
		if(progress <= 0 || progress >= minuteSteps.length) {
			if(progress <= 0) {
				minutesText.setTextValue(context.getString(R.string.sleep_timer_inactive));
			}
		} else {
			minutesText.setTextValue(context.getString(R.string.sleep_timer_value, minuteSteps[progress]));
		}
	}

	@Override public final boolean onClick(View v) { int id = v.getId();
		// Converts the chosen step to seconds, e.g. position 4 is 20 minutes, so 1200 is sent with
		// 1 or 0 for the play-to-end box.
		if(id == R.id.sleep_set) {
			int seconds = 0;
			boolean playToEnd = playToEndCheck.isChecked();
			int progress = seekBar.getProgress();
			if(progress > 0 && progress < minuteSteps.length) {
				seconds = minuteSteps[progress] * 60;
			}
			MsgBus.Helper.fromContextOrThrow(root.getContext(), R.id.msg_bus).dispatch(this, R.id.msg_sleep_action, seconds, playToEnd ? 1 : 0, null);
			// Settings are stored only on set, so the next panel opens with the last confirmed
			// choice.
			AppSettings2.sleep_play_to_end = playToEndCheck.isChecked();
			AppSettings2.sleep_seekbar = seekBar.getProgress();
		} else if(id == R.id.sleep_off) {
			// Turning the timer off sends 0 seconds but still passes the current play-to-end flag.
			MsgBus.Helper.fromContextOrThrow(root.getContext(), R.id.msg_bus).dispatch(this, R.id.msg_sleep_action, 0, playToEndCheck.isChecked() ? 1 : 0, null);
		} else if(id != R.id.sleep_close) {
			return false;
		}
		// Set, off and close all reach here and ask a relayoutable root to refresh; other ids
		// return false so the click is not consumed.
		if(root instanceof Relayoutable) {((Relayoutable)root).refresh();}
		return true;
	}
}
