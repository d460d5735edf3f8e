/*
 * Lifts a view out of its parent into a MenuPlaceholderLayout, puts it in front of a clickable
 * scrim, and animates it open and closed through the layout's SceneBuilder. openScene records the
 * view, its scale and its layout position, then starts the open animation. openListener marks the
 * scene open and moves focus into it. closeScene starts the reverse animation, and closeListener
 * then calls clearScene, which restores the view and resets every field. The SceneCallback hears
 * each stage. When openScene got a nonzero msgArg, this object stays subscribed to msgBus until
 * clearScene runs.
 */
package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BackButtonHelper;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.LoadableBehavior;
import com.lanvobex.widget.base.MenuPlaceholderLayout;
import com.lanvobex.widget.base.NonOverlappingView;
import com.lanvobex.widget.base.SceneParams;

public final class SceneTransition implements MsgBus.MsgBusSubscriber, BackButtonHelper.BackPressHandler, ClickTarget {

	/**
	 * sceneState moves from EMPTY to OPENING in openScene and from OPENING to OPEN in
	 * openListener. From OPEN or OPENING it goes to CLOSING in closeScene, then back to EMPTY in
	 * clearScene.
	 */
	static final int SCENE_STATE_EMPTY = 0;
	static final int SCENE_STATE_OPENING = 1;
	static final int SCENE_STATE_OPEN = 2;
	static final int SCENE_STATE_CLOSING = 3;

	private final Context context;

	/**
	 * canShowScene looks this up lazily and caches it. If the lookup returns null, the next call
	 * tries again.
	 */
	private StateBus stateBus;
	public MenuPlaceholderLayout layout;

	/**
	 * {@link #SCENE_STATE_OPENING}, {@link #SCENE_STATE_OPEN} etc.
	 */
	protected int sceneState = SCENE_STATE_EMPTY;
	protected SceneCallback sceneCallback;
	protected Object sceneData;
	protected View sceneView;

	public MsgBus msgBus = MsgBus.DEFAULT;

	private ViewGroup sceneParent;
	private LoadableBehavior loadableBehavior;

	/**
	 * These hold the view's own scale before openScene replaced it with the accumulated scale, and
	 * clearScene writes them back.
	 */
	private float savedScaleX, savedScaleY;

	private int scrimColor;

	private float openDuration;
	private float transitionDuration;

	int sceneIndex;
	private int sceneTag = -1;

	/**
	 * These are set only when autoQueue moved the view out of another parent. Together with
	 * savedParentLocation and sceneParent, they let closeScene shift the view to follow that
	 * parent if it moved.
	 */
	private FastLayout.FastLayoutParams sceneLayoutParams;
	private int[] savedParentLocation;
	private final int[] tempLocation = new int[2];

	public BackButtonHelper backButtonHelper;

	private View scrimView;
	/**
	 * This is nonzero only while subscribed to msgBus, and clearScene uses it to send the closed
	 * message and unsubscribe.
	 */
	private int pendingMsgArg;
	/**
	 * Descendant focusability of the scene view before openListener changed it, and clearScene
	 * restores it.
	 */
	private int savedFocusability;
	private int pendingState = 1;

