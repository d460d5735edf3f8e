package app.activity;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.SceneParams;

/**
 * Switches the scene of a scene layout. A view takes part in a scene through the SceneViewParams kept on it under the
 * scene id (view.setTag(sceneId, params)); going to a scene applies those params to the layout and its children.
 */
public class SceneController {
	/** A view that follows scene changes; every callback is optional */
	public interface SceneListener {
		default void setFadeProgress(float progress) {
		}

		/** The view starts to take the scene's style (params.extra) */
		default void applyScene(SceneParams.SceneViewParams params, int animTime, boolean enter) {
		}

		/** The scene change ended; inStage: the view stays in the new style */
		default void finishScene(SceneParams.SceneViewParams params, boolean inStage, int targetStage, int disappearState) {
		}

		default void readSceneAttributes(SceneParams.SceneViewParams target, AttributeSet set, int defStyleAttr, int defStyleRes, SceneParams.SceneViewParams parent) {
		}

		/** The controller reached (or, cancelled, gave up) sceneId */
		default void onSceneStateChanged(int sceneId, boolean cancelled, boolean oldScene) {
		}
	}

	public interface EnabledListener {
		void setEnabled(boolean enabled, boolean animate);
	}

	/** A layout that owns a controller */
	public interface Host {
		SceneController getSceneController();
	}

	/** Finds the controller of the view's scene layout: the view itself or its nearest Host ancestor */
	public static class Registry {
		public static SceneController find(View view) {
			for(Object v = view; v instanceof View; v = ((View)v).getParent()) {
				if(v instanceof Host) return ((Host)v).getSceneController();
			}
			return null;
		}

		public static SceneController findScene(View view) {
			return find(view);
		}
	}

	public static final class Lookup extends Registry {
		public static SceneController of(View view) {
			return find(view);
		}
	}

	public static final Registry builder = new Registry();

	private final ViewGroup layout;
	private int sceneId;
	private float offset;

	public SceneController(ViewGroup layout) {
		this.layout = layout;
	}

	public final int getSceneId() {
		return sceneId;
	}

	public final float getCurrentOffset() {
		return offset;
	}

	/** Applies the scene's params to the layout and its children at once; then runs done (a Runnable) if given */
	public void applyScene(int sceneId, float offset, boolean enter, Object done) {
		this.sceneId = sceneId;
		this.offset = offset;
		applyTo(layout, sceneId, 0, enter, true);
		for(int i = 0, n = layout.getChildCount(); i < n; i++) {
			applyTo(layout.getChildAt(i), sceneId, 0, enter, true);
		}
		layout.requestLayout();
		if(done instanceof Runnable) ((Runnable)done).run();
	}

	/** Goes to the scene; the listener hears of it after the given seconds (at once when immediate) */
	public void goToScene(final int sceneId, float seconds, boolean immediate, final SceneListener listener) {
		final int oldScene = this.sceneId;
		applyScene(sceneId, offset, true, null);
		if(listener != null) {
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					listener.onSceneStateChanged(sceneId, SceneController.this.sceneId != sceneId, oldScene == sceneId);
				}
			};
			if(immediate || seconds <= 0) r.run();
			else layout.postDelayed(r, (long)(seconds * 1000));
		}
	}

	/** Tints the view as its params for the state states[0] say, or as its params outside scenes for 0 */
	public void applyTint(View view, int[] states, int animTime) {
		applyTo(view, states.length > 0 ? states[0] : 0, animTime, true, true);
	}

	/** Plays the view's params kept under animId (a one-view scene), if it has any */
	public void startAnimation(View view, int animId, float fraction) {
		applyTo(view, animId, 0, true, false);
	}

	/** orDefault: a view without params for the scene takes its params outside scenes (tag scene_default), if any */
	private static void applyTo(View v, int sceneId, int animTime, boolean enter, boolean orDefault) {
		Object o = sceneId != 0 ? v.getTag(sceneId) : null;
		if(orDefault && !(o instanceof SceneParams.SceneViewParams)) o = v.getTag(R.id.scene_default);
		if(!(o instanceof SceneParams.SceneViewParams)) return;
		final SceneParams.SceneViewParams p = (SceneParams.SceneViewParams)o;
		final int flags = p.flags;
		if((flags & 0x2000000) == 0) v.setVisibility(p.toVis);
		if((flags & 0x100) != 0) v.setAlpha(p.toAlpha);
		if((flags & 0x400) != 0) {
			v.setScaleX(p.toScale);
			v.setScaleY(p.toScale);
		}
		if((flags & 0x8000) != 0) v.setElevation(p.toElevation);
		if(p.toLP != null) v.setLayoutParams(p.toLP);
		if(v instanceof SceneListener) {
			((SceneListener)v).applyScene(p, animTime, enter);
			((SceneListener)v).setFadeProgress(1f);
			((SceneListener)v).finishScene(p, true, sceneId, 0);
		}
	}
}
