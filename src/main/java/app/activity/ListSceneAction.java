/*
 * Starts a list item's scene: it stores the handler, asks the list's selector to select the item
 * and, on success, applies the scene to the list's content and anchor views.
 */
package app.activity;

import com.lanvobex.widget.base.PowerList;

public class ListSceneAction extends SceneActionBase implements ListActionTarget {

	@Override
	public final boolean activate(PowerList list, ListAction.ListItem li, int position, int opt, boolean fireAction, boolean isTouch, ListAction.ListItemHandler handler) {
		itemHandler = handler;

		if (list.selector.select(li, true, fireAction, isTouch, this)) {
			applyTo(list.listLayout.contentView, list.scrollState.anchorView);
		} else {
			// The selector refused, so the handler is dropped and the item stays unselected.
			itemHandler = null;
			return false;
		}
		return true;
	}

}
