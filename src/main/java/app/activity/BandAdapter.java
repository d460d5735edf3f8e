package app.activity;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.List;

/**
 * The equalizer's band list: a behaviour of the FastLayout it is declared in, which it fills with one
 * BandPanelLayout row per band. It applies the rows' edits (msg_band_*_chgd_bbb, delete_band on msg_bus)
 * and the bass and treble knobs' changes to the bands, and publishes the bands on the msg_bus_activity
 * state bus, with a message for each change there, for the response graph. The presets list shows the
 * rows of eq_presets; a preset picked there replaces the bands with its _data. The player service keeps
 * the same bands (applyEdit on the same messages); the rows show a copy of its bands (state_bus_bands of
 * the service's plugin state bus).
 */
public final class BandAdapter implements Behaviors, MsgBus.MsgBusSubscriber, View.OnAttachStateChangeListener, RoundKnob.OnValueChangeListener,
		ListAction.ListItemHandler {
	/** The default bands: a flat 5 band parametric equalizer, as parseBands reads it */
	public static final String DEFAULT_BANDS = "60=0;230=0;910=0;3600=0;14000=0";

	private final ViewGroup list;
	private final ArrayList<Band> bands = new ArrayList<>();
	private final ArrayList<BandPanelLayout> rows = new ArrayList<>();
	/** The _data of each row of the presets list */
	private final ArrayList<String> presetData = new ArrayList<>();
	private float bass, treble;
	private MsgBus msgBus = MsgBus.NOOP;
	private MsgBus activityBus = MsgBus.NOOP;
	private SimpleStateBus state;
	private MsgBus playerBus = MsgBus.NOOP;
	private RoundKnob bassKnob, trebleKnob;

	public BandAdapter(Context context, AttributeSet attrs, View list) {
		this.list = (ViewGroup)list;
		bands.addAll(parseBands(DEFAULT_BANDS));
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
		final StateBus player = StateBus.Helper.fromContextMainThOrThrow(ctx, R.id.state_bus_service_plugin_state);
		playerBus = player.getStateMsgBus();
		playerBus.subscribe(this);
		follow(player.getObjectState(R.id.state_bus_bands));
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
			showPresets((PowerList)presets);
		}
		bindAll();
	}

	/** The presets list shows the rows of eq_presets, by name */
	private void showPresets(PowerList presets) {
		final ViewGroup items = (ViewGroup)presets.listLayout.contentView;
		items.removeAllViews();
		presetData.clear();
		final Context ctx = presets.getContext();
		try (Cursor c = ctx.getContentResolver().query(AppSettings.from(ctx).eqPresets.getUri(), new String[] {"name", "_data"}, null, null, null)) {
			while (c != null && c.moveToNext()) {
				final TextView item = (TextView)LayoutInflater.from(ctx).inflate(R.layout.eq_preset_item, items, false);
				item.setText(c.getString(0));
				item.setOnClickListener(presets);
				items.addView(item);
				presetData.add(c.getString(1));
			}
		}
	}

	/** The bands the player service keeps (a live list it publishes as it starts): the rows show a copy */
	@SuppressWarnings("unchecked")
	private void follow(Object kept) {
		if (!(kept instanceof List)) return;
		bands.clear();
		bands.addAll(parseBands(bandsText((List<Band>)kept, true)));
	}

	/** A preset picked from the presets list: its _data replaces the bands, here and in the player service */
	@Override public void onListItem(PowerList list, ListAction.ListItem item, boolean touch) {
		if (item.position < 0 || item.position >= presetData.size()) return;
		msgBus.dispatch(null, R.id.msg_bus_eq_preset_changed, 0, 0, presetData.get(item.position));
	}

	/**
	 * Bands from their text: "frequency=gain in dB" joined by ';' (the form FrequencyResponseScroller.parseResponse
	 * reads; bass, treble and preamp are no bands), each gain optionally followed by " q type channels color".
	 */
	public static ArrayList<Band> parseBands(String text) {
		final ArrayList<Band> res = new ArrayList<>();
		for (String line : ColumnNames.SEMICOLON_PATTERN.split(text)) {
			final String[] kv = ColumnNames.EQUALS_PATTERN.split(line, 2);
			if (kv.length != 2 || kv[0].equals("bass") || kv[0].equals("treble") || kv[0].equals("preamp")) continue;
			final String[] v = kv[1].trim().split(" ");
			try {
				final Band band = new Band(Float.parseFloat(kv[0]), Math.max(-1, Math.min(1, Float.parseFloat(v[0]) / 15)), true);
				if (v.length == 5) {
					band.q = Float.parseFloat(v[1]);
					band.type = Integer.parseInt(v[2]);
					band.channels = Integer.parseInt(v[3]);
					band.color = Integer.parseInt(v[4]);
				}
				res.add(band);
			} catch (NumberFormatException e) {
				Log.w("BandAdapter", line, e);
			}
		}
		return res;
	}

	/** The bands as parseBands reads them: the gains (rounded to 0.1 dB), or all the bands' settings */
	public static String bandsText(List<Band> bands, boolean all) {
		final StringBuilder sb = new StringBuilder();
		for (Band b : bands) {
			if (sb.length() > 0) sb.append(';');
			sb.append(Math.round(b.frequency)).append('=').append(all ? b.gain * 15 : Math.round(b.gain * 150) / 10f);
			if (all) sb.append(' ').append(b.q).append(' ').append(b.type).append(' ').append(b.channels).append(' ').append(b.color);
		}
		return sb.toString();
	}

	/**
	 * Applies an edit, as the band rows send them on msg_bus, to bands: msg_band_*_chgd_bbb(position, value),
	 * delete_band(, position), or msg_bus_eq_preset_changed with a preset's _data. False for other messages.
	 */
	public static boolean applyEdit(ArrayList<Band> bands, int what, int pos, int arg2, Object obj) {
		if (what == R.id.msg_bus_eq_preset_changed && obj instanceof String) {
			bands.clear();
			bands.addAll(parseBands((String)obj));
			return true;
		}
		if (what == R.id.delete_band) {
			if (arg2 < 0 || arg2 >= bands.size()) return false;
			bands.remove(arg2);
			return true;
		}
		if (pos < 0 || pos >= bands.size()) return false;
		final Band band = bands.get(pos);
		if (what == R.id.msg_band_gain_chgd_bbb) {
			band.gain = Math.max(-1, Math.min(1, Float.intBitsToFloat(arg2) / 15));
		} else if (what == R.id.msg_band_q_chgd_bbb) {
			band.q = Float.intBitsToFloat(arg2);
		} else if (what == R.id.msg_band_type_chgd_bbb) {
			band.type = arg2;
		} else if (what == R.id.msg_band_channel_chgd_bbb) {
			band.channels = arg2;
		} else if (what == R.id.msg_band_color_chgd_bbb) {
			band.color = arg2;
		} else {
			return false;
		}
		band.changed();
		return true;
	}

	/** The knob's label view edits the knob's value */
	private static void bindLabel(RoundKnob knob) {
		if (knob.valueView instanceof KnobLabelAndValue) ((KnobLabelAndValue)knob.valueView).setKnob(knob);
	}

	@Override public void onViewDetachedFromWindow(View v) {
		msgBus.unsubscribe(this);
		playerBus.unsubscribe(this);
		msgBus = activityBus = playerBus = MsgBus.NOOP;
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
		if (bus == playerBus) {
			// the first player service of the process published its bands
			if (what == R.id.state_bus_bands) {
				follow(obj);
				bindAll();
			}
			return;
		}
		if (!applyEdit(bands, what, pos, arg2, obj)) return;
		if (what == R.id.delete_band || what == R.id.msg_bus_eq_preset_changed) {
			bindAll();
			return;
		}
		final Band band = bands.get(pos);
		final int graphMsg;
		if (what == R.id.msg_band_gain_chgd_bbb) {
			graphMsg = R.id.msg_bus_im_eq_band_gain;
			arg2 = Float.floatToRawIntBits(band.getNormalizedGain());
		} else if (what == R.id.msg_band_q_chgd_bbb) {
			graphMsg = R.id.msg_bus_im_eq_band_q;
		} else if (what == R.id.msg_band_type_chgd_bbb) {
			graphMsg = R.id.msg_bus_im_eq_band_freq_change;
		} else if (what == R.id.msg_band_color_chgd_bbb) {
			graphMsg = R.id.msg_bus_im_eq_band_color_change;
		} else {
			graphMsg = 0;
		}
		// The row's other controls follow the edit (the slider and the knob both show the gain)
		rows.get(pos).updateBand(band, true);
		if (graphMsg != 0) activityBus.dispatch(this, graphMsg, pos, arg2, null);
	}
}
