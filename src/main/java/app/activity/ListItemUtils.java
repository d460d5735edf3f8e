package app.activity;

import android.view.View;

import com.lanvobex.audioplayer.R;

/**
 * Rows of the settings lists.
 */
public final class ListItemUtils {
	private ListItemUtils() {}

	/** Shows or hides the row's own divider (the view R.id.divider in it), if it has one. */
	public static void setDividerVisible(View row, boolean visible) {
		final View divider = row.findViewById(R.id.divider);
		if(divider != null) {
			divider.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
