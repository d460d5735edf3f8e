/*
 * Popup container whose activated state follows the sleep timer's boolean state on the state bus.
 * While a child is attached, bus changes are ignored; removing the child clears that and resyncs
 * at once. Subscription follows window attach and detach, but a temporary detach keeps it in
 * place.
 */
package com.lanvobex.widget.player;

import app.PopupLayoutBase;
import app.Relayoutable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

public class SleepTimerPopupLayout extends PopupLayoutBase implements MsgBus.MsgBusSubscriber {

	private final StateBus stateBus;

	/** True while a child is attached; bus messages then don't resync the activated state. */
	private boolean userToggled;

	public SleepTimerPopupLayout(Context context, AttributeSet attrs) { super(context,attrs,0,0);
		stateBus = StateBus.Helper.fromContextMainThOrThrow(context, R.id.state_bus);
	}

	private void syncActivated() {setActivated(stateBus.getBooleanState(R.id.state_sleep_timer)); }

	@Override
	public final void attachChild(View view, Relayoutable.Info info) { super.attachChild(view, info);
		userToggled = true;
	}

	@Override protected void onAttachedToWindow() { super.onAttachedToWindow();
		// The base-class temporarilyDetached flag is still true when a view comes back from a
		// temporary detach, which skips a second subscribe.
		if(!temporarilyDetached) {
			stateBus.getStateMsgBus().subscribe(this);
			syncActivated();
		}
	}
	@Override public void onBusMsg(MsgBus msgBus, int code, int caller, int state, Object data) {
		if(code == R.id.msg_state_sleep_change_count && !userToggled) {
			syncActivated();
		}
	}
	@Override public void onDetachedFromWindow() {super.onDetachedFromWindow();
		if(!temporarilyDetached) {
			stateBus.getStateMsgBus().unsubscribe(this);
		}
	}
	@Override public void onFinishTemporaryDetach() {
		// The flag is cleared before the super call so the reattach sees its final value.
		temporarilyDetached = false;
		super.onFinishTemporaryDetach();
	}
	@Override public void onStartTemporaryDetach() {
		temporarilyDetached = true;
		super.onStartTemporaryDetach();
	}

	@Override
	public final boolean removeChild(View view, Relayoutable.Info info, boolean detachingTreeFromRoot) {
		userToggled = false;
		// userToggled is cleared first so the resync after removal is not skipped.
		boolean result = super.removeChild(view, info, detachingTreeFromRoot);
		syncActivated();
		return result;
	}
}
