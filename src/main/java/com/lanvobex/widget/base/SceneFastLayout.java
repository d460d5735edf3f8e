package com.lanvobex.widget.base;

import app.activity.InsetsProvider;
import app.activity.SceneBuilder;
import app.activity.SceneController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

/**
 * FastLayout that shows scenes through its SceneController, and takes the insets a behaviour computed for its content
 * (children that avoid insets follow them).
 */
public class SceneFastLayout extends FastLayout implements SceneController.Host, InsetsProvider.InsetsListener {
	private SceneController sceneController;
	private SceneBuilder sceneBuilder;
	private WindowInsets appliedInsets;

	public SceneFastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public SceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final SceneController getSceneController() {
		if(sceneController == null) {
			sceneController = new SceneController(this);
		}
		return sceneController;
	}

	/** Animates the layout's children between scenes */
	public final SceneBuilder getSceneBuilder() {
		if(sceneBuilder == null) {
			sceneBuilder = new SceneBuilder(this);
		}
		return sceneBuilder;
	}

	@Override
	public void onInsetsApplied(WindowInsets insets) {
		appliedInsets = insets;
		requestLayout();
	}

	@Override
	public WindowInsets getInsets() {
		return appliedInsets != null ? appliedInsets : super.getInsets();
	}
}
