package app.activity;

import android.view.MotionEvent;

/** A layout that shows scenes */
public interface SceneLayoutBase {
	LayoutHooks getLayoutHooks();

	/** Scrolls the content by dx, dy (the old position minus the new one) */
	void scrollContent(int dx, int dy, boolean fromUser);

	/** Gets the touches of a child that drives the scene (down: the touch started there) */
	interface TouchHandler {
		void handleTouch(MotionEvent event, boolean down);
	}
}
