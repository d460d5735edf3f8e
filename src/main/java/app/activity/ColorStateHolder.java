package app.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.util.StateSet;
import android.view.View;

/**
 * The color a view draws a part in, picked from a base color list by the view's state: a pressed
 * view takes the pressed list, a focused view in a focused window the focused list. A change of
 * color fades over a short time while the view is shown; jumpToCurrent ends the fade.
 */
public final class ColorStateHolder implements ValueAnimator.AnimatorUpdateListener {
	private static final int[] PRESSED = {android.R.attr.state_pressed};
	private static final int[] FOCUSED = {android.R.attr.state_focused};
	private static final int FADE_MS = 150;

	private final View view;
	private final ColorStateList base;
	private final ColorStateList focused;
	private final ColorStateList pressed;

	public int color;
	private int targetColor;
	/** 0..1 position of the value the color belongs to */
	public float progress;
	private ValueAnimator animator;

	public ColorStateHolder(View view, ColorStateList base, ColorStateList focused, ColorStateList pressed) {
		this.view = view;
		this.base = base;
		this.focused = focused;
		this.pressed = pressed;
		color = targetColor = base != null ? base.getDefaultColor() : 0;
	}

	/** @return true if the color changed */
	public boolean updateState(int[] state, float progress, boolean windowFocused) {
		this.progress = progress;
		ColorStateList list = base;
		if (pressed != null && StateSet.stateSetMatches(PRESSED, state)) {
			list = pressed;
		} else if (focused != null && windowFocused && StateSet.stateSetMatches(FOCUSED, state)) {
			list = focused;
		}
		final int c = list != null ? list.getColorForState(state, list.getDefaultColor()) : 0;
		if (c == targetColor) return false;
		targetColor = c;
		if (view.isAttachedToWindow() && view.isShown()) {
			if (animator == null) {
				animator = new ValueAnimator();
				animator.setDuration(FADE_MS);
				animator.setEvaluator(new ArgbEvaluator());
				animator.addUpdateListener(this);
			} else {
				animator.cancel();
			}
			animator.setIntValues(color, c);
			animator.start();
		} else {
			if (animator != null) animator.cancel();
			color = c;
		}
		return true;
	}

	public boolean setState(int[] state, float progress, boolean windowFocused) {
		return updateState(state, progress, windowFocused);
	}

	public void setProgress(float progress, boolean animate) {
		this.progress = progress;
	}

	public void jumpToCurrent() {
		if (animator != null) animator.cancel();
		color = targetColor;
	}

	public void jumpToCurrentState() {
		jumpToCurrent();
	}

	@Override public void onAnimationUpdate(ValueAnimator animation) {
		color = (Integer)animation.getAnimatedValue();
		view.invalidate();
	}
}
