package app.activity;

import android.view.View;
import android.view.ViewParent;

/**
 * Receives the clicks of the scene items inside it. A view hands its clicks on with Helper, which asks
 * the nearest parent that is a ClickTarget, or holds a SceneTransition.
 */
public interface ClickTarget {
	default boolean onSceneItemClick(View itemView) {
		return false;
	}

	default boolean onSceneItemRelease(View itemView) {
		return false;
	}

	final class Helper {
		private Helper() {}

		/** @return non-null if a target took the click */
		public static Object handleClick(View v) {
			final ClickTarget t = find(v);
			return t != null && t.onSceneItemClick(v) ? t : null;
		}

		/** @return non-null if a target took the long click as a release of the item */
		public static Object handleLongClick(View v) {
			final ClickTarget t = find(v);
			return t != null && t.onSceneItemRelease(v) ? t : null;
		}

		private static ClickTarget find(View v) {
			for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
				if (p instanceof ClickTarget) return (ClickTarget)p;
				if (p instanceof SceneTransition.SceneHost) return ((SceneTransition.SceneHost)p).getSceneTransition();
			}
			return null;
		}
	}
}
