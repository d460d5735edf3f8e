/*
 * Builds a styled, partly clickable summary of the audio chain (track, decoder, resampler, player,
 * DSP, volume, fades, buffers, output, stream flags, headset) into one TextView, and draws icon
 * lines behind it on an anchor view. onViewAttached subscribes to the plugin and audio state
 * buses. Their messages feed scheduleUpdate, which posts updateText, which calls buildText and
 * installs the result. While building, addIconLine records each icon with the character offset
 * where its section starts. After layout, refreshBackground and refreshLines map those offsets to
 * line bounds on a LinesBackground. Clicking a span that carries a Bundle sends that Bundle as an
 * open-path message; release ends the subscriptions for good.
 */
package com.lanvobex.audioplayer.widget;

import app.BundleSpan;
import app.ColorAttrs;
import app.activity.GrowableArray;
import app.InfoHost;
import app.LinesBackground;
import app.activity.MediaTypes;
import app.RouteState;
import app.activity.TitleFormatter;
import app.ValueFormatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.resampler3.Resampler3PluginService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;
import com.lanvobex.widget.base.DialogBehavior;

import java.util.Locale;

/**
 * One instance serves one TextView, given in the constructor; the bus callbacks and the InfoHost
 * callbacks all act on that view and on the shared lines list.
 */
