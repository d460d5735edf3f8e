package app.activity;

import android.view.View;

import com.lanvobex.widget.base.PowerList;

/**
 * The items of a PowerList and what acts on them.
 */
public interface ListAction {
	final class ListItem {
		public final int position;
		public final View view;

		public ListItem(int position, View view) {
			this.position = position;
			this.view = view;
		}
	}

	interface ListItemHandler {
		void onListItem(PowerList list, ListItem item, boolean touch);
	}
}
