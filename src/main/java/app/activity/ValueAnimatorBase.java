package app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A value animated from a start to a target over a duration, reported to a callback each frame. Subclasses override
 * one of the callbacks (onAnimationUpdate, onAnimate, onValueUpdate or onValueAnimated: each hands on to the next)
 * and may override onAnimationEnd, calling super. Without a range the value runs from 0 to 1.
 */
public abstract class ValueAnimatorBase {
	/** Used when an animation is started with interpolation; null means accelerate-decelerate */
	public TimeInterpolator interpolator;
	public double startValue;
	public double targetValue = 1;
	private long duration = 300;
	private double currentValue;
	private boolean running;
	private ValueAnimator animator;

	/** Starts the animation 0..1 over duration ms, interpolated */
	public ValueAnimatorBase setDuration(long duration) {
		start(duration, true);
		return this;
	}

	public final boolean isRunning() {
		return running;
	}

	public final double getTarget() {
		return targetValue;
	}

	public final double getCurrentValue() {
		return currentValue;
	}

	/** Animates 0..1 over ms; interpolate false runs linearly */
	public void start(long ms, boolean interpolate) {
		start(ms, interpolate, false, 0, 1, false, 0);
	}

	public final void startAnimation(long ms, boolean interpolate) {
		start(ms, interpolate, false, 0, 1, false, 0);
	}

	public final void animate(long ms, boolean interpolate, boolean firstFrameNow, double from, double to, boolean delayed, long delay) {
		start(ms, interpolate, firstFrameNow, from, to, delayed, delay);
	}

	public final void animateTo(long ms, boolean interpolate, boolean firstFrameNow, double from, double to, boolean delayed, long delay) {
		start(ms, interpolate, firstFrameNow, from, to, delayed, delay);
	}

	/**
	 * Animates from..to over ms, after delay ms when delayed. firstFrameNow reports the start value at once. A running
	 * animation is stopped first.
	 */
	public void start(long ms, boolean interpolate, boolean firstFrameNow, final double from, final double to, boolean delayed, long delay) {
		halt();
		startValue = from;
		targetValue = to;
		currentValue = from;
		duration = ms;
		running = true;
		final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
		a.setDuration(ms);
		a.setInterpolator(interpolate ? (interpolator != null ? interpolator : new AccelerateDecelerateInterpolator()) : null);
		if(delayed) a.setStartDelay(delay);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				if(animator == va) {
					currentValue = from + (to - from) * va.getAnimatedFraction();
					ValueAnimatorBase.this.onAnimationUpdate(currentValue);
				}
			}
		});
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator anim) {
				if(animator == anim) {
					animator = null;
					currentValue = to;
					ValueAnimatorBase.this.onAnimationEnd(false);
				}
			}
		});
		animator = a;
		if(firstFrameNow) onAnimationUpdate(from);
		a.start();
	}

	/** Stops at the current value and reports the end as canceled */
	public ValueAnimatorBase cancel() {
		if(halt()) onAnimationEnd(true);
		return this;
	}

	public final void cancelAnimation() {
		cancel();
	}

	/** Stops at the current value without an end report */
	public ValueAnimatorBase stop() {
		halt();
		running = false;
		return this;
	}

	private boolean halt() {
		final ValueAnimator a = animator;
		animator = null;
		if(a != null) {
			a.cancel();
			return true;
		}
		return false;
	}

	public void onAnimationUpdate(double value) {
		onAnimate(value);
	}

	public void onAnimate(double value) {
		onValueUpdate(value);
	}

	public void onValueUpdate(double value) {
		onValueAnimated(value);
	}

	public void onValueAnimated(double value) {
	}

	public void onAnimationEnd(boolean canceled) {
		running = false;
	}
}
