package app;

/**
 * A popup that lays out again when its content changes.
 */
public interface Relayoutable {
	void refresh();

	/** Where a child is shown in the popup */
	final class Info {
		public int gravity;
		public int x, y;
	}
}
