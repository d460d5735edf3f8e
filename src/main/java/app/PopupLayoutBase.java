package app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.activity.ClickHelper;

import com.lanvobex.widget.base.FastLayout;

/**
 * A popup panel: the clicks of the views inside go to its ClickHelper, it lays out again on refresh, and
 * it shows and takes away child views through attachChild and removeChild.
 */
public class PopupLayoutBase extends FastLayout implements Relayoutable, ClickHelper.Target {
	/** True between onStartTemporaryDetach and onFinishTemporaryDetach */
	protected boolean temporarilyDetached;

	public PopupLayoutBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void attachChild(View view, Relayoutable.Info info) {
		addView(view);
	}

	/** @return true if the view was a child */
	public boolean removeChild(View view, Relayoutable.Info info, boolean detachingTreeFromRoot) {
		if (view.getParent() != this) return false;
		if (detachingTreeFromRoot) {
			removeViewInLayout(view);
		} else {
			removeView(view);
		}
		return true;
	}

	@Override public void refresh() {
		requestLayout();
		invalidate();
	}
}
