package app.activity;

/**
 * Hosts a knob layout.
 */
public interface LayoutHost {
	/** A layout with a fixed item size in pixels */
	interface SizeProvider {
		int getItemSizePx();

		void setItemSizePx(int itemSizePx);
	}
}
