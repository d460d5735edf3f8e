package app.activity;

/** Adjusts the visible extent a layout reports for its scroll bars */
public interface ScrollExtentAdjuster {
	int adjustHorizontalExtent(int extent);
	int adjustVerticalExtent(int extent);
}
