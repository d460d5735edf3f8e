package com.lanvobex.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

/**
 * A button that sends a message when clicked: what = its bus action, arg1 = its action value, arg2 = its
 * action index, on the bus of its targetBus id (msg_bus by default).
 */
public class BusActionButton extends FastButton {
	private int busId;
	private int actionValue;
	private int actionIndex;
	private final int targetBus;

	public BusActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BusActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusActionButton, defStyleAttr, defStyleRes);
		busId = a.getResourceId(R.styleable.BusActionButton_busAction, 0);
		// a resource (such as the layout of a menu) or a number
		final int type = a.getType(R.styleable.BusActionButton_actionValue);
		actionValue = type == TypedValue.TYPE_REFERENCE || type == TypedValue.TYPE_STRING
				? a.getResourceId(R.styleable.BusActionButton_actionValue, 0) : a.getInt(R.styleable.BusActionButton_actionValue, 0);
		actionIndex = a.getInt(R.styleable.BusActionButton_actionIndex, 0);
		targetBus = a.getResourceId(R.styleable.BusActionButton_targetBus, R.id.msg_bus);
		a.recycle();
		refresh();
	}

	public final void setBusId(int busId) {
		this.busId = busId;
	}

	public final void setActionValue(int value) {
		actionValue = value;
	}

	public final void setActionIndex(int index) {
		actionIndex = index;
	}

	/** Enabled only with an action to send */
	public final void refresh() {
		setEnabled(busId != 0);
	}

	@Override public boolean performClick() {
		final boolean res = super.performClick();
		if (busId == 0) return res;
		MsgBus.Helper.fromContextOrThrow(getContext(), targetBus).dispatch(this, busId, actionValue, actionIndex, null);
		return true;
	}
}
