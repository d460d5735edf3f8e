/*
 * A FastLayout that holds the selection menu and forwards its own attach and detach to the
 * SelectionMenuBehavior. While the menu is ACTIVE and the info is shown, focus search stays inside
 * this layout, and arrow moves with no focus target dismiss the info.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.FastLayout;

public class SelectionMenuLayout extends FastLayout {
	private final SelectionMenuBehavior menuBehavior;

	public SelectionMenuLayout(Context context) {
		this(context, null);
	}

	public SelectionMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attach is false because the lifecycle is forwarded from the overrides below, so the
		// behavior isn't notified twice.
		menuBehavior = new SelectionMenuBehavior(context, attrs, this, false);
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Returns true only when the menu is ACTIVE and an info was actually dismissed.
		return menuBehavior.state == SelectionMenuBehavior.ACTIVE ? menuBehavior.dismissIfShown() : false;
	}

	@Override
	public View focusSearch(View focused, int direction) {
		boolean defaultSearch = true;
		if (menuBehavior.state == SelectionMenuBehavior.ACTIVE) {
			StateBus stateBus = StateBus.Helper.fromContextMainTh(menuBehavior.layout.getContext(), R.id.main_bus);
			if (stateBus != null && stateBus.getBooleanState(R.id.info_shown)) {
				// Keep focus inside this layout while the info is shown
				defaultSearch = false;
			}
		}

		// With the info shown, the next focus is searched with this layout as the root, so focus
		// can't leave it.
		return defaultSearch ? super.focusSearch(focused, direction) : Utils.resolveFocus(this, FocusFinder.getInstance()
				.findNextFocus(this, focused, direction));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		menuBehavior.onViewAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		menuBehavior.onViewDetachedFromWindow(this);
		super.onDetachedFromWindow();
	}
}
