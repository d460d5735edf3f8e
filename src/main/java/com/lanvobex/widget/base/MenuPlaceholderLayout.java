package com.lanvobex.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.activity.SceneTransition;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

/**
 * A layer over a screen that opens a view of the screen in front of it on a scrim (SceneTransition): a
 * click on its scene item (the view its sceneItem attr names) moves that view here and enlarges it to
 * the middle; back or a touch on the scrim closes it, and the view goes back to its place.
 */
public class MenuPlaceholderLayout extends SceneFastLayout implements SceneTransition.SceneHost, SceneTransition.SceneCallback, View.OnClickListener {
	private final SceneTransition transition;
	private final int sceneItemId;
	private BackButtonHelper backButtonHelper;
	private View item;
	private ViewGroup itemParent;
	private int itemIndex;
	private ViewGroup.LayoutParams itemLayoutParams;

	public MenuPlaceholderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		transition = new SceneTransition(context, this, attrs, 0, 0);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuPlaceholderLayout);
		sceneItemId = a.getResourceId(R.styleable.MenuPlaceholderLayout_sceneItem, 0);
		a.recycle();
	}

	@Override public SceneTransition getSceneTransition() {
		return transition;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		transition.msgBus = MsgBus.Helper.fromContextOrNoop(getContext(), R.id.main_bus);
		backButtonHelper = BackButtonHelper.obtain(getContext());
		if (backButtonHelper != null) {
			transition.backButtonHelper = backButtonHelper;
			backButtonHelper.register(transition);
		}
		final View v = sceneItemId != 0 ? getRootView().findViewById(sceneItemId) : null;
		if (v != null) v.setOnClickListener(this);
	}

	@Override protected void onDetachedFromWindow() {
		transition.closeScene(false);
		if (backButtonHelper != null) backButtonHelper.unregister(transition);
		super.onDetachedFromWindow();
	}

	@Override public void onClick(View v) {
		open(v);
	}

	/** Opens view enlarged in the middle; false if a scene is shown already */
	public boolean open(View view) {
		if (!(view.getParent() instanceof ViewGroup) || !transition.canShowScene()) return false;
		final SceneParams.SceneViewParams open = new SceneParams.SceneViewParams(view);
		final int side = Math.min(getWidth(), getHeight()) * 3 / 4;
		final FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(side, side);
		lp.gravity = Gravity.CENTER;
		open.toLP = lp;
		open.setToScale(1);
		view.setTag(R.id.scene_item_open, open);
		item = view;
		itemParent = (ViewGroup)view.getParent();
		itemIndex = itemParent.indexOfChild(view);
		itemLayoutParams = view.getLayoutParams();
		return transition.openScene(view, R.id.scene_item_closed, R.id.scene_item_open, 1, true, .3f, .3f, view, this);
	}

	@Override public void onSceneCleared(View sceneView, Object data, boolean animated) {
		// the view goes back to its place on the screen
		if (sceneView == item) {
			if (sceneView.getParent() == this) removeViewInLayout(sceneView);
			sceneView.setTranslationX(0);
			sceneView.setTranslationY(0);
			itemParent.addView(sceneView, Math.min(itemIndex, itemParent.getChildCount()), itemLayoutParams);
		}
		item = null;
		itemParent = null;
	}

	@Override public void onSceneOpened(View sceneView, Object data) {
	}

	@Override public void onSceneClosing(View sceneView, Object data) {
	}

	@Override public void onSceneRevealed(View sceneView, Object data) {
	}

	@Override public void onSceneHiding() {
	}

	@Override public void onSceneAttaching(View sceneView, Object data) {
	}

	@Override public boolean canHideScene() {
		return true;
	}
}
