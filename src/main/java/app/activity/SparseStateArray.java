package app.activity;

import android.util.SparseArray;

/**
 * State objects kept by int key.
 */
public class SparseStateArray<T> extends SparseArray<T> {
	public SparseStateArray() {
	}

	public SparseStateArray(int initialCapacity) {
		super(initialCapacity);
	}
}
