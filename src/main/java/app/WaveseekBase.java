/*
 * Draws a seek bar as bars sampled from a 0..1 waveform, or as a thin line when there is none. The
 * played part, left of the shown position, uses the progress paint and the rest uses the wave
 * paint. The drawn position lives in shown; show clamps it and either sets it at once or animates
 * to it over 200 ms. Touches move shown directly, and on release they pass the final position to
 * setProgress through seekTo. While a drag lasts, seekTo calls not from the user are ignored.
 */
package app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.R;

/**
 * A seek bar drawn as a waveform: bars of the waveform's values, the played part in the progress color.
 * Without a waveform it is a thin line. A tap or a drag moves the position; the user's position goes
 * to setProgress.
 */
public abstract class WaveseekBase extends View implements ValueAnimator.AnimatorUpdateListener {
	/** Values of a waveform made up for the bar */
	public static final int SAMPLE_COUNT = 100;

	/** 0: normal, 1: loop (a made-up waveform has fewer humps) */
	protected int mode;

	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float[] values;
	/**
	 * The fraction 0..1 now drawn; it lags the target while the animator runs.
	 */
	private float shown;
	private ValueAnimator animator;
	/**
	 * Multiplier 0..1 on both paints' alpha while a new waveform fades in.
	 */
	private float waveAlpha = 1;
	/**
	 * True from ACTION_DOWN until UP or CANCEL; it blocks non-user seekTo so outside position
	 * updates don't fight the finger.
	 */
	private boolean dragging;

	public WaveseekBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveseekBase);
		wavePaint.setColor(a.getColor(R.styleable.WaveseekBase_waveColor, 0xff9e9e9e));
		progressPaint.setColor(a.getColor(R.styleable.WaveseekBase_waveProgressColor, 0xff1e88e5));
		mode = a.getInt(R.styleable.WaveseekBase_waveMode, 0);
		a.recycle();
		setFocusable(true);
	}

	/** The position the user set; shown at once or, gentle, moving there */
	public void setProgress(float progress, boolean gentle) {
		show(progress, gentle);
	}

	/** Shows progress; fromUser also sets it as the user's */
	public void seekTo(float progress, boolean gentle, boolean fromUser) {
		if (fromUser) {
			setProgress(progress, gentle);
		} else if (!dragging) {
			show(progress, gentle);
		}
	}

	private void show(float progress, boolean gentle) {
		progress = Math.max(0, Math.min(1, progress));
		// A running move is cancelled first so two animations never write shown at once; an
		// instant show during an animation takes effect immediately.
		if (animator != null) animator.cancel();
		// Animates only while the view is attached and shown; otherwise it jumps, since no frames
		// would be drawn.
		if (gentle && isAttachedToWindow() && isShown()) {
			if (animator == null) {
				animator = new ValueAnimator();
				animator.setDuration(200);
				animator.addUpdateListener(this);
			}
			// Starts from the value now drawn, so an interrupted move continues smoothly from
			// where it was.
			animator.setFloatValues(shown, progress);
			animator.start();
		} else {
			shown = progress;
			invalidate();
		}
	}

	@Override public void onAnimationUpdate(ValueAnimator animation) {
		shown = (Float)animation.getAnimatedValue();
		invalidate();
	}

	public void reset() {
		show(0, false);
	}

	@Override public void setEnabled(boolean enabled) {
		// Only a real change reaches onEnabledChanged, so a repeated setEnabled with the same
		// value does no redraw.
		if (enabled != isEnabled()) {
			super.setEnabled(enabled);
			onEnabledChanged(enabled);
		}
	}

	public void onEnabledChanged(boolean enabled) {
		invalidate();
	}

	/** values 0..1; animate fades the new waveform in */
	public void setWaveformValues(float[] values, boolean animate) {
		this.values = values;
		// The fade runs only for a real waveform on an attached view; clearing, or an unattached
		// view, shows the change at once at full alpha.
		if (animate && values != null && isAttachedToWindow()) {
			waveAlpha = 0;
			ValueAnimator fade = ValueAnimator.ofFloat(0, 1);
			fade.setDuration(250);
			fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override public void onAnimationUpdate(ValueAnimator a) {
					waveAlpha = (Float)a.getAnimatedValue();
					invalidate();
				}
			});
			fade.start();
		} else {
			waveAlpha = 1;
		}
		invalidate();
	}

	public void clearWaveform(boolean animate) {
		setWaveformValues(null, animate);
	}

	public float[] currentWaveform() {
		return values;
	}

	public int sampleCount() {
		return SAMPLE_COUNT;
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted content height is 32dp plus padding; resolveSize lets an exact or smaller
		// parent spec override it.
		final int h = (int)(32 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override protected void onDraw(Canvas canvas) {
		final int left = getPaddingLeft(), top = getPaddingTop();
		final int w = getWidth() - left - getPaddingRight(), h = getHeight() - top - getPaddingBottom();
		if (w <= 0 || h <= 0) return;
		// A disabled bar draws both paints at 110/255 alpha.
		final int alpha = isEnabled() ? 255 : 110;
		final float progressX = left + shown * w;
		final float[] v = values;
		if (v == null || v.length == 0) {
			// Without values the bar is a line h/8 thick (at least 2 px), centred vertically, with
			// the played part overdrawn in the progress colour.
			final float cy = top + h / 2f, half = Math.max(1, h / 16f);
			wavePaint.setAlpha(alpha);
			progressPaint.setAlpha(alpha);
			canvas.drawRect(left, cy - half, left + w, cy + half, wavePaint);
			canvas.drawRect(left, cy - half, progressX, cy + half, progressPaint);
			return;
		}
		// At most one bar per 3 px and never more bars than values. With w 300 and 100 values
		// there are 100 bars 3 px apart, each 0.7*step wide so gaps remain.
		final int bars = Math.max(1, Math.min(v.length, w / 3));
		final float step = (float)w / bars;
		wavePaint.setAlpha((int)(alpha * waveAlpha));
		progressPaint.setAlpha((int)(alpha * waveAlpha));
		for (int i = 0; i < bars; i++) {
			// Values are sampled evenly: with 1000 values and 100 bars, bar i reads v[i*10]. The
			// clamp to 0.01 keeps silent parts visible as a sliver.
			final float value = Math.max(0.01f, Math.min(1, v[i * v.length / bars]));
			final float x = left + i * step;
			final float bh = value * h;
			// A bar whose left edge is before progressX counts as played; each bar is centred
			// vertically.
			canvas.drawRect(x, top + (h - bh) / 2, x + step * .7f, top + (h + bh) / 2, x < progressX ? progressPaint : wavePaint);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		final int w = getWidth() - getPaddingLeft() - getPaddingRight();
		// Touch x as a fraction of the content width; it is not clamped here because show clamps
		// it, and a zero width maps to 0.
		final float f = w > 0 ? (event.getX() - getPaddingLeft()) / w : 0;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps scrolling parents from taking the gesture once the drag starts.
				getParent().requestDisallowInterceptTouchEvent(true);
				dragging = true;
				setPressed(true);
				show(f, false);
				break;
			case MotionEvent.ACTION_MOVE:
				show(f, false);
				break;
			case MotionEvent.ACTION_UP:
				dragging = false;
				setPressed(false);
				// Only the release commits the position as the user's; DOWN and MOVE only change
				// what is drawn.
				seekTo(Math.max(0, Math.min(1, f)), false, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// Cancel ends the drag without committing, so the bar keeps its last drawn
				// position until the next non-user seekTo.
				setPressed(false);
				break;
		}
		return true;
	}
}