	public SceneTransition(final Context context, MenuPlaceholderLayout layout, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		this.context = context;
		this.layout = layout;

		// Without attrs, scrimColor stays 0. With attrs but no color attribute, it falls back to
		// opaque black.
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, com.lanvobex.audioplayer.R.styleable.attrIds64, defStyleAttr, defStyleRes);
			scrimColor = ta.getColor(com.lanvobex.audioplayer.R.styleable.SceneTransition_sceneScrimColor, 0xff000000);
			ta.recycle();
		}
	}


	/**
	 * Sets the margins to the item's original offset in the layout plus how far the old parent has
	 * moved since open. Example: if the parent was at (0,100) and is now at (0,40), and the offset
	 * was (10,200), the margins become (10,140).
	 */
	private void updateLayoutMargins(final FastLayout.FastLayoutParams lp) {
		final int[] savedParentLocation = this.savedParentLocation;
		if (savedParentLocation != null && sceneParent != null) {
			int[] sceneParentLocation = Utils.tempLocation;
			Utils.getLocation(sceneParent, sceneParentLocation);
			// tempLocation still holds the item's offset from the layout that openScene computed,
			// because no other code here writes to it.
			final int[] layoutLocation = tempLocation;
			lp.leftMargin = (sceneParentLocation[0] - savedParentLocation[0]) + layoutLocation[0];
			lp.topMargin = sceneParentLocation[1] - savedParentLocation[1] + layoutLocation[1];
		}
	}


	/**
	 * Tears the scene down after closing: it notifies the view and callback, restores scale and
	 * focusability, detaches the scrim and view, and resets every field so canShowScene can pass
	 * again. If the state is EMPTY or the view or data is missing, it returns with nothing
	 * changed.
	 */
	final void clearScene(final boolean _sceneHiddenWithoutAnimation) {
		if (sceneState == SCENE_STATE_EMPTY) return;

		final MenuPlaceholderLayout l = layout;
		SceneBuilder b = Utils.unwrap(l.getSceneBuilder());

		final View v = sceneView;
		if (v == null) return;

		final Object d = sceneData;
		if (d == null) return;

		l.removeViewInLayout(scrimView);
		if (loadableBehavior != null) loadableBehavior.release();

		if (v instanceof ScalableView) ((ScalableView) v).onClearScene();

		// The flag comes from closeListener as !reverted.
		if (sceneCallback != null) sceneCallback.onSceneCleared(v, d, _sceneHiddenWithoutAnimation);

		v.setScaleX(savedScaleX);
		v.setScaleY(savedScaleY);
		if (v.getParent() == l) l.removeViewInLayout(v);
		if (v instanceof ViewGroup) ((ViewGroup) v).setDescendantFocusability(savedFocusability);


		loadableBehavior = null;
		scrimView = null;
		sceneCallback = null;
		sceneData = null;
		sceneView = null;
		sceneIndex = sceneTag = -1;
		sceneState = SCENE_STATE_EMPTY;
		savedScaleX = savedScaleY = 0;
		sceneLayoutParams = null;
		sceneParent = null;
		b.setSceneMode(0);

		// This is the counterpart of the subscribe that openScene makes when msgArg is nonzero.
		if (pendingMsgArg != 0) {
			msgBus.unsubscribe(this);
			msgBus.dispatch(this, R.id.msgSceneClosed, pendingMsgArg, 0, null);
			pendingMsgArg = 0;
		}
	}


	/**
	 * A scene can open only when the StateBus flag for editing is not set, no scene is active, and
	 * the builder has no pending or animating scenes.
	 */
	public final boolean canShowScene() {
		Context c = context;
		System.nanoTime();
		StateBus localStateBus = this.stateBus;
		if (localStateBus == null) localStateBus = stateBus = StateBus.Helper.fromContextMainTh(c, R.id.stateBusServiceId);
		final boolean stateBusPreventOpening = localStateBus != null && localStateBus.getBooleanState(R.id.preventOpeningWhileEditing);
		if (stateBusPreventOpening) return false;
		final SceneBuilder b = layout.getSceneBuilder();
		return sceneState == SCENE_STATE_EMPTY && b.getPendingCount() == 0 && b.getAnimatingCount() == 0;
	}


	/**
	 * Moves itemView into the layout (behind a scrim) and starts the scene open animation.
	 *
	 * @return false if no scene can be shown now or the scene couldn't be prepared
	 */
	public final boolean openScene(final View itemView, final int sceneIndex, final int tag, final int msgArg, final boolean autoQueue, final float openDuration, final float transitionDuration, Object sceneData,
								   final SceneCallback sceneCallback) {
		if (!canShowScene()) return false;

		final MenuPlaceholderLayout l = layout;
		final SceneBuilder b = l.getSceneBuilder();

		this.openDuration = openDuration;
		this.transitionDuration = transitionDuration;

		sceneTag = tag;
		this.sceneIndex = sceneIndex;

		NonOverlappingView scrim = new NonOverlappingView(context);
		scrim.setBackgroundColor(scrimColor);
		scrim.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		scrim.setClickable(true);
		scrim.setFocusable(false);
		scrim.setOnTouchListener(scrimTouchListener);
		// The scrim is added at full size but GONE. Its scene params target VISIBLE, so the
		// builder reveals it as part of the scene.
		scrim.setVisibility(View.GONE);
		l.addView(scrim, -1, -1);

		SceneParams.SceneViewParams scrimSceneParams = new SceneParams.SceneViewParams(scrim);
		scrimSceneParams.setToVis(View.VISIBLE);
		b.addScene(scrimSceneParams, tag, this.sceneIndex, null, null, 0, 0);

		final ViewGroup oldParent = (ViewGroup) itemView.getParent();
		// A view with a different parent is re-parented into the layout at the same screen spot.
		// Otherwise the else branch keeps the view where it is.
		if (oldParent != null && oldParent != l) {
			// Move the view out of its parent into the layout, keeping its on-screen position and scale

			final int[] location = tempLocation;
			Utils.getLocation(itemView, location);
			int[] tempLoc = Utils.tempLocation;
			l.getLocationInWindow(tempLoc);
			// Subtracting the layout's window position turns the item's location into an offset
			// inside the layout.
			location[0] -= tempLoc[0];
			location[1] -= tempLoc[1];

			itemView.setTranslationX(0);
			itemView.setTranslationY(0);

			itemView.getLayoutParams();
			int w = itemView.getWidth();
			int h = itemView.getHeight();

			final float[] tempScales = Utils.tempScales;
			// The loop below writes two entries, so the shared array must hold at least two.
			if (tempScales.length < 2) {
				throw new IllegalArgumentException("outScale");
			}
			tempScales[0] = itemView.getScaleX();
			tempScales[1] = itemView.getScaleY();
			if (itemView.isAttachedToWindow()) {
				// Accumulate the scale of all parent views
				View v = itemView;
				ViewParent p;
				// Multiplies in each ancestor's scale up to the first parent that is not a View.
				// Example: if the item's scale is 1.0 and its ancestors have 0.8 and 0.5, the
				// result is 0.4.
				for (; (p = v.getParent()) instanceof View; ) {
					v = (View) p;
					tempScales[0] *= v.getScaleX();
					tempScales[1] *= v.getScaleY();
				}
			}

			FastLayout.FastLayoutParams flp = new FastLayout.FastLayoutParams(w, h);
			flp.leftMargin = location[0];
			flp.topMargin = location[1];
			// Only in this case is the old parent's position kept, so closeScene can move the view
			// back to wherever that parent now is.
			if (autoQueue) {
				sceneLayoutParams = flp; // used to re-position the view on close

				int[] pl = savedParentLocation;
				if (pl == null) savedParentLocation = pl = new int[2];
				Utils.getLocation(oldParent, pl);
				sceneParent = oldParent;
			}

			SceneParams.SceneViewParams svp = new SceneParams.SceneViewParams(itemView);
			svp.reset();
			svp.toElevation = itemView.getElevation();
			svp.flags |= 0x8000;
			svp.setToScale(tempScales[0]);

			b.addScene(svp, this.sceneIndex, 0, flp, null, 0, 0);

			// The view is flagged as having transient state while it is removed from the old
			// parent and added to the layout, and the flag is cleared once the move is done.
			itemView.setHasTransientState(true);
			oldParent.removeViewInLayout(itemView);
			oldParent.invalidate();

			// These are saved before the accumulated scale is set, so clearScene restores the
			// view's own values.
			savedScaleX = itemView.getScaleX();
			savedScaleY = itemView.getScaleY();
			itemView.setScaleX(tempScales[0]);
			itemView.setScaleY(tempScales[1]);

			l.addView(itemView, flp);
			itemView.setHasTransientState(false);
		} else {
			// An unparented view is added with default params. A view already in the layout keeps
			// its params.
			if (oldParent == null) l.addView(itemView);

			savedScaleX = itemView.getScaleX();
			savedScaleY = itemView.getScaleY();

			ViewGroup.LayoutParams flp = itemView.getLayoutParams();

			SceneParams.SceneViewParams svp = new SceneParams.SceneViewParams(itemView);
			svp.reset();
			b.addScene(svp, this.sceneIndex, 0, flp, null, 0, 0);
		}


		this.sceneCallback = sceneCallback;

		loadableBehavior = Behaviors.finder.find(LoadableBehavior.class, itemView, R.id.loadableBehavior);
		if (loadableBehavior != null) loadableBehavior.setSceneTag(sceneTag);

		if (sceneCallback != null) sceneCallback.onSceneAttaching(itemView, sceneData);

		// A synchronous measure and layout at the current size places the new children before the
		// tag check and prepareScene.
		l.forceLayout();
		l.measure(View.MeasureSpec.makeMeasureSpec(l.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(l.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());

		// verify the scene params of the item view
		Object obj = itemView.getTag(tag);
		// The builder must have stored SceneViewParams on the view under tag, with
		// FastLayoutParams as the target. Otherwise the method fails fast and names the scene's
		// resource.
		if (obj instanceof SceneParams.SceneViewParams) {
			ViewGroup.LayoutParams op = ((SceneParams.SceneViewParams) obj).toLP;
			if (!(op instanceof FastLayout.FastLayoutParams)) {
				throw new RuntimeException("bad SceneParams (need FastLayout params) layout params=" + op + " for scene=" + itemView.getResources().getResourceEntryName(sceneTag) + " for itemView=" + itemView);
			}
		} else {
			throw new RuntimeException("no SceneParams for scene=" + itemView.getResources().getResourceEntryName(sceneTag) + " for itemView=" + itemView);
		}

		// Fields become live only when prepareScene succeeds, so a failed prepare leaves
		// sceneState EMPTY.
		if (b.prepareScene(sceneTag, false)) {
			// The duration is scaled by 1000 and rounded half up, so 0.3337 becomes (int)(333.7 +
			// 0.5) = 334.
			if (itemView instanceof ScalableView) ((ScalableView) itemView).setOpenDuration((int) (openDuration * 1000 + 0.5F));
			if (sceneCallback != null) sceneCallback.onSceneOpened(itemView, sceneData);

			scrimView = scrim;
			sceneView = itemView;
			savedFocusability = itemView instanceof ViewGroup ? ((ViewGroup) itemView).getDescendantFocusability() : 0;
			this.sceneData = sceneData;

			sceneState = SCENE_STATE_OPENING;
			pendingMsgArg = msgArg;

			b.animateScene(true, this.openDuration + 0, openListener);

			if (msgArg != 0) {
				msgBus.subscribe(this);
				msgBus.dispatch(this, R.id.msgSceneOpening, msgArg, 0, null);
			}
			return true;
		}

		// On failure, the callback is dropped but the scrim view stays added to the layout.
		this.sceneCallback = null;
		return false;
	}


	/**
	 * Any touch that starts on the scrim closes the scene with animation.
	 */
	private View.OnTouchListener scrimTouchListener = new View.OnTouchListener() {
		public final boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				closeScene(true);
			}
			return false; // don't block, let it click too
		}
	};


	/**
	 * Clicks are forwarded to the callback only while the scene is fully open.
	 */
	@Override
	final public boolean onSceneItemClick(View itemView) {
		SceneCallback cb = sceneCallback;
		return cb != null && sceneState == SCENE_STATE_OPEN && cb.onSceneItemClick(itemView);
	}

	/**
	 * Every release schedules closeScene(true) 50 ms later, reusing one runnable, whether or not
	 * the callback handles the release.
	 */
	@Override
	final public boolean onSceneItemRelease(View itemView) {
		// close the scene shortly after the release
		if (hideRunnable == null) hideRunnable = new SceneHideRunnable(this);
		layout.postDelayed(hideRunnable, 50);

		SceneCallback cb = sceneCallback;
		return cb != null && sceneState == SCENE_STATE_OPEN && cb.onSceneItemRelease(itemView);
	}

	private Runnable hideRunnable;

	/**
	 * Return true if the scene is open, false otherwise.
	 *
	 * @return
	 */
	public final boolean requestClose() {
		// When the scene is open, it sends the pop-back-stack message only if the StateBus
		// playback state equals statePlaying, and it reports true in either case.
		if (sceneState == SCENE_STATE_OPEN) {
			StateBus sb = StateBus.Helper.fromContextMainTh(context, R.id.stateBusServiceId);
			if (sb != null && sb.getIntState(R.id.playbackState) == R.id.statePlaying)
				msgBus.dispatch(this, R.id.msgPopBackStack, 0, 0, null);
			return true;
		}
		return false;
	}


	@Override
	final public boolean onBackPressed() {
		// Back is consumed during opening too, and it closes the scene with animation.
		if (sceneState == SCENE_STATE_OPEN || sceneState == SCENE_STATE_OPENING) {
			closeScene(true);
			return true;
		}
		return false;
	}


	@Override
	final public void onBusMsg(MsgBus msgBus, int what, int arg1, int arg2, Object obj) {
		// A prepare-scene message closes this scene, animated only when arg1 is 1.
		if (what == R.id.msgPrepareScene) {
			closeScene(arg1 == 1);
		} else if (what == R.id.msgSceneOpened && sceneState == SCENE_STATE_OPEN) {
			final View itemView = sceneView;
			if (itemView != null) {
				// request the focus on the next loop pass
				itemView.postDelayed(new SceneFocusRunnable(this), 0);
			}
		}
	}

	/**
	 * Returns without action if there is no active scene or it lacks its view or data. For an
	 * animated close, the callback can veto through canHideScene.
	 */
	public final void closeScene(boolean animated) {
		if (!(sceneState == SCENE_STATE_OPEN || sceneState == SCENE_STATE_OPENING
			  || sceneState == SCENE_STATE_CLOSING)
			|| sceneView == null || sceneData == null) return;
		SceneBuilder b = Utils.unwrap(layout.getSceneBuilder());
		if (animated && sceneCallback != null && !sceneCallback.canHideScene()) return;

		// A non-animated call during an ongoing close reruns the close with zero duration so that
		// it ends at once.
		if (sceneState == SCENE_STATE_CLOSING) {
			if (!animated) b.animateScene(true, 0, closeListener);
			return;
		}

		// An unfinished open is first driven to its end with zero duration, and then the close
		// continues.
		if (sceneState == SCENE_STATE_OPENING) b.animateScene(true, 0, openListener);

		if (sceneCallback != null) sceneCallback.onSceneClosing(sceneView, sceneData);

		// If autoQueue was used, the margins are shifted before prepareScene so the close targets
		// the parent's current position.
		if (sceneLayoutParams != null) updateLayoutMargins(sceneLayoutParams);
		if (b.prepareScene(sceneIndex, false)) {
			sceneState = SCENE_STATE_CLOSING;
			if (sceneView instanceof ScalableView)
				((ScalableView) sceneView).setCloseDuration((int) (transitionDuration * 1000 + 0.5F));

			if (sceneCallback != null) sceneCallback.onSceneHiding();
			// Duration 0 makes the close immediate when animated is false.
			b.animateScene(sceneState == SCENE_STATE_OPENING ? false : true, animated ? transitionDuration + 0 : 0, closeListener);
		}
	}

	/**
	 * The listener acts only while CLOSING and clears the scene. A reverted animation counts as an
	 * animated hide.
	 */
	private SceneBuilder.SceneListener closeListener = new SceneBuilder.SceneListener() {
		@Override
		public void onSceneChanged(final int id, final boolean aborted, final boolean reverted) {
			if (sceneState == SCENE_STATE_CLOSING) clearScene(!reverted);
		}
	};


	/**
	 * The listener acts only while OPENING, so an open finished after the state has changed is
	 * ignored.
	 */
	private SceneBuilder.SceneListener openListener = new SceneBuilder.SceneListener() {
		@Override
		public void onSceneChanged(final int id, final boolean aborted, final boolean reverted) {
			if (sceneState == SCENE_STATE_OPENING) {
				sceneState = SCENE_STATE_OPEN;

				final View v = sceneView;
				// onSceneRevealed is skipped when the open animation was aborted, but the state
				// still becomes OPEN.
				if (sceneCallback != null && !aborted && v != null) sceneCallback.onSceneRevealed(v, Utils.unwrap(sceneData));
				if (v != null) {
					// Focus inside the scene view is enabled only once it is open, and clearScene
					// puts back the saved focusability.
					if (v instanceof ViewGroup) ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					View vd = v.focusSearch(View.FOCUS_FORWARD);
					if (vd != null) vd.requestFocus();
				}
			}
		}
	};


	//==============================================================
	//		SceneCallback
	//==============================================================

	public static interface SceneCallback extends ClickTarget {

		public void onSceneOpened(View sceneView, Object data);

		public void onSceneClosing(View sceneView, Object data);

		public void onSceneRevealed(View sceneView, Object data);

		public void onSceneHiding();

		public void onSceneAttaching(View sceneView, Object data);

		public void onSceneCleared(View sceneView, Object data, boolean animated);

		/**
		 * @return true to allow closing (animated close)
		 */
		public boolean canHideScene();
	}


	/**
	 * Implemented by objects that expose their SceneTransition.
	 */
	public interface SceneHost {
		SceneTransition getSceneTransition();
	}

}
