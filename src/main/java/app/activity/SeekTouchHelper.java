package app.activity;

import android.content.Context;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

/**
 * Joins a seek bar to the player: it shows the player's track and position (the state_current_track,
 * state_track_pos and state_track_duration states of the service state bus) while the bar is attached
 * and shown, and sends the user's seeks as msg_seek(position ms) on msg_bus. While the user drags, the
 * player's position updates are held back.
 */
public final class SeekTouchHelper implements MsgBus.MsgBusSubscriber {
	private final Context context;
	private final Listener listener;
	private StateBus stateBus = StateBus.NOOP;
	private View view;
	private boolean dragging;
	private boolean detachedForNow;
	private int visibility = View.VISIBLE;
	private int windowVisibility = View.VISIBLE;

	public SeekTouchHelper(Context context, Listener listener) {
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
		dragging = false;
	}

	/** The bar is taken out of its window for a moment (as when a list reuses it): updates wait */
	public void onDetachStarted(int reason) {
		detachedForNow = true;
	}

	public void onDetachFinished(int reason) {
		detachedForNow = false;
		updatePosition(false);
	}

	public void setVisibilityState(int visibility) {
		this.visibility = visibility;
		updatePosition(false);
	}

	public void setWindowVisibility(int visibility) {
		windowVisibility = visibility;
		updatePosition(false);
	}

	private boolean isShowing() {
		return view != null && !detachedForNow && visibility == View.VISIBLE && windowVisibility == View.VISIBLE;
	}

	private void refresh() {
		final TitleFormatter tf = stateBus.getObjectState(R.id.state_current_track);
		listener.onTrackInfo(tf);
		listener.setTrackInfo(tf);
		listener.setAvailability(tf != null ? 1 : 0);
		updatePosition(false);
	}

	private void updatePosition(boolean smooth) {
		if (dragging || !isShowing()) return;
		final int duration = stateBus.getIntState(R.id.state_track_duration);
		if (duration > 0) {
			listener.setProgressFraction(Math.min(1f, (float)stateBus.getIntState(R.id.state_track_pos) / duration), smooth);
		}
	}

	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == R.id.state_current_track) {
			refresh();
		} else if (what == R.id.state_track_pos) {
			updatePosition(true);
		}
	}

	/** fraction 0..1 of the track; a user's value seeks the player */
	public void setValue(float fraction, boolean fromUser) {
		if (!fromUser) return;
		final int duration = stateBus.getIntState(R.id.state_track_duration);
		if (duration > 0) {
			MsgBus.Helper.fromContextOrThrow(context, R.id.msg_bus).dispatch(this, R.id.msg_seek, Math.round(fraction * duration), 0, null);
		}
	}

	public void beginDrag() {
		dragging = true;
	}

	public void endDrag() {
		dragging = false;
	}

	public interface Listener {
		void onTrackInfo(TitleFormatter tf);

		/** 0: no track */
		void setAvailability(int available);

		void setProgressFraction(float fraction, boolean smooth);

		void setTrackInfo(TitleFormatter tf);
	}
}
