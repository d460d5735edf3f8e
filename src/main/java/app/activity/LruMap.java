package app.activity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A hash map that keeps its most recently used entries, up to a capacity (256 by default). Its table, size and load
 * factor are open to callers that manage the table themselves (allocate gives an empty table of a chosen size).
 */
public class LruMap<K, V> {
	private static final class Entry {
		final Object key;
		final int hash;
		Object value;
		/** The next entry of the same table slot */
		Entry next;
		/** Use order: before is older, after is newer */
		Entry before, after;

		Entry(Object key, int hash, Object value) {
			this.key = key;
			this.hash = hash;
			this.value = value;
		}
	}

	/** The slots, each holding a chain of entries */
	public Object[] table;
	public int size;
	public float loadFactor = 0.75f;
	private final int capacity;
	/** head.after is the eldest entry, head.before the newest */
	private final Entry head = new Entry(null, 0, null);

	public LruMap() {
		this(256);
	}

	public LruMap(final int capacity) {
		this.capacity = capacity;
		allocate(16);
	}

	/** Starts over with an empty table of tableSize slots (a power of two); the caller sets size. */
	public synchronized void allocate(int tableSize) {
		table = new Object[tableSize];
		head.before = head.after = head;
	}

	@SuppressWarnings("unchecked")
	public synchronized V get(K key) {
		final Entry e = find(key);
		if(e == null) return null;
		unlink(e);
		linkNewest(e);
		return (V)e.value;
	}

	@SuppressWarnings("unchecked")
	public synchronized V put(K key, V value) {
		Entry e = find(key);
		if(e != null) {
			final Object old = e.value;
			e.value = value;
			unlink(e);
			linkNewest(e);
			return (V)old;
		}
		final int hash = hash(key);
		e = new Entry(key, hash, value);
		final int slot = hash & (table.length - 1);
		e.next = (Entry)table[slot];
		table[slot] = e;
		linkNewest(e);
		if(++size > capacity) {
			remove(head.after);
		}
		if(size > table.length * loadFactor) {
			grow();
		}
		return null;
	}

	public synchronized void clear() {
		java.util.Arrays.fill(table, null);
		head.before = head.after = head;
		size = 0;
	}

	/** Iterates over a snapshot of the values */
	public synchronized EntryIterator iterator() {
		final ArrayList<Object> values = new ArrayList<>(size);
		for(Entry e = head.after; e != head; e = e.after) values.add(e.value);
		return new EntryIterator(values.iterator());
	}

	public static final class EntryIterator {
		private final Iterator<Object> it;
		/** Whether next has a value to give */
		public boolean hasNext;

		EntryIterator(Iterator<Object> it) {
			this.it = it;
			hasNext = it.hasNext();
		}

		public Object next() {
			Object value = it.next();
			hasNext = it.hasNext();
			return value;
		}
	}

	private static int hash(Object key) {
		final int h = key != null ? key.hashCode() : 0;
		return h ^ (h >>> 16);
	}

	private Entry find(Object key) {
		final int hash = hash(key);
		for(Entry e = (Entry)table[hash & (table.length - 1)]; e != null; e = e.next) {
			if(e.hash == hash && (e.key == key || (key != null && key.equals(e.key)))) return e;
		}
		return null;
	}

	private void remove(Entry e) {
		final int slot = e.hash & (table.length - 1);
		Entry prev = null;
		for(Entry c = (Entry)table[slot]; c != null; prev = c, c = c.next) {
			if(c == e) {
				if(prev == null) table[slot] = c.next; else prev.next = c.next;
				break;
			}
		}
		unlink(e);
		size--;
	}

	private void grow() {
		final Object[] newTable = new Object[table.length * 2];
		for(Entry e = head.after; e != head; e = e.after) {
			final int slot = e.hash & (newTable.length - 1);
			e.next = (Entry)newTable[slot];
			newTable[slot] = e;
		}
		table = newTable;
	}

	private void unlink(Entry e) {
		e.before.after = e.after;
		e.after.before = e.before;
	}

	private void linkNewest(Entry e) {
		e.after = head;
		e.before = head.before;
		head.before.after = e;
		head.before = e;
	}
}
