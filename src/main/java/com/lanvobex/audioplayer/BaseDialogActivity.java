package com.lanvobex.audioplayer;

import app.activity.BaseActivity;
import app.activity.DialogParams;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.DialogHelper;

/**
 * An activity shown as a dialog among the settings screens. Its layout is the one the manifest names in the activity's
 * "layout" meta-data; closing goes through its DialogBehavior (back and cancel requests close it as canceled). Requests
 * for folder access posted on the data bus open the access dialog and the system's folder picker over it.
 */
public abstract class BaseDialogActivity extends BaseActivity implements DialogHelper.Callback, View.OnClickListener {
	public final Handler handler = new Handler(Looper.getMainLooper());
	private MsgBus dataBus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerSettingsActivity(this);
		dataBus = MsgBus.Helper.fromContextOrThrow(this, R.id.data);
		dataBus.subscribe(this);
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			initContentView(info.metaData.getInt("layout"));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BaseDialogActivity", "", e);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		if (dataBus != null) {
			dataBus.unsubscribe(this);
			dataBus = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object data) {
		if (what == R.id.msg_dialog_save_and_open_msg_and_string_dialog && bus == dataBus) {
			showAccessDialog(this, (DialogParams)data);
		} else {
			super.onBusMsg(bus, what, arg1, arg2, data);
		}
	}

	/** Sizes the activity's window as a dialog: the screen's width, and its content's height when it wraps it. */
	public void applyTheme(Activity activity) {
		DialogBehavior b = DialogBehavior.of(activity);
		activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				b != null && b.wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void dismissDialog() {
		DialogBehavior.of(this).dismiss(false, true);
	}

	public boolean isActivityGone() {
		return isFinishing() || isDestroyed();
	}

	@Override
	public void onCancelRequested() {
		DialogBehavior.of(this).dismiss(true, true);
	}

	@Override
	public boolean canDismiss(boolean cancel) {
		return true;
	}

	@Override
	public void onDismissed(boolean cancel) {
	}

	@Override
	public void onClick(View v) {
	}
}
