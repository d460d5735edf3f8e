package app.activity;

import java.util.Arrays;

/**
 * The ids of a provider's widgets that have been built, in the order they were added. ids holds exactly count
 * entries after each add, so it can be handed on as the id list; setting count to 0 empties the list.
 */
public class ActiveWidgetIds {
	public int[] ids = new int[0];
	public int count;

	public ActiveWidgetIds(boolean ordered, int capacity) {
	}

	public boolean contains(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) return true;
		}
		return false;
	}

	public void add(int id) {
		ids = Arrays.copyOf(ids, count + 1);
		ids[count++] = id;
	}
}
