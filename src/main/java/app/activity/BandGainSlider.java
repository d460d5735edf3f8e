package app.activity;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.player.LinearKnob;

/**
 * The gain slider of a band row: shows the band's -1..1 gain on the 0..1 slider and sends the user's
 * changes as msg_band_gain_chgd_bbb(position, float bits of the gain in dB) on msg_bus, as the gain
 * knob does.
 */
public final class BandGainSlider extends LinearKnob {
	/** The band's position in the list */
	public int position;

	public BandGainSlider(Context context, int defStyleAttr) {
		super(context, null, defStyleAttr, 0);
	}

	/** gain -1..1 */
	public void setGain(float gain, int animate, boolean fromUser, boolean notify) {
		setValueAndNotify((gain + 1) / 2, animate, fromUser, notify);
	}

	public void setGainQuick(float gain, int animate) {
		setValue((gain + 1) / 2, animate);
	}

	@Override public void notifyValueChanged(float val, boolean fromUser) {
		super.notifyValueChanged(val, fromUser);
		if (fromUser) {
			final float db = (val * 2 - 1) * 15;
			MsgBus.Helper.fromContextOrThrow(getContext(), R.id.msg_bus)
					.dispatch(this, R.id.msg_band_gain_chgd_bbb, position, Float.floatToRawIntBits(db), null);
		}
	}
}
