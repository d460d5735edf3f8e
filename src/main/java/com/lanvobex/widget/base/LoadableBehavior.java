package com.lanvobex.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.activity.Behaviors;

import com.lanvobex.audioplayer.R;

/**
 * Puts off building part of a view: the layout it names is inflated into its view (the parent of its
 * tag) when a scene first needs it. It is kept on the view under its own id.
 */
public class LoadableBehavior implements Behaviors {
	private final ViewGroup view;
	private final int layoutId;
	private int sceneTag;
	private boolean loaded;

	public LoadableBehavior(Context context, AttributeSet attrs, View view) {
		this.view = (ViewGroup)view;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadableBehavior);
		layoutId = a.getResourceId(R.styleable.LoadableBehavior_android_layout, 0);
		final int key = a.getResourceId(R.styleable.LoadableBehavior_android_id, R.id.loadableBehavior);
		a.recycle();
		Behaviors.BehaviorFinder.attachBehavior(this, view, key);
	}

	/** Inflates the layout for the scene sceneId, once */
	public void load(int sceneId) {
		sceneTag = sceneId;
		if (!loaded && layoutId != 0) {
			loaded = true;
			LayoutInflater.from(view.getContext()).inflate(layoutId, view, true);
		}
	}

	public void setSceneTag(int sceneTag) {
		this.sceneTag = sceneTag;
	}

	/** The scene no longer needs the view */
	public void release() {
		sceneTag = -1;
	}
}
