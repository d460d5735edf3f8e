package app;

import android.view.View;

/**
 * What an info text view hands on to the helper that builds its text.
 */
public interface InfoHost {
	void refreshLines();
	void release();
	void onViewAttached(View v);
	void onViewDetached(View v);
	void onSpanClicked(BundleSpan span);
	void refreshBackground(boolean dialogShown);
}
