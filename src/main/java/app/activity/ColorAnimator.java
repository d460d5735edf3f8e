package app.activity;

/**
 * Animates 0..1 for a color blend; subclasses mix the colors in onAnimate.
 */
public abstract class ColorAnimator extends ValueAnimatorBase {
	public void start(int ms) {
		start(ms, true);
	}
}
