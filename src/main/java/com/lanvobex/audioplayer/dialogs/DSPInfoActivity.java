package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.widget.MsgBus;

/**
 * The DSP info dialog: the audio pipeline as the player reports it. Its links open the settings they point to.
 */
public class DSPInfoActivity extends Activity implements MsgBus.MsgBusSubscriber {
	private MsgBus widgetBus = MsgBus.NOOP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dsp_info);
		widgetBus = MsgBus.Helper.fromContextOrNoop(this, R.id.widget_msg_bus);
		widgetBus.subscribe(this);
	}

	@Override
	protected void onDestroy() {
		widgetBus.unsubscribe(this);
		super.onDestroy();
	}

	/** widget_msg_open_path: "open_path" is a settings target, with the preference to show after '#'. */
	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if(what == R.id.widget_msg_open_path && obj instanceof Bundle) {
			final Bundle b = new Bundle((Bundle)obj);
			final String path = b.getString("open_path");
			if(path != null) {
				final int hash = path.indexOf('#');
				b.putString("target", hash >= 0 ? path.substring(0, hash) : path);
			}
			startActivity(new Intent(this, SettingsActivity.class).putExtras(b));
		}
	}
}
