/*
 * Starts an animated scene for a selected list item, with a direction fixed per subclass. The
 * focused variant passes reverse = true and the unfocused variant passes false.
 */
package app.activity;

import com.lanvobex.widget.base.PowerList;

public abstract class SceneAction extends SceneActionBase {
	private final boolean reverse;

	public SceneAction(boolean reverse) {
		this.reverse = reverse;
	}

	@Override
	final public boolean activate(PowerList list, ListAction.ListItem li, int position, int opt, boolean fireAction, boolean isTouch, ListAction.ListItemHandler handler) {
		boolean res;
		itemHandler = handler;

		if (list.selector.select(li, true, fireAction, isTouch, this)) {
			// The two booleans are always opposite: !reverse comes first and reverse second. The
			// four zeros pass no offsets to animateTo.
			animateTo(list.listLayout.contentView, list.scrollState.anchorView, 0, 0, 0, 0, !reverse, reverse);
			res = true;
		} else {
			itemHandler = null;
			res = false;
		}
		return res;
	}


	public static class FocusedSceneAction extends SceneAction implements FocusedTarget {

		public FocusedSceneAction() {
			super(true);
		}
	}


	public static class UnfocusedSceneAction extends SceneAction implements UnfocusedTarget {

		public UnfocusedSceneAction() {
			super(false);
		}
	}
}
