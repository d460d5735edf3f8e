package app.activity;

import java.lang.reflect.Array;

/**
 * An array of T that grows as items are added; items and size are read directly by its users.
 * An ordered array keeps the order of the items on removeAt, an unordered one moves the last item into the gap.
 */
public final class GrowableArray<T> {
	public T[] items;
	public int size;
	private final boolean ordered;

	public GrowableArray(Class<?> componentType) {
		this(true, 16, componentType);
	}

	@SuppressWarnings("unchecked")
	public GrowableArray(boolean ordered, int capacity, Class<?> componentType) {
		this.ordered = ordered;
		items = (T[])Array.newInstance(componentType, capacity);
	}

	public void add(T item) {
		T[] a = items;
		if(size == a.length) {
			@SuppressWarnings("unchecked")
			T[] grown = (T[])Array.newInstance(a.getClass().getComponentType(), Math.max(8, size * 2));
			System.arraycopy(a, 0, grown, 0, size);
			items = a = grown;
		}
		a[size++] = item;
	}

	public T removeAt(int index) {
		if(index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
		T[] a = items;
		T item = a[index];
		size--;
		if(ordered) {
			System.arraycopy(a, index + 1, a, index, size - index);
		} else {
			a[index] = a[size];
		}
		a[size] = null;
		return item;
	}

	/** Drops the items past newSize. */
	public void truncate(int newSize) {
		if(newSize < size) {
			for(int i = newSize; i < size; i++) items[i] = null;
			size = newSize;
		}
	}

	public void clear() {
		truncate(0);
	}

	/** The items as an array of exactly size elements, of the component type. */
	public T[] toArray() {
		@SuppressWarnings("unchecked")
		T[] a = (T[])Array.newInstance(items.getClass().getComponentType(), size);
		System.arraycopy(items, 0, a, 0, size);
		return a;
	}
}
