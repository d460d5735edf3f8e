package app.activity;

import android.view.ViewGroup;

/**
 * One card of the configure screen's style pager.
 */
public class CardHolder {
	public final ViewGroup root;

	CardHolder(ViewGroup root) {
		this.root = root;
	}
}