public class DSPInfoHelper implements MsgBus.MsgBusSubscriber, InfoHost {
	protected final Resources resources;
	protected TextView textView;
	/**
	 * Makes the payload that onSpanClicked forwards as R.id.widget_msg_open_path, with
	 * "no_backstack" set to true; several sections in buildText build the same two keys by hand.
	 */
	protected static Bundle openPathBundle(String openPath) {
		Bundle b = new Bundle();
		b.putString("open_path", openPath);
		b.putBoolean("no_backstack", true);
		return b;
	}
	/**
	 * Maps each recorded icon offset to its laid-out line and hands it to the background, in
	 * recording order. It returns early without clearing dirty if the view is gone, no background
	 * exists yet, or the text has no layout, so a later refresh can retry. A negative line index
	 * stops the loop, and later icons are then left undrawn.
	 */
	private void updateLineBounds() {
		if( textView.getVisibility() == View.GONE || background == null ) {
			return;
		}
		Layout layout = textView.getLayout();
		if( layout == null ) {
			return;
		}
		background.reset();
		for (int i = 0; i < lines.size; i++) {
			LineDrawable line = lines.items[i];
			int lineIndex = layout.getLineForOffset(line.offset);
			if( lineIndex < 0 ) {
				break;
			}
			// getLineBounds fills the rect with the line's box and returns the line's baseline,
			// which is used here as the starting top.
			int top = layout.getLineBounds(lineIndex, line.bounds);
			int descent = layout.getLineAscent(lineIndex);
			// The value in descent comes from getLineAscent, which is negative, so subtracting its
			// negation adds it: a baseline of 120 and an ascent of -30 give a top of 90, the top
			// of the glyphs.
			line.bounds.top = top - -descent;

			// The LineDrawable's bold flag is passed through; addIconLine fills it from its tinted
			// argument.
			background.drawLine(line, line.bold);
		}
		background.invalidateSelf();
		dirty = false;
	}
	@Override
	public final void refreshLines() {
		if(background != null) {
			updateLineBounds();
		} else {
			dirty = true;
		}
	}
	/**
	 * The buses start as NOOP placeholders and return to them on detach or release, so unsubscribe
	 * calls and state reads never hit null.
	 */
	private MsgBus pluginMsgBus = MsgBus.NOOP;
	private MsgBus audioMsgBus = MsgBus.NOOP;
	protected StateBus pluginStateBus = StateBus.NOOP;
	protected StateBus audioStateBus = StateBus.NOOP;
	protected final static char LF = '\n';
	/**
	 * Appends the label, with null becoming empty text, and spans exactly the appended range with
	 * tag. When data is given, a BundleSpan over the same range carries it to onSpanClicked.
	 * EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the span.
	 */
	protected static void appendSpan(SpannableStringBuilder builder, CharSequence label, Object tag, Bundle data) {
		int start = builder.length();
		builder.append(label != null ? label : "");
		builder.setSpan(tag, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (data != null) {
			builder.setSpan(new BundleSpan(data), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	/**
	 * The append helpers differ only in which text appearance id, read in the constructor, they
	 * apply; appendTitle and appendHeader also end the line with LF.
	 */
	protected final void appendPlain(SpannableStringBuilder builder, CharSequence label) {
		appendSpan(builder, label, Utils.safeNewTextAppearanceSpan(context, bodyTextAppearance), null);
	}
	protected final void appendValue(SpannableStringBuilder builder, CharSequence label, Bundle data) {
		appendSpan(builder, label, Utils.safeNewTextAppearanceSpan(context, valueTextAppearance), data);
	}
	protected final void appendLabel(SpannableStringBuilder builder, String label) {
		appendSpan(builder, label, Utils.safeNewTextAppearanceSpan(context, labelTextAppearance), null);
	}
	/**
	 * The title text comes from a string resource, and a non-null data makes the whole title
	 * clickable.
	 */
	protected final void appendTitle(SpannableStringBuilder builder, int resId, Bundle data) {
		appendSpan(builder, context.getString(resId), Utils.safeNewTextAppearanceSpan(context, titleTextAppearance), data);
		builder.append(LF);
	}
	protected final void appendBody(SpannableStringBuilder builder, CharSequence text, Bundle data) {
		appendSpan(builder, text, Utils.safeNewTextAppearanceSpan(context, bodyTextAppearance), data);
	}
	protected final void appendHeader(SpannableStringBuilder builder, String label) {
		appendSpan(builder, label, Utils.safeNewTextAppearanceSpan(context, sectionTextAppearance), null);
		builder.append(LF);
	}
	/**
	 * Taken from the TextView rather than from the constructor argument; the text appearance spans
	 * and the resource strings use this context.
	 */
	private Context context;
	protected final String getResString(int resId) {
		return resources.getString(resId);
	}
	/**
	 * Id of the view that receives the LinesBackground, searched within the TextView's parent. It
	 * becomes View.NO_ID once a lookup fails.
	 */
	private int anchorViewId;
	private Drawable backgroundDrawable;
	private ColorStateList tintList;
	/**
	 * These dimensions and colors are copied into each LinesBackground that refreshBackground
	 * creates. A color of 0 means that paint is not created.
	 */
	private int cornerRadius;
	private int lineHeight;
	private int topInset;
	private int verticalPadding;
	private int strokeWidth;
	private int fillColor, strokeColor;
	/**
	 * Reads every style attribute with a fallback style or size, then takes the context and
	 * resources from the TextView. With a DialogBehavior present it sets instantShow on it.
	 */
	public DSPInfoHelper(Context context, AttributeSet attrs, TextView textView) {
		this.textView = textView;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DSPInfoHelper);
		valueTextAppearance = a.getResourceId(R.styleable.DSPInfoHelper_valueTextAppearance, R.style.DSPInfo_Value);
		labelTextAppearance = a.getResourceId(R.styleable.DSPInfoHelper_labelTextAppearance, R.style.DSPInfo_Label);
		titleTextAppearance = a.getResourceId(R.styleable.DSPInfoHelper_titleTextAppearance, R.style.DSPInfo_Title);
		sectionTextAppearance = a.getResourceId(R.styleable.DSPInfoHelper_sectionTextAppearance, R.style.DSPInfo_Header);
		bodyTextAppearance = a.getResourceId(R.styleable.DSPInfoHelper_bodyTextAppearance, R.style.DSPInfo_Body);

		anchorViewId = a.getResourceId(R.styleable.DSPInfoHelper_anchorView, -1);
		backgroundDrawable = a.getDrawable(R.styleable.DSPInfoHelper_backgroundDrawable);
		// From API 23 the TypedArray reads the tint list directly; older versions go through
		// ColorAttrs.read.
		tintList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(R.styleable.DSPInfoHelper_tintList) : ColorAttrs.read(context, a, R.styleable.DSPInfoHelper_tintList);
		// These defaults are raw pixel counts, not density-scaled values.
		cornerRadius = a.getDimensionPixelSize(R.styleable.DSPInfoHelper_cornerRadius, 32);
		lineHeight = a.getDimensionPixelSize(R.styleable.DSPInfoHelper_lineHeight, 32);
		topInset = a.getDimensionPixelSize(R.styleable.DSPInfoHelper_topInset, 0);
		verticalPadding = a.getDimensionPixelSize(R.styleable.DSPInfoHelper_verticalPadding, 8);
		strokeWidth = a.getDimensionPixelSize(R.styleable.DSPInfoHelper_strokeWidth, 2);
		fillColor = a.getColor(R.styleable.DSPInfoHelper_fillColor, 0);
		strokeColor = a.getColor(R.styleable.DSPInfoHelper_strokeColor, 0);
		a.recycle();

		this.context = textView.getContext();
		resources = this.context.getResources();

		// Used by scheduleUpdate. The shown code sets it only here, so the 500 ms delay can apply
		// only to updates scheduled within half a second of construction.
		lastUpdateTime = SystemClock.uptimeMillis();
		dialogBehavior = DialogBehavior.fromContext(this.context);
		if( dialogBehavior != null ) {
			dialogBehavior.instantShow = true;
		}
	}
	/**
	 * Removing the pending task first merges a burst of bus messages into one rebuild. The delay
	 * is 500 ms only with a DialogBehavior and under 500 ms since lastUpdateTime; for example,
	 * built at 1000 and scheduled at 1200, the rebuild runs near 1700. Otherwise it is posted with
	 * no delay.
	 */
	public final void scheduleUpdate() {
		textView.removeCallbacks(updateTask);
		textView.postDelayed(updateTask, dialogBehavior == null || SystemClock.uptimeMillis() - lastUpdateTime >= 500 ? 0 : 500);
	}

	/**
	 * Runs through the TextView's handler, so buildText and setText happen on that view's thread.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			updateText();
		}
	};
	/**
	 * Once true, onViewAttached and onViewDetached do nothing, so a later re-attach does not
	 * subscribe again.
	 */
	protected boolean released;
	@Override
	public final void release() {
		released = true;
		pluginMsgBus.unsubscribe(this);
		pluginMsgBus = MsgBus.NOOP;
		audioMsgBus.unsubscribe(this);
		audioMsgBus = MsgBus.NOOP;
	}

	/**
	 * Rebuilds the whole text on each call. The catch logs any failure from buildText or setText
	 * and keeps the previously shown text. It also covers the cast of the parent to ViewGroup.
	 */
	protected final void updateText() {
		try {
			SpannableStringBuilder sb = buildText();
			// LinkMovementMethod is what lets the TextView route touches to clickable spans in the
			// new text.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(sb);
			((ViewGroup)textView.getParent()).requestLayout();

			if( dialogBehavior != null ) {
				dialogBehavior.onContentChanged();
			}
		} catch (Throwable t) {
			Log.e("DSPInfoHelper", "", t);
		}
	}
	private long lastUpdateTime;
	private DialogBehavior dialogBehavior;

	@Override
	public void onViewAttached(View v) {
		if( !released ) {
			Context context = v.getContext();

			pluginStateBus = StateBus.Helper.fromContextMainThOrThrow(context, R.id.state_bus_service_plugin_state);
			pluginMsgBus = pluginStateBus.getStateMsgBus();
			pluginMsgBus.subscribe(this);

			audioStateBus = StateBus.Helper.fromContextMainThOrThrow(context, R.id.state_bus_state);
			audioMsgBus = audioStateBus.getStateMsgBus();
			audioMsgBus.subscribe(this);

			updateText();
		}
	}
	@Override
	public void onViewDetached(View v) {
		if( !released ) {
			pluginMsgBus.unsubscribe(this);
			pluginMsgBus = MsgBus.NOOP;
			audioMsgBus.unsubscribe(this);
			pluginStateBus = StateBus.NOOP;
			audioStateBus = StateBus.NOOP;
			audioMsgBus = MsgBus.NOOP;
			if( background != null ) {
				background = null;
			}
		}
	}
	@Override
	public void onBusMsg(MsgBus messenger, int id, int arg1, int arg2, Object extra) {
		switch (id) {
			case R.id.widget_msg_stream_params_changed:
			case R.id.widget_msg_track_changed:
			case R.id.widget_msg_pre_amp_changed:
			case R.id.widget_msg_params_set_changed:
				scheduleUpdate();
				break;
		}
	}
	@Override
	public final void onSpanClicked(BundleSpan span) {
		if( span != null ) {
			Bundle bundle = span.bundle;
			Context context = textView.getContext();
			MsgBus.Helper.fromContextOrNoop(context, R.id.widget_msg_bus).dispatch(this, R.id.widget_msg_open_path, 0, 0, bundle);
		}
	}
	private LinesBackground background;
	/**
	 * Icons recorded by buildText in the order the sections are written, each holding a character
	 * offset into the built text. The list is cleared at the start of every build, and
	 * updateLineBounds reads it through size and items.
	 */
	private final GrowableArray<LineDrawable> lines = new GrowableArray<LineDrawable>(false, 16, LineDrawable.class);
	/**
	 * Set when refreshLines finds no background; updateLineBounds clears it after drawing.
	 */
	private boolean dirty;
	@Override
	public final void refreshBackground(boolean dialogShown) {
		// The anchor is looked up whenever no background exists: anchorViewId is cleared when the
		// anchor is missing, so a missing anchor is never searched again. The -1 attribute default
		// equals View.NO_ID and skips the lookup.
		if( background == null && anchorViewId != View.NO_ID ) {
			// The anchor is searched among the descendants of the TextView's parent.
			View va = ((ViewGroup)textView.getParent()).findViewById(anchorViewId);
			if( va == null ) {
				anchorViewId = View.NO_ID;
			} else {
				// The background takes its tint and geometry from the attributes read in the
				// constructor.
				background = new LinesBackground();
				background.setTintList(tintList);
				int cornerRadius = this.cornerRadius;
				int lineHeight = this.lineHeight;
				int topInset = this.topInset;
				int verticalPadding = this.verticalPadding;
				int fillColor = this.fillColor;
				int strokeColor = this.strokeColor;
				int strokeWidth = this.strokeWidth;
				background.cornerRadius = cornerRadius;
				background.lineHeight = lineHeight;
				background.topInset = topInset;
				background.verticalPadding = verticalPadding;
				// fillColor defaults to 0, so without a fill attribute no fill paint is set.
				if(fillColor != 0) {
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.FILL);
					paint.setAntiAlias(true);
					paint.setColor(fillColor);
					background.fillPaint = paint;
				} else {
					background.fillPaint = null;
				}
				// A stroke needs both a positive width and a non-zero color. The default width of
				// 2 alone draws nothing, because strokeColor also defaults to 0.
				if(strokeWidth > 0 && strokeColor != 0) {
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(strokeWidth);
					paint.setAntiAlias(true);
					paint.setColor(strokeColor);
					background.strokePaint = paint;
				} else {
					background.strokePaint = null;
				}

				// Replaces whatever background the anchor view had.
				va.setBackground(background);
			}
		}
		// Lines are redrawn only if a refreshLines call found no background, or if a dialog is
		// being shown.
		if( dirty || dialogShown ) {
			updateLineBounds();
		}
	}
	/**
	 * An iconRes of 0 picks the default plugin icon and forces it untinted. If the drawable cannot
	 * be loaded, whether it throws or comes back null, nothing is recorded and null is returned.
	 * The tinted flag is stored as the LineDrawable's bold field.
	 */
	protected final LineDrawable addIconLine(int lineOffset, int iconRes, boolean tinted) {
		if( iconRes == 0 ) {
			iconRes = R.drawable.ic_plugin_default;
			tinted = false;
		}
		Context context = textView.getContext();
		Drawable drawable;
		try {
			drawable = context.getDrawable(iconRes);
			if( drawable == null ) {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
		LineDrawable line = new LineDrawable(drawable, lineOffset, tinted);
		lines.add(line);
		return line;
	}
	/**
	 * Always records the line with bold set to true.
	 */
	protected final LineDrawable addDrawableLine(int lineOffset, Drawable drawable) {
		LineDrawable line = new LineDrawable(drawable, lineOffset, true);
		lines.add(line);
		return line;
	}
	protected final void clearLines() {
		lines.clear();
	}
	/**
	 * Binds an icon to a character offset in the built text. The Rect passed to the base class is
	 * the one updateLineBounds fills with line bounds.
	 */
	public static class LineDrawable extends LinesBackground.LineBase {
		final int offset;
		final boolean bold;

		public LineDrawable(Drawable drawable, int lineOffset, boolean bold) {
			super(drawable, new Rect());
			this.offset = lineOffset;
			this.bold = bold;
		}
	}
	private int titleTextAppearance;
	private int sectionTextAppearance;
	private int bodyTextAppearance;
	private int valueTextAppearance;
	private int labelTextAppearance;
	/**
	 * Each section records index = s.length() before writing its title, so the icon added for that
	 * section, even one added after its text, points at the title line.
	 */
	protected SpannableStringBuilder buildText() {
		// The plugin manager is fetched by a custom service name on the application context and
		// passed through Utils.requireService.
		NativePluginManager pm = (NativePluginManager)Utils.requireService(textView.getContext().getApplicationContext().getSystemService("__NativePluginManager"));
		lines.clear();
		final Context context = textView.getContext();
		final StringBuilder sb = new StringBuilder();
		SpannableStringBuilder s = new SpannableStringBuilder();
		// If this audio state is false, the whole text is this one message and no icons are
		// recorded.
		if( !audioStateBus.getBooleanState(R.id.state_audio_files) ) {
			s.append(context.getString(R.string.audio_service_stop_dsp_on)).append(LF);
		} else {
			int index;

			index = s.length();

			InternalPluginService srcPlugin = null;
			TitleFormatter track = (TitleFormatter)audioStateBus.getObjectState(R.id.state_current_track);
			if( track != null ) {
				int codec = track.getFormat();
				// A format of -1 falls back to the track's formatFallback before the icon and tint
				// are chosen.
				if( codec == -1 ) {
					codec = track.formatFallback;
				}
				addIconLine(index, MediaTypes.iconFor(codec), MediaTypes.isTinted(codec));
				appendTitle(s, R.string.audio_service_audio_track, null);
				String title = track.getTitle();
				if( title != null ) {
					appendValue(s, Utils.formatLabel(title), null);
					s.append(" ");
				}
				appendValue(s, track.getSampleRate() + " " + context.getString(R.string.sample_rate), null);
				s.append(" ");
				int bps = track.getBitDepth();
				appendValue(s, Utils.valueOrDash(bps, "-") + " " + context.getString(R.string.bits_per_sample), null);
				s.append(" ");
				int duration = track.getDurationMs();
				if( duration >= 0 ) {
					// Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. A
					// negative duration shows the unknown-duration string.
					appendValue(s, (duration + 500) / 1000 + " " + context.getString(R.string.seconds_short), null);
				} else {
					appendValue(s, context.getString(R.string.duration_unknown), null);
				}
				s.append(LF);
				appendValue(s, Utils.format(context.getString(R.string.audio_details), track.getDetails()), null);

				if (track.hasFade()) {
					s.append(LF);
					Bundle b = openPathBundle("fade");
					appendValue(s, context.getString(R.string.fade_dialog), b);
				}
				s.append(LF);
				s.append(LF);
			}
			index = s.length();

			int playerFreq = audioStateBus.getIntState(R.id.state_player_freq);
			int streamType = audioStateBus.getIntState(R.id.state_stream_type);
			RouteState r = (RouteState)audioStateBus.getObjectState(R.id.state_route);
			if( r == null ) {
				r = RouteState.EMPTY;
			}

			appendTitle(s, R.string.audio_service_decoder, null);
			if( track != null ) {
				String codecType = track.getCodec();
				if( codecType != null ) {
					appendLabel(s, Utils.formatCodec(codecType));
					// The decoder plugin is looked up only when a codec string exists; otherwise
					// srcPlugin stays null and the decoder icon below uses the default.
					srcPlugin = pm.findService(track.getPluginId());
				} else {
					s.append("?");
				}
			} else {
				s.append("?");
			}
			addIconLine(index, srcPlugin != null ? srcPlugin.getIconRes() : 0, srcPlugin != null ? srcPlugin.isIconTinted() : false);
			s.append(LF);
			s.append(LF);

			if( track != null ) {
				index = s.length();

				Bundle b = openPathBundle("audio_resampler");
				appendTitle(s, R.string.audio_service_resampler, b);
				// The resampler counts as on whenever the track rate differs from the player rate,
				// for example 44100 against 48000.
				boolean resamplerOn = track.getSampleRate() != playerFreq;
				if( resamplerOn ) {
					Resampler3PluginService res3 = Utils.requireService((Resampler3PluginService)pm.findService("com.lanvobex.audioplayer/plugin.resampler3"));
					int modeIndex = res3.modeIndex;
					String modeName = null;
					String[] resModes = context.getResources().getStringArray(R.array.audio_resampler);
					// An out-of-range mode index skips the mode and rate lines and uses the
					// default icon, but the rate arrow line is still written.
					if( modeIndex >= 0 && modeIndex < resModes.length ) {
						modeName = resModes[modeIndex];
						appendLabel(s, Utils.formatCodec(modeName));
						s.append(LF);
						int rate = res3.rate;
						// The integer division truncates: a rate of 35 passes 3 to the format
						// string.
						appendValue(s, Utils.format(context.getString(R.string.play_pause_resample), rate / 10), null);
						s.append(LF);
						addIconLine(index, res3.getIconRes(), res3.isIconTinted());
					} else {
						addIconLine(index, 0, false);
					}
					appendValue(s, Utils.valueOrDash(track.getSampleRate(), "-") + " " + context.getString(R.string.sample_rate), null);
					s.append(" \u2794 ");
					appendValue(s, Utils.valueOrDash(playerFreq, "-") + " " + context.getString(R.string.sample_rate), null);
					s.append(LF);
				} else {
					s.append(context.getString(R.string.resampling_is_off));
					s.append(LF);
				}
				s.append(LF);
			}

			index = s.length();
			addIconLine(index, R.drawable.ic_player, false);
			appendTitle(s, R.string.audio_service_player, null);
			appendLabel(s, "Float64/32 " + context.getString(R.string.bits_per_sample));
			s.append(LF);
			appendValue(s, Utils.valueOrDash(playerFreq, "-") + " " + context.getString(R.string.sample_rate), null);
			s.append(LF);

			appendHeader(s, context.getString(R.string.audio_service_dsp));
			// The DSP details need the plugin bus, which is NOOP until onViewAttached runs, so
			// before attach only the DSP header appears.
			if( pluginStateBus != StateBus.NOOP ) {
				boolean peq = pluginStateBus.getBooleanState(R.id.state_plugin_11band_equalizer);
				String equName = getResString(peq ? R.string.audio_equ_peq : R.string.audio_equ_10band);
				s.append(getResString(R.string.audio_equ_type)).append(": ");
				appendValue(s, equName.toLowerCase(Locale.getDefault()), openPathBundle("audio_equ#equ_type"));
				s.append(" ");
				String eq = pluginStateBus.getStringState(R.id.state_eq_string);
				if( eq != null ) {
					// The equalizer string is split at its first LF. The part before the LF links
					// to the band editor unless PEQ is active, and the rest keeps the LF. For
					// example, "a\nb" gives "a" and "\nb". A string that starts with LF, or has
					// none, is shown whole without a link.
					int pos = eq.indexOf(LF);
					if( pos > 0 ) {
						String a = eq.substring(0, pos);
						String b = eq.substring(pos);
						appendValue(s, a, peq ? null : openPathBundle("peq_equ_bands"));
						appendValue(s, b, null);
					} else {
						appendValue(s, eq, null);
					}
					s.append(LF);
				}
				appendHeader(s, context.getString(R.string.tape_stop));
				appendValue(s, Utils.format(getResString(R.string.audio_tape_speed), pluginStateBus.getFloatState(R.id.state_tape_speed)), null);
				s.append(LF);

				String limiterDesc = pluginStateBus.getStringState(R.id.state_limiter_desc);
				if( !Utils.isEmpty(limiterDesc) ) {
					appendHeader(s, context.getString(R.string.audio_gain));
					appendValue(s, limiterDesc, null);
					int gain = pluginStateBus.getIntState(R.id.state_limiter_gain);
					// Any gain value other than 255 appends the formatted gain, plus the limiter
					// version when one is set.
					if( gain != 255 ) {
						s.append(" ");
						appendPlain(s, ValueFormatter.format(context, gain));
						String ver = pluginStateBus.getStringState(R.id.state_limiter_version);
						if( !Utils.isEmpty(ver) ) {
							appendPlain(s, " ");
							appendPlain(s, ver);
						}
					}
					s.append(LF);

				}

			}
			String volDeviceState = audioStateBus.getStringState(R.id.state_volume_device);
			String curUniqNameState = audioStateBus.getStringState(R.id.state_current_unique_name);
			appendHeader(s, context.getString(R.string.audio_volume_dialog));
			sb.setLength(0);

			String text;
			// One Bundle is reused across the branches below, and some branches overwrite its
			// open_path, so each clickable value gets the target of the branch taken.
			Bundle offBundle = new Bundle();
			offBundle.putString("open_path", "audio_dvc#dvc_enabled");
			offBundle.putBoolean("no_backstack", true);
			// The branches are tried in order and only the first match is shown: stream bit 0x80,
			// then 0x10, then bit 1 of the route flags, else the fallback.
			if( (streamType & 0x80) != 0 ) {
				appendValue(s, "Float32 DVC", offBundle);
			} else if ((streamType & 0x10) != 0) {
				appendValue(s, "DVC", offBundle);
			} else if (( r.info.flags & 1) != 0) {
				offBundle.putString("open_path", "audio_dvc#no_dvc_bt_absvol");
				appendValue(s, context.getString(R.string.audio_dvc_dialog_bt_abs_vol), offBundle);
			} else {
				// When the DVC preference is on but no branch above applied, a struck-through
				// "DVC" is shown. The link then leads to the device options, with the device's
				// unique name and device attached.
				if (TypedPrefs.dvc_enabled) {
					appendSpan(s, "DVC", new StrikethroughSpan(), null);
					s.append(" ");
				}
				if( TypedPrefs.dvc_enabled ) {
					offBundle.putString("open_path", "audio_output_device_opts#no_dvc");
					offBundle.putString("uniqName", curUniqNameState);
					offBundle.putString("device", volDeviceState);
				}
				appendValue(s, context.getString(R.string.audio_dvc_dialog2), offBundle);
			}
			if ((streamType & 0x800) != 0) {
				sb.setLength(0);
				sb.append(", ").append("Volume Provider");
				appendValue(s, sb.toString(), null);
			}
			// Read from the plugin bus even when it is still NOOP.
			int volumeCurves = pluginStateBus.getIntState(R.id.state_volume_curves);
			if( volumeCurves > 0 ) {
				text = ", ";
				appendValue(s, text, null);

				sb.setLength(0);
				sb.append("Custom Levels").append(" (").append(volumeCurves).append(")");
				Bundle volTunesBundle = new Bundle();
				volTunesBundle.putString("open_path", "audio_tweaks");
				volTunesBundle.putBoolean("no_backstack", true);
				appendValue(s, sb.toString(), volTunesBundle);
			}

			s.append(LF);

			appendHeader(s, context.getString(R.string.audio_crossfade));
			sb.setLength(0);

			SharedPreferences prefs = (SharedPreferences)Utils.requireService(context.getApplicationContext().getSystemService("__SharedPrefs"));
			String[] crossfadeAuto = context.getResources().getStringArray(R.array.audio_crossfade_auto);
			int crossfadeAutoInt = prefs.getInt("crossfade_auto_advance", 0);
			// An index outside the string array skips the value, but the " / " separator is still
			// written.
			if (crossfadeAutoInt >= 0 && crossfadeAutoInt < crossfadeAuto.length) {
				Bundle uiFadeBundle = new Bundle();
				uiFadeBundle.putString("open_path", "fade#crossfade_auto_advance");
				uiFadeBundle.putBoolean("no_backstack", true);
				appendValue(s, crossfadeAuto[crossfadeAutoInt], uiFadeBundle);
			}
			s.append(" / ");
			sb.setLength(0);
			String[] fadeManual = context.getResources().getStringArray(R.array.audio_crossfade_manual);
			int fadeManualInt = prefs.getInt("fade_manual_advance", 0);
			if (fadeManualInt >= 0 && fadeManualInt < fadeManual.length) {
				Bundle uiFadeBundle = new Bundle();
				uiFadeBundle.putString("open_path", "fade#fade_manual_advance");
				uiFadeBundle.putBoolean("no_backstack", true);
				appendValue(s, fadeManual[fadeManualInt], uiFadeBundle);
			}
			s.append(LF);


			int preloadMs = audioStateBus.getIntState(R.id.state_preload);
			appendHeader(s, context.getString(R.string.audio_preload));
			int bufferDurationMs = audioStateBus.getIntState(R.id.state_buffer_duration);
			int bufferSize = audioStateBus.getIntState(R.id.state_buffer_size);
			// Converts the buffer duration to a rounded count per thousand samples of playerFreq:
			// 4096 and 48000 give 85.33 + 0.5, which truncates to 85. With playerFreq 0 the float
			// division gives infinity, which the int cast turns into Integer.MAX_VALUE, or gives
			// NaN, which becomes 0, when the duration is also 0.
			int mult = (int) ((float)bufferDurationMs / playerFreq * 1000.0f + 0.5f);
			sb.setLength(0);
			sb	.append(Integer.toString(bufferSize)).append("x")
				   .append(" (").append(Utils.format(context.getString(R.string.input_buffer_size_samples), mult))
				   .append(", ").append(Utils.format(context.getString(R.string.bufferdurationms), bufferDurationMs))
				   .append(")");

			Bundle inputBufferBundle = null;
			// The buffer, outputs and headset links are offered only when both the unique device
			// name and the volume device are non-empty.
			if( Utils.isNotEmpty(curUniqNameState) && Utils.isNotEmpty(volDeviceState) ) {
				inputBufferBundle = new Bundle();
				inputBufferBundle.putString("open_path", "audio_output_device_opts/buffer_size");
				inputBufferBundle.putBoolean("no_backstack", true);
				inputBufferBundle.putString("uniqName", curUniqNameState);
				inputBufferBundle.putString("device", volDeviceState);
			}
			appendValue(s, sb.toString(), inputBufferBundle);
			s.append(LF);

			appendHeader(s, context.getString(R.string.audio_buffer_dialog_title));
			if( preloadMs > 0 ) {
				appendValue(s, Utils.format(context.getString(R.string.input_buffer_size_samples), preloadMs), null);
			} else {
				s.append("~");
			}
			s.append(LF);
			s.append(LF);

			int reverb = audioStateBus.getIntState(R.id.state_spdif_mode);
			int reverb_mode = pluginStateBus.getIntState(R.id.state_reverb_mode);
			// The value read from state_spdif_mode is named reverb here. The reverb title appears
			// only when reverb_mode is positive and inside the mode array, and that value is 1 or
			// 6.
			if( reverb_mode > 0 && (reverb == 1 || reverb == 6) ) {
				String[] reverbModes = context.getResources().getStringArray(R.array.audio_reverb_mode);
				if( reverb_mode < reverbModes.length ) {
					appendTitle(s, R.string.audio_reverb, null);
					s.append(reverbModes[reverb_mode]);
					s.append(LF);
					s.append(LF);
				}
			}
			index = s.length();
			Bundle spaBundle = null;
			if( Utils.isNotEmpty(curUniqNameState) && Utils.isNotEmpty(volDeviceState) ) {
				spaBundle = new Bundle();
				spaBundle.putString("open_path", "audio_outputs");
				spaBundle.putBoolean("no_backstack", true);
			}
			appendTitle(s, R.string.spdif, spaBundle);
			String spdifState = audioStateBus.getStringState(R.id.state_spdif);
			String spdifDev = audioStateBus.getStringState(R.id.state_current_unique_name);
			// The output plugin is looked up by the current unique name only when an output state
			// string exists. Without both, the section shows "?" with the default icon.
			InternalPluginService spdifOut = spdifState != null ? pm.findService(spdifDev) : null;
			if( spdifState != null && spdifOut != null ) {
				appendLabel(s, spdifState);
				if( spdifOut instanceof InternalPluginService.DetailedService ) {
					CharSequence summary = ((InternalPluginService.DetailedService)spdifOut).getSummary();
					if( Utils.isNotEmpty(summary) ) {
						s.append(LF);
						s.append(summary);
					}
				}
				addIconLine(index, spdifOut.getIconRes(), spdifOut.isIconTinted());
			} else {
				addIconLine(index, 0, false);
				s.append("?");
			}
			s.append(LF);

			String spdifMode = audioStateBus.getStringState(R.id.state_spdif_conf_desc);
			if( spdifMode != null ) {
				appendValue(s, spdifMode, null);
				s.append(LF);
			}

			int spdifModeInt = audioStateBus.getIntState(R.id.state_spdif_mode);

			int rateMult = audioStateBus.getIntState(R.id.state_spdif_rate_mult);
			int rateInt = audioStateBus.getIntState(R.id.state_sample_rate);
			boolean spdifOk = true;
			// When the output plugin supplies a detail for this mode, it replaces the default rate
			// line, and spdifOk turns false to skip that line.
			if( spdifOut instanceof InternalPluginService.DetailedService ) {
				CharSequence desc = ((InternalPluginService.DetailedService)spdifOut).getDetail(spdifModeInt);
				if( desc != null ) {
					spdifOk = false;
					appendValue(s, desc, null);
					s.append(" ");
					appendValue(s, Utils.valueOrDash(rateMult, "-") + " " + context.getString(R.string.bits_per_sample), null);
				}
			}
			if( spdifOk ) {
				appendValue(s, rateInt + " " + context.getString(R.string.sample_rate) + " " + Utils.valueOrDash(rateMult, "-") + " " + context.getString(R.string.bits_per_sample), null);
			}
			s.append(LF);

			appendHeader(s, context.getString(R.string.audio_flags));
			// Prints the flags in uppercase hex, then a name for each known bit set, separated by
			// single spaces through the added flag. For example, 0x90 gives "0x90
			// ALWAYS_UNITY_GAIN FLT_EXTENDED_DYN_RANGE". Names follow the order of these checks,
			// not bit order, and bits without a name appear only in the hex.
			appendPlain(s, "0x" + Integer.toHexString(streamType).toUpperCase(Locale.ROOT) + " ");
			boolean added = false;

			sb.setLength(0);

			if ((streamType & 0x10) != 0) {
				sb.append("ALWAYS_UNITY_GAIN");
				added = true;
			}
			if ((streamType & 0x20) != 0) {
				if( added ) sb.append(" ");
				sb.append("NO_HEADROOM_GAIN");
				added = true;
			}
			if ((streamType & 0x40) != 0) {
				if( added ) sb.append(" ");
				sb.append("NO_EQU");
				added = true;
			}
			if ((streamType & 0x80) != 0) {
				if( added ) sb.append(" ");
				sb.append("FLT_EXTENDED_DYN_RANGE");
				added = true;
			}
			if ((streamType & 0x100) != 0) {
				if( added ) sb.append(" ");
				sb.append("PAUSE_FAST_VOLUME");
				added = true;
			}
			if ((streamType & 0x200) != 0) {
				if( added ) sb.append(" ");
				sb.append("SEEK_FAST_VOLUME");
				added = true;
			}
			if ((streamType & 0x400) != 0) {
				if( added ) sb.append(" ");
				sb.append("TRACK_CHANGE_FAST_VOLUME");
				added = true;
			}
			if ((streamType & 8) != 0) {
				if( added ) sb.append(" ");
				sb.append("RAW");
				added = true;
			}
			if ((streamType & 0x800) != 0) {
				if( added ) sb.append(" ");
				sb.append("NEEDS_VOLUME_PROVIDER");
				added = true;
			}
			if ((streamType & 0x1000) != 0) {
				if( added ) sb.append(" ");
				sb.append("CUSTOM_MASTER_VOLUME");
				added = true;
			}
			if ((streamType & 4) != 0) {
				if( added ) sb.append(" ");
				sb.append("NO_MUSIC_STREAM_VOL");
				added = true;
			}
			if ((streamType & 0x4000) != 0) {
				if( added ) sb.append(" ");
				sb.append("TRACK_PLAYBACK");
				added = true;
			}
			if ((streamType & 0x200000) != 0) {
				if( added ) sb.append(" ");
				sb.append("USE_STREAM3");
				added = true;
			}
			if ((streamType & 0x100000) != 0) {
				if( added ) sb.append(" ");
				sb.append("NO_AUDIO_FOCUS");
				added = true;
			}
			if ((streamType & 0x8000) != 0) {
				if( added ) sb.append(" ");
				sb.append("NEEDS_VOL_UI");
				added = true;
			}
			// The last check does not set added, since nothing is appended after it.
			if ((streamType & 0x40000) != 0) {
				if( added ) sb.append(" ");
				sb.append("OEM_HIRES_VARIANT");
			}
			appendPlain(s, sb);
			s.append(LF);

			appendHeader(s, context.getString(R.string.audio_buffer_dialog_title));
			int bufferDurationMs2 = audioStateBus.getIntState(R.id.state_buffer_duration_ms);
			if( bufferDurationMs2 > 0 ) {
				appendValue(s, Utils.format(context.getString(R.string.input_buffer_size_samples), bufferDurationMs2), null);
			} else {
				s.append("~");
			}
			s.append(LF);
			s.append(LF);

			index = s.length();
			Bundle headsetBundle = null;
			if( Utils.isNotEmpty(curUniqNameState) && Utils.isNotEmpty(volDeviceState) ) {
				headsetBundle = new Bundle();
				headsetBundle.putString("open_path", "audio_output_device_opts");
				headsetBundle.putBoolean("no_backstack", true);
				headsetBundle.putString("uniqName", curUniqNameState);
				headsetBundle.putString("device", volDeviceState);
			}
			appendTitle(s, R.string.audio_headset, headsetBundle);
			// Localized device name, if the app has a string for it
			String deviceName = volDeviceState;
			if( volDeviceState != null ) {
				// Looks for a string named "device_" plus the device value in the application's
				// resource package. getIdentifier returns 0 when there is none, and the raw value
				// is then kept.
				int devId = context.getResources().getIdentifier("device_" + volDeviceState, "string", ((BasePowerWidgetApplication)context.getApplicationContext()).getResourcePackageName());
				if( devId != 0 ) {
					deviceName = context.getString(devId);
				}
			}
			String summary = audioStateBus.getStringState(R.id.state_volume_route);
			// The same state id is read earlier as a string; here its int form picks the link and
			// the icon. Only values 0 and 2 give the summary a headset link, and only when both
			// device names are known.
			int headset = audioStateBus.getIntState(R.id.state_volume_device);
			if( Utils.isNotEmpty(summary) ) {
				Bundle deviceBundle = null;
				switch(headset) {
					case 2:
					case 0:
						if( Utils.isNotEmpty(curUniqNameState) && Utils.isNotEmpty(volDeviceState) ) {
							deviceBundle = new Bundle();
							deviceBundle.putBoolean("no_backstack", true);
							deviceBundle.putString("open_path", "headset");
						}
				}
				appendValue(s, summary, deviceBundle);
			} else {
				if( deviceName != null ) {
					appendLabel(s, deviceName);
				}
			}
			// A non-empty route summary is written on a new line in header style, so it ends with
			// LF.
			String routeSummary = audioStateBus.getStringState(R.id.state_route_summary);
			if( Utils.isNotEmpty(routeSummary) ) {
				s.append(LF);
				appendHeader(s, routeSummary);
			}
			// Added after the headset text, but index was taken before the title, so the icon
			// still aligns with the headset title line.
			addIconLine(index, ValueFormatter.iconFor(headset), false);
		}
		return s;
	}
}
