package app;

/** Callbacks of the scanners' directory walk. */
public final class ScanCallbacks {
	private ScanCallbacks() {
	}

	public interface Visitor {
		/**
		 * A folder is entered. Returns what is passed along to its entries; null skips them.
		 */
		Object startDirectory(String path, String name, String mime, long id, int flags, Object passAlong);

		/** A file is found. Returns false to end the walk. */
		boolean fileFound(String path, int flags, int mediaType, int directoryDepth, long fileId, long dbId, String name, String title,
				String mime, Object passAlong);

		/** A folder is done. Returns false to end the walk. */
		boolean endDirectory(String path, Object passAlong);
	}
}
