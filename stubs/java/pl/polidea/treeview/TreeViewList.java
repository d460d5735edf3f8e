/* Stand-in for pl.polidea.treeview.TreeViewList (a list view of tree rows), which isn't served: a plain ListView with the
 * members the folder screen calls, under the names it calls them by. */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {
	/** Rows fill the list's width */
	public boolean _ׅ_4;
	/** The shown rows */
	public final Rows _ׅ_2 = new Rows();

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Applies the settings to the list. */
	public void _ׅ() {
		setHorizontalScrollBarEnabled(!_ׅ_4);
		requestLayout();
	}

	public final class Rows {
		/** Reads the rows anew from the adapter. */
		public void _ׅ_3() {
			ListAdapter adapter = getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}
}
