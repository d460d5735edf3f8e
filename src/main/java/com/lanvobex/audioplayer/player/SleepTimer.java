package com.lanvobex.audioplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;

/**
 * The player's sleep timer. msg_sleep_action(seconds, playToEnd 1/0) on msg_bus sets it, 0 seconds turns
 * it off. When it runs out playback pauses, at once or, with playToEnd, at the end of the playing track.
 * Its state is published on the state_bus bus: state_sleep_timer (as an int the length in seconds, as a
 * long the uptime it runs out at, 0 when off) and msg_state_sleep_change_count, counting the changes.
 */
final class SleepTimer implements MsgBus.MsgBusSubscriber, Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SimpleStateBus stateBus;
	private final MsgBus msgBus;
	private final Runnable onSleep;
	private int seconds;
	private long runsOutAt;
	private boolean playToEnd;
	/** Ran out with playToEnd: waits for the track's end */
	private boolean waiting;
	private int changes;

	SleepTimer(Context context, Runnable onSleep) {
		this.onSleep = onSleep;
		stateBus = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(context, R.id.state_bus);
		msgBus = MsgBus.Helper.subscribeTo(context, R.id.msg_bus, this);
		publish();
	}

	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == R.id.msg_sleep_action) {
			set(arg1, arg2 != 0);
		}
	}

	void set(int seconds, boolean playToEnd) {
		handler.removeCallbacks(this);
		this.seconds = Math.max(0, seconds);
		this.playToEnd = playToEnd;
		waiting = false;
		runsOutAt = this.seconds > 0 ? SystemClock.uptimeMillis() + this.seconds * 1000L : 0;
		if (runsOutAt != 0) handler.postAtTime(this, runsOutAt);
		publish();
	}

	@Override public void run() {
		if (playToEnd) {
			waiting = true;
		} else {
			sleep();
		}
	}

	/** The playing track ended: true if the timer, run out, stops playback here (the timer is then off) */
	boolean onTrackEnd() {
		if (waiting) {
			set(0, false);
			return true;
		}
		return false;
	}

	private void sleep() {
		set(0, false);
		onSleep.run();
	}

	private void publish() {
		stateBus.setState(R.id.state_sleep_timer, new State(seconds, runsOutAt));
		stateBus.setState(R.id.msg_state_sleep_change_count, ++changes);
	}

	void release() {
		handler.removeCallbacks(this);
		msgBus.unsubscribe(this);
	}

	/** The timer's state value: its length in seconds as an int, its run-out uptime as a long */
	static final class State extends Number {
		private final int seconds;
		private final long runsOutAt;

		State(int seconds, long runsOutAt) {
			this.seconds = seconds;
			this.runsOutAt = runsOutAt;
		}

		@Override public int intValue() {
			return seconds;
		}

		@Override public long longValue() {
			return runsOutAt;
		}

		@Override public float floatValue() {
			return seconds;
		}

		@Override public double doubleValue() {
			return seconds;
		}
	}
}
