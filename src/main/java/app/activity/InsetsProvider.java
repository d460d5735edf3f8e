package app.activity;

import android.view.WindowInsets;

/** Hands the window insets down to children that avoid them */
public interface InsetsProvider {
	/** The current insets, or null if none are known */
	WindowInsets getInsets();

	/** Gets the insets a behaviour computed for the content */
	interface InsetsListener {
		void onInsetsApplied(WindowInsets insets);
	}
}
