package app.activity;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * State objects kept by int key.
 */
public class SparseStateArray<T> extends SparseArray<T> {
	/** Two reusable snapshots of the values, for iterating while the array changes */
	public Values<T> values1, values2;

	/** The values of the array at the last reset, in key order; valid marks the one in use */
	public static final class Values<T> implements Iterable<T> {
		private final SparseStateArray<T> array;
		private final ArrayList<T> snapshot = new ArrayList<>();
		public boolean valid;

		public Values(SparseStateArray<T> array) {
			this.array = array;
		}

		public void reset() {
			snapshot.clear();
			for(int i = 0; i < array.size(); i++) snapshot.add(array.valueAt(i));
		}

		@Override
		public Iterator<T> iterator() {
			return snapshot.iterator();
		}
	}

	public SparseStateArray() {
	}

	public SparseStateArray(int initialCapacity) {
		super(initialCapacity);
	}
}
