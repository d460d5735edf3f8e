/*
 * A seek bar for playback position that works on a fixed integer range of 0 to PROGRESS_MAX. A
 * position fraction set from outside is scaled into that range, and a move of at least a few
 * pixels is animated when asked. A touch drag turns the x position into progress and pushes it
 * back to the SeekTouchHelper as a fraction, between beginDrag and endDrag. The helper is attached
 * and detached with the window and is told about visibility and temporary detach. setTrackInfo
 * stores whether seeking is allowed, and setAvailability applies that or disables the bar.
 */
package com.lanvobex.widget.player;

import app.activity.DrawableWrapper;
import app.activity.MediaTypes;
import app.activity.SeekTouchHelper;
import app.activity.TitleFormatter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class Seek extends SeekBar implements SeekTouchHelper.Listener {
	/**
	 * Progress resolution: a fraction of 0.25 becomes progress 2500.
	 */
	private static final int PROGRESS_MAX = 10000;

	private final SeekTouchHelper touchHelper;
	private final int minMoveDistance;

	private SeekBackground seekBackground;
	private boolean stateEnabled;
	private boolean tracking;
	private float unitWidth;

	public Seek(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public Seek(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setMax(PROGRESS_MAX);

		touchHelper = new SeekTouchHelper(context, this);

		final float density = context.getResources().getDisplayMetrics().density;
		// 4 dp rounded to whole pixels, the smallest thumb move that gets animated; at density 2.0
		// this gives (int)8.5 = 8 px.
		minMoveDistance = (int)(density * 4.0f + 0.5f);

		// The background is replaced by a wrapper so its hotspot bounds always match its drawable
		// bounds.
		Drawable d = getBackground();
		if (d != null) {
			seekBackground = new SeekBackground(d);
			setBackground(seekBackground);
		}
	}

	@Override
	public final void onTrackInfo(TitleFormatter titleFormatter) {
	}

	@Override
	public final void setAvailability(int available) {
		// Zero availability disables the bar and resets it; any other value restores the enabled
		// state stored by setTrackInfo.
		if (available == 0) {
			setEnabled(false);
			setProgress(0);
		} else {
			setEnabled(stateEnabled);
		}
	}

	@Override
	public final void setProgressFraction(float value, boolean smooth) {
		// Rounds to the nearest unit: 0.12345 gives 1234.5 + 0.5, truncated to 1235.
		int newProgress = (int)(value * PROGRESS_MAX + 0.5f);

		float uw = unitWidth;
		// unitWidth stays 0 until the first layout, so before that every update is applied without
		// animation.
		if (!smooth || uw <= 0) {
			setProgressCompat(newProgress, false);
		} else {
			// Animate only when the thumb moves far enough, skip sub-pixel changes
			int diff = Math.round(Math.abs(getProgress() * uw - newProgress * uw));
			// With unitWidth 0.1 px, going from 1000 to 1100 moves the thumb 10 px; that is at
			// least 8 px, so it animates. A 3 px move jumps, and a move under half a pixel is
			// skipped.
			if (diff >= minMoveDistance) {
				setProgressCompat(newProgress, smooth);
			} else if (diff >= 1) {
				setProgressCompat(newProgress, false);
			}
		}
	}

	@Override
	public final void setTrackInfo(TitleFormatter ti) {
		// Track info that is missing or a stream turns seeking off; the result is kept for
		// setAvailability.
		stateEnabled = (ti != null && !MediaTypes.isStream(ti.mediaType));
		if (!stateEnabled) {
			setEnabled(false);
		} else {
			setEnabled(stateEnabled);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The helper is attached only while the view is in a window; on detach it is released
		// before the superclass detaches.
		touchHelper.attach(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		touchHelper.detach();
		super.onDetachedFromWindow();
	}

	@Override
	public void onFinishTemporaryDetach() {
		touchHelper.onDetachFinished(1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Pixels per progress unit: a width of 1020 with 10 px padding on each side gives 1000 /
		// 10000 = 0.1.
		unitWidth = (float)(right - left - getPaddingLeft() - getPaddingRight()) / PROGRESS_MAX;
	}

	@Override
	public void onStartTemporaryDetach() {
		touchHelper.onDetachStarted(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, so the touch is not consumed and goes to other views.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				setPressed(true);
				if (getThumb() != null) {
					invalidate();
				}
				// The drag begins before the first update, so every value pushed from a touch lies
				// inside a beginDrag/endDrag pair.
				startTracking();
				updateFromEvent(event);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (tracking) {
					updateFromEvent(event);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (tracking) {
					updateFromEvent(event);
					stopTracking();
				} else {
					// a click; set the position of the scrubber
					startTracking();
					updateFromEvent(event);
					stopTracking();
				}
				setPressed(false);
				invalidate();
				break;
			}
			// A cancel ends the drag without reading the event, so progress stays at the last
			// position that was pushed.
			case MotionEvent.ACTION_CANCEL: {
				if (tracking) {
					stopTracking();
					setPressed(false);
				}
				invalidate();
				break;
			}
		}
		return true;
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		touchHelper.setVisibilityState(visibility);
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		touchHelper.setWindowVisibility(visibility);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// Listeners can't be set; touch changes reach the outside only through the touch helper.
		throw new AssertionError(); // not supported
	}

	@Override
	public void setPressed(boolean pressed) {
		// While disabled, pressed-state changes are ignored.
		if (isEnabled()) {
			super.setPressed(pressed);
		}
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
	}

	private void pushProgress(int progress) {
		// Converts back to a fraction for the helper: progress 5100 gives 0.51.
		float value = (float)progress / PROGRESS_MAX;
		touchHelper.setValue(value, true);
	}

	private void setProgressCompat(int progress, boolean animate) {
		// The animated setProgress overload exists from API 24; older versions set progress
		// without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			super.setProgress(progress, animate);
		} else {
			super.setProgress(progress);
		}
	}

	private void setHotspotPoint(float x, float y) {
		Drawable d = getBackground();
		if (d != null) {
			d.setHotspot(x, y);
		}
	}

	private void startTracking() {
		tracking = true;
		touchHelper.beginDrag();
	}

	private void stopTracking() {
		tracking = false;
		touchHelper.endDrag();
	}

	/**
	 * Maps x into the padded track and clamps it at both ends. With a width of 1020 and 10 px
	 * padding, x = 520 gives (510) / 1000 = 0.51, which is progress 5100; x = 5 gives 0.
	 */
	private void updateFromEvent(MotionEvent event) {
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());

		int width = getWidth();
		int available = width - getPaddingLeft() - getPaddingRight();
		float scale;
		float progress = 0;
		if (x < getPaddingLeft()) {
			scale = 0.0f;
		} else if (x > width - getPaddingRight()) {
			scale = 1.0f;
		} else {
			scale = (float)(x - getPaddingLeft()) / available;
		}
		final int range = getMax();
		progress += scale * range;

		// Moves the background's hotspot to the touch point before progress changes.
		setHotspotPoint(x, y);
		int iprogress = Math.round(progress);
		setProgressCompat(iprogress, false);
		pushProgress(iprogress);
	}

	/**
	 * Sends every bounds change to the wrapped drawable as hotspot bounds, and ignores hotspot
	 * bounds set from outside.
	 */
	final class SeekBackground extends DrawableWrapper {

		public SeekBackground(Drawable wrapped) {
			super(wrapped);
		}

		@Override
		public final void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
			wrapped.setHotspotBounds(left, top, right, bottom);
		}

		// Hotspot bounds follow the bounds set in setBounds()
		@Override
		public final void setHotspotBounds(int left, int top, int right, int bottom) {
		}
	}
}
