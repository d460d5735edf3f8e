package app.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.PowerList;
import com.lanvobex.widget.player.KnobLabelAndValue;
import com.lanvobex.widget.player.RoundKnob;

import java.util.ArrayList;

/**
 * The equalizer's band list: a behaviour of the FastLayout it is declared in, which it fills with one
 * BandPanelLayout row per band. It applies the rows' edits (msg_band_*_chgd_bbb, delete_band on msg_bus)
 * and the bass and treble knobs' changes to the bands, and publishes the bands on the msg_bus_activity
 * state bus, with a message for each change there, for the response graph. A preset picked from the
 * presets list (eq_presets) replaces the bands.
 */
public final class BandAdapter implements Behaviors, MsgBus.MsgBusSubscriber, View.OnAttachStateChangeListener, RoundKnob.OnValueChangeListener,
		ListAction.ListItemHandler {
	/** The default bands: a flat 5 band parametric equalizer */
	private static final float[] FREQUENCIES = {60, 230, 910, 3600, 14000};
	/** The gains in dB of the default bands for each preset of the presets list (eq_presets): flat, bass, treble */
	private static final float[][] PRESETS = {{0, 0, 0, 0, 0}, {6, 4, 0, 0, 0}, {0, 0, 0, 4, 6}};

	private final ViewGroup list;
	private final ArrayList<Band> bands = new ArrayList<>();
	private final ArrayList<BandPanelLayout> rows = new ArrayList<>();
	private float bass, treble;
	private MsgBus msgBus = MsgBus.NOOP;
	private MsgBus activityBus = MsgBus.NOOP;
	private SimpleStateBus state;
	private RoundKnob bassKnob, trebleKnob;

	public BandAdapter(Context context, AttributeSet attrs, View list) {
		this.list = (ViewGroup)list;
		for (float f : FREQUENCIES) {
			bands.add(new Band(f, 0, true));
		}
		list.addOnAttachStateChangeListener(this);
		Behaviors.BehaviorFinder.attachBehavior(this, list, R.id.bandAdapter);
	}

	/** Rebuilds the rows and republishes the bands */
	private void bindAll() {
		final Context ctx = list.getContext();
		final int n = bands.size();
		while (rows.size() > n) list.removeView(rows.remove(rows.size() - 1));
		for (int i = 0; i < n; i++) {
			BandPanelLayout row = i < rows.size() ? rows.get(i) : null;
			if (row == null) {
				row = new BandPanelLayout(ctx);
				row.setId(View.generateViewId());
				final FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(ctx, null, R.attr.bandPanelStyle, 0);
				// each row to the right of the one before
				if (i > 0) lp.leftAnchorId = rows.get(i - 1).getId();
				list.addView(row, lp);
				rows.add(row);
			}
			row.bindBand(i, bands.get(i), i, n, true, bands.get(i).serial);
		}
		publish();
		// after the rows' layout, so the graph sees their scroll range
		activityBus.post(R.id.msg_bus_eq_reload, 0, 0, null);
	}

	private void publish() {
		if (state == null) return;
		state.setState(R.id.state_bus_bands, bands.toArray(new Band[0]));
		state.setState(R.id.state_bus_bass, bass);
		state.setState(R.id.state_bus_treble, treble);
		state.setState(R.id.state_bus_show_response, true);
		state.setState(R.id.state_bus_show_fill, bass != 0 || treble != 0);
	}

	@Override public void onViewAttachedToWindow(View v) {
		final Context ctx = v.getContext();
		state = (SimpleStateBus)StateBus.Helper.fromContextOrThrow(ctx, R.id.msg_bus_activity);
		activityBus = MsgBus.Helper.fromContextOrThrow(ctx, R.id.msg_bus_activity);
		msgBus = MsgBus.Helper.subscribeTo(ctx, R.id.msg_bus, this);
		final View root = v.getRootView();
		bassKnob = root.findViewById(R.id.eq_bass);
		trebleKnob = root.findViewById(R.id.eq_treble);
		if (bassKnob != null) {
			bindLabel(bassKnob);
			bassKnob.listener = this;
			bassKnob.setValue(bass, 0, false);
		}
		if (trebleKnob != null) {
			bindLabel(trebleKnob);
			trebleKnob.listener = this;
			trebleKnob.setValue(treble, 0, false);
		}
		final View presets = root.findViewById(R.id.eq_presets);
		if (presets instanceof PowerList) {
			((PowerList)presets).itemHandler = this;
			((PowerList)presets).select(0);
		}
		bindAll();
	}

	/** A preset picked from the presets list: the default bands with its gains */
	@Override public void onListItem(PowerList list, ListAction.ListItem item, boolean touch) {
		if (item.position < 0 || item.position >= PRESETS.length) return;
		bands.clear();
		for (int i = 0; i < FREQUENCIES.length; i++) {
			bands.add(new Band(FREQUENCIES[i], PRESETS[item.position][i] / 15, true));
		}
		bindAll();
	}

	/** The knob's label view edits the knob's value */
	private static void bindLabel(RoundKnob knob) {
		if (knob.valueView instanceof KnobLabelAndValue) ((KnobLabelAndValue)knob.valueView).setKnob(knob);
	}

	@Override public void onViewDetachedFromWindow(View v) {
		msgBus.unsubscribe(this);
		msgBus = activityBus = MsgBus.NOOP;
	}

	@Override public void onValueChanged(RoundKnob knob, double value, boolean fromUser) {
		if (!fromUser) return;
		final int stateId;
		if (knob == bassKnob) {
			bass = (float)value;
			stateId = R.id.state_bus_bass;
		} else if (knob == trebleKnob) {
			treble = (float)value;
			stateId = R.id.state_bus_treble;
		} else {
			return;
		}
		publish();
		activityBus.dispatch(this, R.id.msg_bus_eq_global_gains_range_change, stateId, Float.floatToRawIntBits((float)value), null);
	}

	@Override public void onChangesEnded(RoundKnob knob) {
	}

	@Override public void onBusMsg(MsgBus bus, int what, int pos, int arg2, Object obj) {
		if (what == R.id.delete_band) {
			if (arg2 >= 0 && arg2 < bands.size()) {
				bands.remove(arg2);
				bindAll();
			}
			return;
		}
		if (pos < 0 || pos >= bands.size()) return;
		final Band band = bands.get(pos);
		final int graphMsg;
		if (what == R.id.msg_band_gain_chgd_bbb) {
			band.gain = Math.max(-1, Math.min(1, Float.intBitsToFloat(arg2) / 15));
			graphMsg = R.id.msg_bus_im_eq_band_gain;
			arg2 = Float.floatToRawIntBits(band.getNormalizedGain());
		} else if (what == R.id.msg_band_q_chgd_bbb) {
			band.q = Float.intBitsToFloat(arg2);
			graphMsg = R.id.msg_bus_im_eq_band_q;
		} else if (what == R.id.msg_band_type_chgd_bbb) {
			band.type = arg2;
			graphMsg = R.id.msg_bus_im_eq_band_freq_change;
		} else if (what == R.id.msg_band_channel_chgd_bbb) {
			band.channels = arg2;
			graphMsg = 0;
		} else if (what == R.id.msg_band_color_chgd_bbb) {
			band.color = arg2;
			graphMsg = R.id.msg_bus_im_eq_band_color_change;
		} else {
			return;
		}
		band.changed();
		// The row's other controls follow the edit (the slider and the knob both show the gain)
		rows.get(pos).updateBand(band, true);
		if (graphMsg != 0) activityBus.dispatch(this, graphMsg, pos, arg2, null);
	}
}
