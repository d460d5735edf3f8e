package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.FastButton;

/**
 * An item of a selection menu: a click sends its menu action on main_bus, what = the action, arg1 = the
 * list position the menu was opened for, then closes the menu.
 */
public class MenuItemView extends FastButton {
	private final int action;
	private int menuPosition;

	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
		action = a.getResourceId(R.styleable.MenuItemView_menuAction, 0);
		a.recycle();
	}

	public final void setMenuPosition(int position) {
		menuPosition = position;
	}

	@Override public boolean performClick() {
		final boolean res = super.performClick();
		if (action == 0) return res;
		final MsgBus bus = MsgBus.Helper.fromContextOrThrow(getContext(), R.id.main_bus);
		bus.dispatch(this, action, menuPosition, 0, null);
		// picking an item closes the menu
		bus.dispatch(this, R.id.psa_forbidden, 0, 0, null);
		return true;
	}
}
