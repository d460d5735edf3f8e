/*
 * Wraps a settings row in a vertical layout with a 1px divider below it, hidden until
 * setDividerShown turns it on through ListItemUtils.
 */
package app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.R;

/**
 * Rows of the settings lists that carry their own divider.
 */
public final class PrefViews {
	private PrefViews() {}

	/** row in a vertical container with a divider (R.id.divider, hidden) below it. */
	public static View wrap(ViewGroup parent, View row) {
		final LinearLayout wrapper = new LinearLayout(parent.getContext());
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The row's start padding moves to the wrapper, so the divider is inset to line up with
		// the row's content. The row's padding must be read here, before the next line zeroes it.
		wrapper.setPaddingRelative(row.getPaddingStart(), 0, 0, 0);
		row.setPaddingRelative(0, row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
		wrapper.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final View divider = new View(parent.getContext());
		divider.setId(R.id.divider);
		divider.setBackgroundColor(0x1f000000);
		divider.setVisibility(View.GONE);
		wrapper.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		return wrapper;
	}

	public static void setDividerShown(View row, boolean shown) {
		ListItemUtils.setDividerVisible(row, shown);
	}
}
