/*
 * Posted after a scene opens, and moves keyboard focus to the next focusable view forward from the
 * scene view.
 */
package app.activity;

import android.view.View;

final class SceneFocusRunnable implements Runnable {
	private SceneTransition element;


	SceneFocusRunnable(SceneTransition element) {
		this.element = element;
	}


	@Override
	final public void run() {
		SceneTransition e = element;
		if (e.sceneState == SceneTransition.SCENE_STATE_OPEN) {
			final View v = e.sceneView;
			// The runnable runs later, so it checks again that the scene is still open and its
			// view still attached.
			if (v != null && v.isAttachedToWindow()) {
				final View vd = v.focusSearch(View.FOCUS_FORWARD);
				if (vd != null) vd.requestFocus();
			}
		}
	}
}
