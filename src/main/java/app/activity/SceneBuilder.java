package app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.SceneParams;

import java.util.ArrayList;

/**
 * Animated scene changes of a scene layout's children. A child takes part in a scene through the params
 * that addScene keeps on it under the scene id (the same tags SceneController reads). prepareScene picks
 * the children of a scene, animateScene moves them there: from their bounds, alpha and scale to the
 * scene's, children that leave the scene fading out.
 */
public final class SceneBuilder implements ValueAnimator.AnimatorUpdateListener {
	private final ViewGroup layout;
	private final ArrayList<Item> items = new ArrayList<>();
	private int currentScene = -1;
	private int targetScene = -1;
	private ValueAnimator animator;
	private SceneListener listener;
	private boolean forward;

	public SceneBuilder(ViewGroup layout) {
		this.layout = layout;
	}

	/** Keeps params (with lp as its layout, if given) on its view for scene sceneId */
	public void addScene(SceneParams.SceneViewParams params, int sceneId, int baseScene, ViewGroup.LayoutParams lp, Object attrs, int defStyleAttr, int defStyleRes) {
		if (lp != null) params.toLP = lp;
		if (baseScene != 0) params.baseScene = baseScene;
		// a view with a style of its own reads the scene's part of it
		if (params.view instanceof SceneController.SceneListener && (attrs != null || defStyleAttr != 0 || defStyleRes != 0)) {
			if (params.defaultParams == null) params.defaultParams = defaultsOf(params.view);
			((SceneController.SceneListener)params.view).readSceneAttributes(params, (AttributeSet)attrs, defStyleAttr, defStyleRes, params.defaultParams);
		}
		params.view.setTag(sceneId, params);
	}

	/** The view's params outside any scene (tag scene_default), made from its present state the first time */
	public static SceneParams.SceneViewParams defaultsOf(View view) {
		final Object o = view.getTag(R.id.scene_default);
		if (o instanceof SceneParams.SceneViewParams) return (SceneParams.SceneViewParams)o;
		final SceneParams.SceneViewParams def = new SceneParams.SceneViewParams(view);
		def.reset();
		view.setTag(R.id.scene_default, def);
		return def;
	}

	/** Prepared scenes not animated yet */
	public int getPendingCount() {
		return targetScene != -1 && animator == null ? 1 : 0;
	}

	public int getAnimatingCount() {
		return animator != null ? 1 : 0;
	}

	/** 0 leaves scenes: nothing is prepared, no scene is current */
	public void setSceneMode(int mode) {
		if (mode == 0) {
			finish(true);
			currentScene = targetScene = -1;
		}
	}

	/**
	 * Picks the children of sceneId, and those of the current scene that aren't in it.
	 *
	 * @return false if no child takes part
	 */
	public boolean prepareScene(int sceneId, boolean immediate) {
		finish(true);
		items.clear();
		for (int i = 0, n = layout.getChildCount(); i < n; i++) {
			final View v = layout.getChildAt(i);
			final Object p = v.getTag(sceneId);
			if (p instanceof SceneParams.SceneViewParams) {
				items.add(new Item(v, (SceneParams.SceneViewParams)p));
			} else if (currentScene != -1 && v.getTag(currentScene) instanceof SceneParams.SceneViewParams) {
				items.add(new Item(v, null));
			}
		}
		targetScene = items.isEmpty() ? -1 : sceneId;
		return targetScene != -1;
	}

