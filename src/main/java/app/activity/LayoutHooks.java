package app.activity;

/** Hooks of a layout that others follow */
public interface LayoutHooks {
	/** Content size of a scrolling layout, from its last measure */
	interface LayoutListener {
		int getMaxWidth();
		int getMaxHeight();

		/** A touch went down on a view that controls the layout's scroll */
		default void onTouchDown() {
		}
	}
}
