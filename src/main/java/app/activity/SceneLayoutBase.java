package app.activity;

import android.view.MotionEvent;

/** A layout that shows scenes */
public interface SceneLayoutBase {
	/** Gets the touches of a child that drives the scene (down: the touch started there) */
	interface TouchHandler {
		void handleTouch(MotionEvent event, boolean down);
	}
}
