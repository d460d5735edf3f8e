package app;

import android.content.Context;
import android.view.View;

import app.activity.TitleFormatter;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

/**
 * Joins a waveform seek bar to the player: hands it the playing track (state_formatter2 of the service
 * state bus), whether there is one, and the position, while the bar is attached and shown; sends the
 * user's seeks as msg_seek(position ms) on msg_bus.
 */
public final class WaveformLoader implements MsgBus.MsgBusSubscriber {
	private final Context context;
	private final Listener listener;
	public StateBus stateBus = StateBus.NOOP;
	private View view;
	private TitleFormatter bound;
	private boolean paused;
	private int visibility = View.VISIBLE;
	private int windowVisibility = View.VISIBLE;

	public WaveformLoader(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void attach(View view) {
		this.view = view;
		stateBus = StateBus.Helper.fromContextMainThOrNoop(context, R.id.stateBusServiceId);
		stateBus.getStateMsgBus().subscribe(this);
		refresh();
	}

	public void detach() {
		stateBus.getStateMsgBus().unsubscribe(this);
		stateBus = StateBus.NOOP;
		view = null;
		bound = null;
	}

	public void onResume(int reason) {
		paused = false;
		refresh();
	}

	public void onPause(int reason) {
		paused = true;
	}

	public void onVisibility(int visibility) {
		this.visibility = visibility;
		refresh();
	}

	public void onWindowVisibility(int visibility) {
		windowVisibility = visibility;
		refresh();
	}

	private boolean isShowing() {
		return view != null && !paused && visibility == View.VISIBLE && windowVisibility == View.VISIBLE;
	}

	/** Hands the bar the current track and position again */
	public void refresh() {
		if (!isShowing()) return;
		final TitleFormatter tf = stateBus.getObjectState(R.id.state_formatter2);
		if (tf != bound) {
			bound = tf;
			if (tf != null) listener.bind(tf);
		}
		listener.updateFrom(tf);
		listener.onStateChanged(tf != null && stateBus.getIntState(R.id.playbackState) != R.id.stateStopped ? 1 : 0);
		applyPosition(false);
	}

	/** The bar's enabled state or size changed: the position is shown again */
	public void onLayoutChanged() {
		applyPosition(false);
	}

	private void applyPosition(boolean gentle) {
		if (!isShowing()) return;
		final int duration = stateBus.getIntState(R.id.state_track_duration);
		if (duration > 0) {
			listener.applyProgress(Math.min(1f, (float)stateBus.getIntState(R.id.state_track_pos) / duration), gentle);
		}
	}

	/** The user moved the bar to progress (0..1) */
	public void onProgressChanged(float progress, boolean gentle) {
		final int duration = stateBus.getIntState(R.id.state_track_duration);
		if (view != null && duration > 0) {
			MsgBus.Helper.fromContextOrThrow(context, R.id.msg_bus).dispatch(this, R.id.msg_seek, Math.round(progress * duration), 0, null);
		}
	}

	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == R.id.state_formatter2 || what == R.id.playbackState) {
			refresh();
		} else if (what == R.id.state_track_pos) {
			applyPosition(true);
		}
	}

	public interface Listener {
		/** A new track */
		void bind(TitleFormatter formatter);

		/** The track (null: none) or its state changed */
		void updateFrom(TitleFormatter formatter);

		/** 0: nothing is playing */
		void onStateChanged(int state);

		void applyProgress(float progress, boolean gentle);
	}
}
