package app.activity;

import android.view.View;

/** Follows a layout's scroll position */
public interface ScrollListener {
	void onScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

	/** The scene layout whose content this listener scrolls */
	default void setSceneLayout(SceneLayoutBase layout) {
	}

	default void onScrollStateChanged(int scrollState) {
	}

	/** The scroll extent and position of the scene layout */
	default void setScrollInfo(ScrollInfo info) {
	}
}
