package app.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.base.FastLayout;

/**
 * A group of selection menu items, which all act for the same list position.
 */
public class MenuGroupView extends FastLayout {
	public MenuGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setMenuPosition(int position) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View v = getChildAt(i);
			if (v instanceof MenuItemView) ((MenuItemView)v).setMenuPosition(position);
		}
	}
}