	/** Moves the prepared children to their scene over seconds (0: at once); the listener hears of the end */
	public void animateScene(boolean forward, float seconds, SceneListener listener) {
		if (targetScene == -1) return;
		this.listener = listener;
		this.forward = forward;
		if (animator != null) {
			// the running change jumps to its end
			end(false);
			return;
		}
		for (Item it : items) it.start();
		// the new bounds
		layout.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(layout.getHeight(), View.MeasureSpec.EXACTLY));
		layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
		for (Item it : items) it.measured();
		if (seconds <= 0) {
			end(false);
			return;
		}
		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration((long)(seconds * 1000));
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(this);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator a) {
				if (a == animator) end(false);
			}
		});
		onAnimationUpdate(animator);
		animator.start();
	}

	@Override public void onAnimationUpdate(ValueAnimator a) {
		final float f = a.getAnimatedFraction();
		for (Item it : items) it.step(f);
	}

	private void finish(boolean aborted) {
		if (animator != null) end(aborted);
	}

	private void end(boolean aborted) {
		final ValueAnimator a = animator;
		animator = null;
		if (a != null) a.cancel();
		for (Item it : items) it.step(1);
		for (Item it : items) it.done();
		items.clear();
		final int scene = targetScene;
		currentScene = scene;
		targetScene = -1;
		final SceneListener l = listener;
		listener = null;
		if (l != null) l.onSceneChanged(scene, aborted, !forward);
	}

	/** A child moving to its scene; params null: it leaves the scene */
	private static final class Item {
		final View view;
		final SceneParams.SceneViewParams params;
		int fromLeft, fromTop, fromWidth;
		float fromAlpha, fromScale, toAlpha, toScale, dx, dy, sizeScale;

		Item(View view, SceneParams.SceneViewParams params) {
			this.view = view;
			this.params = params;
		}

		void start() {
			final View v = view;
			final boolean shown = v.getVisibility() == View.VISIBLE;
			fromLeft = v.getLeft();
			fromTop = v.getTop();
			fromWidth = v.getWidth();
			fromAlpha = shown ? v.getAlpha() : 0;
			fromScale = v.getScaleX();
			final SceneParams.SceneViewParams p = params;
			if (p == null) {
				toAlpha = 0;
				toScale = fromScale;
				return;
			}
			final boolean visible = (p.flags & 0x2000000) != 0 ? shown : p.toVis == View.VISIBLE;
			toAlpha = !visible ? 0 : (p.flags & 0x100) != 0 ? p.toAlpha : shown ? fromAlpha : 1;
			toScale = (p.flags & 0x400) != 0 ? p.toScale : fromScale;
			if ((p.flags & 0x8000) != 0) v.setElevation(p.toElevation);
			if (p.toLP != null) v.setLayoutParams(p.toLP);
			if (visible) v.setVisibility(View.VISIBLE);
		}

		void measured() {
			final View v = view;
			dx = fromLeft - v.getLeft();
			dy = fromTop - v.getTop();
			// the view takes its new size at once; a scale from the old size makes up for it
			sizeScale = fromWidth > 0 && v.getWidth() > 0 ? (float)fromWidth / v.getWidth() : 1;
			v.setPivotX(0);
			v.setPivotY(0);
		}

		void step(float f) {
			final View v = view;
			v.setTranslationX(dx * (1 - f));
			v.setTranslationY(dy * (1 - f));
			final float s = (fromScale * sizeScale) + (toScale - fromScale * sizeScale) * f;
			v.setScaleX(s);
			v.setScaleY(s);
			v.setAlpha(fromAlpha + (toAlpha - fromAlpha) * f);
		}

		void done() {
			final View v = view;
			v.setPivotX(v.getWidth() / 2f);
			v.setPivotY(v.getHeight() / 2f);
			v.setScaleX(toScale);
			v.setScaleY(toScale);
			if (params == null) {
				v.setVisibility(View.GONE);
				v.setAlpha(1);
			} else if ((params.flags & 0x2000000) == 0 && params.toVis != View.VISIBLE) {
				v.setVisibility(params.toVis);
				v.setAlpha(1);
			}
		}
	}

	public interface SceneListener {
		/** The change to scene id ended; aborted: cut short, reverted: it went backwards */
		void onSceneChanged(int id, boolean aborted, boolean reverted);
	}
}
