package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.activity.TitleFormatter;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.RatingBar;

import ui.ValueHost;

/**
 * The now playing panel: the views inside show the playing track (state_current_track of the service
 * state bus). It gives them the track's id (0 without a track) and shows the track's rating on its
 * rating bars.
 */
public class NowPlayingLayout extends LinearLayout implements ValueHost.Source, MsgBus.MsgBusSubscriber {
	private StateBus stateBus = StateBus.NOOP;

	public NowPlayingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TitleFormatter track() {
		return stateBus.getObjectState(R.id.state_current_track);
	}

	@Override public long getValue() {
		final TitleFormatter tf = track();
		return tf != null ? tf.track.fileId : 0;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		stateBus = StateBus.Helper.fromContextMainThOrNoop(getContext(), R.id.stateBusServiceId);
		stateBus.getStateMsgBus().subscribe(this);
		showRating(this);
	}

	@Override protected void onDetachedFromWindow() {
		stateBus.getStateMsgBus().unsubscribe(this);
		stateBus = StateBus.NOOP;
		super.onDetachedFromWindow();
	}

	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == R.id.state_current_track) showRating(this);
	}

	/** A track's rating on the rating bars, disabled bars without a track */
	private void showRating(ViewGroup group) {
		final TitleFormatter tf = track();
		for (int i = 0, n = group.getChildCount(); i < n; i++) {
			final View v = group.getChildAt(i);
			if (v instanceof RatingBar) {
				((RatingBar)v).setValue(tf != null ? tf.track.rating : -1);
			} else if (v instanceof ViewGroup && !(v instanceof ValueHost.Tag)) {
				showRating((ViewGroup)v);
			}
		}
	}
}
