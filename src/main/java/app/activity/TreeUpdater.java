package app.activity;

import java.util.ArrayList;

/**
 * Adds items to a NodeTree one after another in tree order: each item goes under the last item added one level up.
 */
public class TreeUpdater<T> {
	private final NodeTree<T> tree;
	/** The last item added at each level, from the level below the start on */
	private final ArrayList<T> lastAtLevel = new ArrayList<>();
	private int startLevel;

	public TreeUpdater(NodeTree<T> tree) {
		this.tree = tree;
	}

	/** Starts adding below parent (null: the top items). */
	public void add(T parent) {
		lastAtLevel.clear();
		startLevel = tree.levelOf(parent);
		lastAtLevel.add(parent);
	}

	/** Adds item at level (0 for top items) under the last item added at level - 1. */
	public void update(T item, int level) {
		int index = level - startLevel;
		if (index < 1 || index > lastAtLevel.size()) {
			throw new IllegalArgumentException("level " + level + " out of sequence for " + item);
		}
		tree.add(lastAtLevel.get(index - 1), item);
		while (lastAtLevel.size() > index) {
			lastAtLevel.remove(lastAtLevel.size() - 1);
		}
		lastAtLevel.add(item);
	}
}
