package app.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of items under an unseen root (the null item), each expanded or collapsed. Listeners hear of every change.
 */
public class NodeTree<T> {
	/** Every item in the tree */
	public final HashMap<T, TreeLink<T>> nodes = new HashMap<>();
	/** false: the top items are always shown (the root can't be collapsed) */
	public boolean allowRoot = true;
	private final TreeLink<T> root = new TreeLink<>(null, null);
	private final ArrayList<Runnable> listeners = new ArrayList<>();

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	private void changed() {
		for (Runnable listener : listeners) {
			listener.run();
		}
	}

	private TreeLink<T> link(T item) {
		return item == null ? root : nodes.get(item);
	}

	/** Adds child as the last child of parent (null: a top item). */
	public synchronized void add(T parent, T child) {
		TreeLink<T> p = link(parent);
		if (p != null) {
			TreeLink<T> l = new TreeLink<>(child, p);
			p.children.add(l);
			nodes.put(child, l);
			changed();
		}
	}

	public synchronized T getParent(T item) {
		TreeLink<T> l = nodes.get(item);
		return l != null && l.parent != null ? l.parent.item : null;
	}

	/** The item's level: 0 for top items, -1 for the root. */
	public synchronized int levelOf(T item) {
		TreeLink<T> l = link(item);
		return l != null ? l.level() : -1;
	}

	public synchronized List<T> childrenOf(T item) {
		ArrayList<T> res = new ArrayList<>();
		TreeLink<T> l = link(item);
		if (l != null) {
			for (TreeLink<T> c : l.children) {
				res.add(c.item);
			}
		}
		return res;
	}

	public synchronized Iterator<TreeLink<T>> iterateChildren(T parent) throws TreeException {
		TreeLink<T> l = link(parent);
		if (l == null) {
			throw new TreeException("no node " + parent);
		}
		return new ArrayList<>(l.children).iterator();
	}

	public synchronized void removeNode(T item) {
		TreeLink<T> l = nodes.get(item);
		if (l != null) {
			clear(l);
			l.parent.children.remove(l);
			nodes.remove(item);
			changed();
		}
	}

	/** Collapses parent (null: every item) and all beneath it. */
	public synchronized void clearChildren(T parent) {
		TreeLink<T> l = link(parent);
		if (l != null) {
			collapseAll(l);
			changed();
		}
	}

	private void collapseAll(TreeLink<T> l) {
		l.expanded = false;
		for (TreeLink<T> c : l.children) {
			collapseAll(c);
		}
	}

	private void clear(TreeLink<T> l) {
		for (TreeLink<T> c : l.children) {
			clear(c);
			nodes.remove(c.item);
		}
		l.children.clear();
	}

	public synchronized void expand(T item) {
		setExpanded(item, true);
	}

	public synchronized void collapse(T item) {
		setExpanded(item, false);
	}

	private void setExpanded(T item, boolean expanded) {
		TreeLink<T> l = link(item);
		if (l != null && l.expanded != expanded) {
			l.expanded = expanded;
			changed();
		}
	}

	public synchronized boolean isExpanded(T item) {
		TreeLink<T> l = link(item);
		return l != null && l.expanded;
	}

	public synchronized int size() {
		return nodes.size();
	}

	/** The items shown: the top items and the children of expanded items, in tree order. */
	public synchronized List<T> visibleItems() {
		ArrayList<T> res = new ArrayList<>();
		if (!allowRoot || root.expanded) {
			addVisible(root, res);
		}
		return res;
	}

	private void addVisible(TreeLink<T> l, ArrayList<T> out) {
		for (TreeLink<T> c : l.children) {
			out.add(c.item);
			if (c.expanded) {
				addVisible(c, out);
			}
		}
	}
}
