package app.activity;

/**
 * Hash table sizes.
 */
public final class HashUtils {
	/** The power of two table size that holds capacity entries below the load factor. */
	public static int tableSize(int capacity, float loadFactor) {
		final int needed = (int)Math.ceil(capacity / loadFactor);
		int size = 1;
		while(size < needed) size <<= 1;
		return size;
	}
}
