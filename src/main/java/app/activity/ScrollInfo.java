package app.activity;

/**
 * Horizontal scroll state of a scene layout: its content width and scroll position.
 */
public final class ScrollInfo {
	public int maxWidth;
	public int scrollX;
}
