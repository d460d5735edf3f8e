package ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.activity.SceneController;

import com.lanvobex.widget.base.NonOverlappingView;
import com.lanvobex.widget.base.SceneParams;

/**
 * A view whose style changes with the scenes of its layout: each scene's attributes are read into a
 * State, and a scene change fades from the current state to the scene's (progress 0..1) before it is
 * committed.
 */
public abstract class SceneViewBase extends NonOverlappingView implements SceneController.SceneListener {
	/** Stands for "keep the drawable" in a scene state that doesn't set one */
	protected static Drawable placeholderDrawable = new ColorDrawable(0);

	protected boolean updatingDrawables;
	protected boolean dirty;
	protected int sceneId;
	/** The state being faded in, null outside a scene change */
	protected State state;
	protected float progress;

	public SceneViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract State captureState();

	public abstract State createState();

	public abstract void setValue(int value);

	public abstract void readParams(SceneParams.ViewParams params, AttributeSet attrs, int defStyleAttr, int defStyleRes, SceneParams.ViewParams newParams);

	/** Starts the change to the state of params */
	public void applyParams(SceneParams.ViewParams params, int flags, boolean copy) {
		state = params.baseScene instanceof State ? (State)params.baseScene : null;
		progress = 0;
	}

	/** Ends the change: apply keeps the new state */
	public void commitParams(SceneParams.ViewParams params, boolean apply, int flags, int mask) {
		if (apply && state != null) sceneId = state.sceneId;
		state = null;
		progress = 0;
		dirty = false;
		invalidate();
	}

	public void copyState(State to, State from) {
		to.sceneId = from.sceneId;
	}

	/** The state params stand for: a new one that starts as the parent's, or as the view's own */
	protected State obtainState(TypedArray a, SceneParams.ViewParams params, SceneParams.ViewParams newParams) {
		if (params.baseScene instanceof State) return (State)params.baseScene;
		final State s = createState();
		copyState(s, newParams != null && newParams.baseScene instanceof State ? (State)newParams.baseScene : captureState());
		params.baseScene = s;
		return s;
	}

	private static SceneParams.ViewParams viewParams(SceneParams.SceneViewParams p) {
		return p != null && p.extra instanceof SceneParams.ViewParams ? (SceneParams.ViewParams)p.extra : null;
	}

	@Override public void readSceneAttributes(SceneParams.SceneViewParams target, AttributeSet set, int defStyleAttr, int defStyleRes, SceneParams.SceneViewParams parent) {
		final SceneParams.ViewParams vp = new SceneParams.ViewParams();
		readParams(vp, set, defStyleAttr, defStyleRes, viewParams(parent));
		target.extra = vp;
	}

	@Override public void applyScene(SceneParams.SceneViewParams params, int animTime, boolean enter) {
		final SceneParams.ViewParams vp = viewParams(params);
		if (vp != null) applyParams(vp, 0, false);
	}

	@Override public void setFadeProgress(float progress) {
		if (state != null) {
			this.progress = progress;
			invalidate();
		}
	}

	@Override public void finishScene(SceneParams.SceneViewParams params, boolean inStage, int targetStage, int disappearState) {
		final SceneParams.ViewParams vp = viewParams(params);
		if (vp != null) commitParams(vp, inStage, 0, 0);
	}

	public static class State {
		public int sceneId;
	}
}
