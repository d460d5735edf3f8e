package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.activity.ListAction;
import app.activity.ListSceneAction;
import app.activity.SceneAction;
import app.activity.SceneActionBase;

/**
 * A scrolling list of the item views in its content layout. A click on an item activates the list's item
 * action (its key action for a click by key), which selects the item (its view is activated) and brings it
 * into view; the item handler then acts on it. A ScrollObserver hears of each scroll.
 */
public class PowerList extends ScrollView implements View.OnClickListener {
	public final Selector selector = new Selector();
	public final ListLayout listLayout = new ListLayout();
	public final ScrollState scrollState = new ScrollState();
	/** What a touch on an item does: select it, the list moving to it */
	public SceneActionBase itemAction = new SceneAction.UnfocusedSceneAction();
	/** What a click by key does: select it, the item keeping the focus */
	public SceneActionBase keyAction = new SceneAction.FocusedSceneAction();
	public ListAction.ListItemHandler itemHandler;
	public ScrollObserver scrollObserver;
	private final ScrollData scrollData = new ScrollData();

	public PowerList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		final View content = getChildCount() > 0 ? getChildAt(0) : null;
		listLayout.contentView = content;
		if (content instanceof ViewGroup) {
			final ViewGroup items = (ViewGroup)content;
			for (int i = 0, n = items.getChildCount(); i < n; i++) {
				items.getChildAt(i).setOnClickListener(this);
			}
		}
	}

	@Override public void onClick(View v) {
		final int position = ((ViewGroup)listLayout.contentView).indexOfChild(v);
		final boolean touch = isInTouchMode();
		(touch ? itemAction : keyAction).activate(this, new ListAction.ListItem(position, v), position, 0, true, touch, itemHandler);
	}

	/** Shows position as selected, at once and without acting on it */
	public boolean select(int position) {
		final View v = ((ViewGroup)listLayout.contentView).getChildAt(position);
		return v != null && new ListSceneAction().activate(this, new ListAction.ListItem(position, v), position, 0, false, false, null);
	}

	@Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollObserver != null) {
			scrollData.scrollY = t;
			scrollData.range = listLayout.contentView != null ? Math.max(0, listLayout.contentView.getHeight() - getHeight()) : 0;
			scrollObserver.onScrollData(scrollData);
		}
	}

	/** Keeps which item is selected */
	public final class Selector {
		public int selectedPosition = -1;

		/**
		 * Selects (or, select false, unselects) the item; fire hands it to the item handler of the
		 * target action. A disabled item can't be selected.
		 *
		 * @return false if the item can't be selected
		 */
		public boolean select(ListAction.ListItem item, boolean select, boolean fire, boolean touch, Object target) {
			if (item.view == null || !item.view.isEnabled()) return false;
			final ViewGroup items = (ViewGroup)listLayout.contentView;
			for (int i = 0, n = items.getChildCount(); i < n; i++) {
				items.getChildAt(i).setActivated(select && i == item.position);
			}
			selectedPosition = select ? item.position : -1;
			scrollState.anchorView = select ? item.view : null;
			if (fire && target instanceof SceneActionBase) {
				final ListAction.ListItemHandler h = ((SceneActionBase)target).itemHandler;
				if (h != null) h.onListItem(PowerList.this, item, touch);
			}
			return true;
		}
	}

	public static final class ListLayout {
		/** The layout that holds the item views */
		public View contentView;
	}

	public static final class ScrollState {
		/** The view of the selected item, which the list keeps in view */
		public View anchorView;
	}

	public static final class ScrollData {
		public int scrollY;
		public int range;
	}

	public interface ScrollObserver {
		void onScrollData(ScrollData data);
	}
}
