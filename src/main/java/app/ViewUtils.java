package app;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
	private ViewUtils() {}

	/** Ties a view to the scene params that act on it */
	public static final class Binding {
		public View view;
	}

	/**
	 * The view a params tag acts on: the child with id forId; with forId -1 the child above the tag, that is the one
	 * before the child with id headId, or the last child added so far when there is none.
	 */
	public static View findAttachView(ViewGroup parent, int forId, int headId) {
		if(forId != -1) {
			for(int i = 0, n = parent.getChildCount(); i < n; i++) {
				if(parent.getChildAt(i).getId() == forId) return parent.getChildAt(i);
			}
			return null;
		}
		int n = parent.getChildCount();
		for(int i = 0; i < n; i++) {
			if(headId != -1 && parent.getChildAt(i).getId() == headId) {
				n = i;
				break;
			}
		}
		return n > 0 ? parent.getChildAt(n - 1) : null;
	}
}
