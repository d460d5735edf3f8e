package app.activity;

import android.view.MotionEvent;

/** Decides whether a layout takes a touch from its children */
public interface TouchInterceptor {
	boolean onInterceptTouch(MotionEvent ev);

	interface Host {
		TouchInterceptor getTouchInterceptor();
		void setTouchInterceptor(TouchInterceptor interceptor);
	}
}
