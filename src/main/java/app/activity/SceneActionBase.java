package app.activity;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.lanvobex.widget.base.PowerList;

/**
 * What a list does with an item it activates: it selects the item and shows the item's scene, the list
 * scrolled to the item, at once (applyTo) or animated (animateTo).
 */
public abstract class SceneActionBase {
	/** Acts on the item once selected; set for the time of the selection */
	public ListAction.ListItemHandler itemHandler;

	public abstract boolean activate(PowerList list, ListAction.ListItem item, int position, int opt, boolean fireAction, boolean isTouch, ListAction.ListItemHandler handler);

	/** Scrolls the list that holds content to anchor at once */
	public void applyTo(View content, View anchor) {
		final ScrollView list = listOf(content);
		if (list != null && anchor != null) list.scrollTo(0, Math.max(0, anchor.getTop()));
	}

	/**
	 * Moves to anchor (offset by offsetX, offsetY): scroll smoothly scrolls the list there, focus gives
	 * the anchor the focus.
	 */
	public void animateTo(View content, View anchor, int offsetX, int offsetY, int fromX, int fromY, boolean scroll, boolean focus) {
		if (anchor == null) return;
		final ScrollView list = listOf(content);
		if (scroll && list != null) {
			final View c = list.getChildAt(0);
			final int max = c != null ? Math.max(0, c.getHeight() - list.getHeight()) : 0;
			ObjectAnimator.ofInt(list, "scrollY", Math.min(max, Math.max(0, anchor.getTop() + offsetY))).setDuration(250).start();
		}
		if (focus) anchor.requestFocus();
	}

	private static ScrollView listOf(View content) {
		final ViewParent p = content != null ? content.getParent() : null;
		return p instanceof ScrollView ? (ScrollView)p : null;
	}
}
