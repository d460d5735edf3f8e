package app.activity;

import java.util.ArrayList;

/** One node of a NodeTree: its item, its parent and its children in order. */
public final class TreeLink<T> {
	public final T item;
	final TreeLink<T> parent;
	final ArrayList<TreeLink<T>> children = new ArrayList<>();
	boolean expanded;

	TreeLink(T item, TreeLink<T> parent) {
		this.item = item;
		this.parent = parent;
	}

	int level() {
		int level = -1;
		for (TreeLink<T> l = parent; l != null; l = l.parent) {
			level++;
		}
		return level;
	}
}
