package app.activity;

import android.view.View;

/** Follows a layout's scroll position */
public interface ScrollListener {
	void onScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
