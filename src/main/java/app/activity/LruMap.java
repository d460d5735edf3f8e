package app.activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps its most recently used entries, up to a capacity (256 by default) */
public class LruMap<K, V> {
	private final LinkedHashMap<K, V> map;

	public LruMap() {
		this(256);
	}

	public LruMap(final int capacity) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}

	/** Iterates over a snapshot of the values */
	public synchronized EntryIterator iterator() {
		return new EntryIterator(new ArrayList<Object>(map.values()).iterator());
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
}
