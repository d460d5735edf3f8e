package app.activity;

/**
 * Compiled statements kept by their SQL, closed together on release.
 */
public final class StatementCache {
	public final LruMap map = new LruMap();
}
