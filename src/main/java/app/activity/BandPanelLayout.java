/*
 * Builds one equalizer band's editing panel and relays the user's edits as message-bus dispatches
 * keyed by the band's list position. The constructor adds the child controls, registers disabled
 * and enabled scene variants, and reads the panel styling into a custom background drawable.
 * bindBand fills every control from a Band, while updateBand only refreshes the values. Knob,
 * button-group and color callbacks each dispatch an id plus the position that bindBand stored in
 * gainSlider.position, so bindBand must run before any edit is reported. setExpanded and
 * applyChecked drive the checkbox and drag handle used in an editable list mode.
 */
package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BusActionButton;
import com.lanvobex.widget.base.DragHandler;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastCheckBoxOnly;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.NonOverlappingView;
import com.lanvobex.widget.base.SceneFastLayout;
import com.lanvobex.widget.base.SceneParams;
import com.lanvobex.widget.player.ColorCircleSelector;
import com.lanvobex.widget.player.KnobLabelAndValue;
import com.lanvobex.widget.player.RoundKnob;

public final class BandPanelLayout extends SceneFastLayout
		implements ColorCircleSelector.ColorSelectListener, RoundKnob.OnValueChangeListener, ClickTarget, KnobHost.Listener, ButtonGroup.ButtonGroupListener, BandHost {
	/**
	 * Stays EMPTY until the first dispatch, when ensureBus resolves the real bus from the context.
	 */
	private MsgBus msgBus = MsgBus.EMPTY; // Init lazily

	private final BandBackground background;
	private int bandIndex;

	private boolean expanded;

	private BandGainSlider gainSlider;
	private RoundKnob qKnob;
	private RoundKnob gainKnob;
	private ButtonGroup channelGroup;
	private ButtonGroup typeGroup;
	private BusActionButton actionButton;

	private FastCheckBoxOnly checkBox;
	private boolean checked;
	private DragHandler dragHandle;
	private boolean dragHandleEnabled = true;

	public BandPanelLayout(Context context) {
		super(context, null, R.attr.bandPanelStyle, 0);
		setClickable(true);
		setFocusable(true);
		setLongClickable(true);
		setFocusableInTouchMode(false);

		background = new BandBackground();
		setBackground(background);

		TypedArray a = context.obtainStyledAttributes(null, R.styleable.attrIds28, R.attr.bandPanelStyle, 0);
		background.padLeft = a.getDimensionPixelSize(1, 0);
		background.padRight = a.getDimensionPixelSize(2, 0);
		background.padTop = a.getDimensionPixelSize(3, 0);
		background.padBottom = a.getDimensionPixelSize(4, 0);
		background.radius = a.getDimensionPixelSize(5, 0);

		int lineColor = a.getColor(6, 0xFFFF0000);
		background.strokePaint.setColor(lineColor);
		int lineWidth = a.getDimensionPixelSize(7, 1);
		background.strokePaint.setStrokeWidth(lineWidth);
		// A zero-length dash with the round cap set in BandBackground draws dots, so a 2 px line
		// gives intervals {0, 6} and a dot every 6 px.
		background.strokePaint.setPathEffect(new DashPathEffect(new float[] {0, lineWidth * 3}, 0.5f));
		background.lineRightInset = a.getDimensionPixelSize(8, 0);
		background.lineTopInset = a.getDimensionPixelSize(9, 0);
		background.lineBottomInset = a.getDimensionPixelSize(10, 0);

		a.recycle();

		SceneParams.SceneViewParams svp;
		SceneBuilder sb = getSceneBuilder();

		gainSlider = new BandGainSlider(context, R.attr.gainSliderStyle);
		gainSlider.setLabelFromResId(R.string.gain);
		gainSlider.setLabelResId(R.string.gain);
		addViewInLayout(gainSlider, -1, new FastLayout.FastLayoutParams(context, null, R.attr.gainSliderStyle, 0), true);

		NonOverlappingView barLeft = new NonOverlappingView(context, null, R.attr.barLeftStyle, 0);
		addViewInLayout(barLeft, -1, new FastLayout.FastLayoutParams(context, null, R.attr.barLeftStyle, 0), true);
		NonOverlappingView barRight = new NonOverlappingView(context, null, R.attr.barRightStyle, 0);
		addViewInLayout(barRight, -1, new FastLayout.FastLayoutParams(context, null, R.attr.barRightStyle, 0), true);

		actionButton = new BusActionButton(context, null, R.attr.actionButtonStyle, 0);
		addViewInLayout(actionButton, -1, new FastLayout.FastLayoutParams(context, null, R.attr.actionButtonStyle, 0), true);
		actionButton.setTextRes(R.string.delete);
		actionButton.setBusId(R.id.delete_band);
		actionButton.refresh();

		// Control bar, shown or hidden per scene state
		BandControlBar bcb = new BandControlBar(context);
		addViewInLayout(bcb, -1, new FastLayout.FastLayoutParams(context, null, R.attr.bandControlBarStyle, 0), true);

		// The panel itself gets a disabled-state style through the scene builder, alongside its
		// normal style.
		svp = new SceneParams.SceneViewParams(this, -1, null, R.attr.bandPanelDisabledStyle, 0, false);
		FastLayout.FastLayoutParams lp = new FastLayout.FastLayoutParams(context, null, R.attr.bandPanelDisabledStyle, 0);
		sb.addScene(svp, R.id.v_state_disabled, 0, lp, null, R.attr.bandPanelDisabledStyle, 0);

		FastTextView enabledLbl = new FastTextView(context, null, R.attr.leftItemLabelStyle, 0);
		bcb.addView(enabledLbl, -1, new FastLayout.FastLayoutParams(context, null, R.attr.leftItemLabelStyle, 0));

		// Stateful enabled label
		svp = new SceneParams.SceneViewParams(bcb, -1, null, 0, 0, false);
		svp.setToVis(View.GONE);
		sb.addScene(svp, R.id.v_state_disabled, 0, null, null, 0, 0);

		svp = new SceneParams.SceneViewParams(bcb, -1, null, 0, 0, false);
		svp.setToVis(View.VISIBLE);
		sb.addScene(svp, R.id.v_state_enabled, 0, null, null, 0, 0);

		channelGroup = new ButtonGroup(context, null, R.attr.buttonGroupStyle, 0);
		channelGroup.listener = this;
		addViewInLayout(channelGroup, -1, new FastLayout.FastLayoutParams(context, null, R.attr.buttonGroupStyle, 0), true);
		svp = new SceneParams.SceneViewParams(this, -1, null, R.attr.leftItemStyle, 0, false);
		lp = new FastLayout.FastLayoutParams(context, null, R.attr.leftItemStyle, 0);
		sb.addScene(svp, R.id.v_state_disabled, 0, lp, null, R.attr.leftItemStyle, 0);

		typeGroup = new ButtonGroup(context, null, R.attr.buttonGroupStyle2, 0);
		typeGroup.listener = this;
		addViewInLayout(typeGroup, -1, new FastLayout.FastLayoutParams(context, null, R.attr.buttonGroupStyle2, 0), true);
		svp = new SceneParams.SceneViewParams(this, -1, null, R.attr.leftItemStyle, 0, false);
		lp = new FastLayout.FastLayoutParams(context, null, R.attr.leftItemStyle, 0);
		sb.addScene(svp, R.id.v_state_disabled, 0, lp, null, R.attr.leftItemStyle, 0);

		qKnob = new RoundKnob(context, null, R.attr.knobStyle2, 0);
		qKnob.listener = this;
		addViewInLayout(qKnob, -1, new FastLayout.FastLayoutParams(context, null, R.attr.knobStyle2, 0), true);
		KnobLabelAndValue valueView = new KnobLabelAndValue(context, null, R.attr.centerItemStyle, 0);
		valueView.setLabelFromResId(R.string.q_short);
		valueView.setLabelFor(R.id.q_label);
		valueView.setLabelResId(R.string.q_short);
		valueView.setKnob(qKnob);
		addViewInLayout(valueView, -1, new FastLayout.FastLayoutParams(context, null, R.attr.centerItemStyle, 0), true);
		// The knob keeps a reference to its label view, and the label keeps the knob through
		// setKnob, so they stay linked both ways.
		qKnob.valueView = valueView;

		gainKnob = new RoundKnob(context, null, R.attr.knobStyle, 0);
		gainKnob.listener = this;
		addViewInLayout(gainKnob, -1, new FastLayout.FastLayoutParams(context, null, R.attr.knobStyle, 0), true);
		KnobLabelAndValue valueView2 = new KnobLabelAndValue(context, null, R.attr.leftItemStyle2, 0);
		valueView2.setLabelFromResId(R.string.gain_knob);
		valueView2.setLabelFor(R.id.gain_label);
		valueView2.setLabelResId(R.string.gain_label);
		valueView2.setKnob(gainKnob);
		addViewInLayout(valueView2, -1, new FastLayout.FastLayoutParams(context, null, R.attr.leftItemStyle2, 0), true);
		gainKnob.valueView = valueView2;

		// The checkbox and drag handle start hidden; only setExpanded makes them visible.
		checkBox = new FastCheckBoxOnly(context, null, R.attr.checkboxStyle, 0);
		checkBox.setVisibility(View.GONE);
		addViewInLayout(checkBox, -1, new FastLayout.FastLayoutParams(context, null, R.attr.checkboxStyle, 0), true);

		dragHandle = new DragHandler(context, null, R.attr.dragHandandleStyle, 0);
		dragHandle.setVisibility(View.GONE);
		addViewInLayout(dragHandle, -1, new FastLayout.FastLayoutParams(context, null, R.attr.dragHandandleStyle, 0), true);
	}

	/**
	 * Looks the bus up once and caches it; after that msgBus no longer equals EMPTY, so later
	 * calls return at once.
	 */
	private void ensureBus() {
		if(msgBus == MsgBus.EMPTY) {
			msgBus = MsgBus.Helper.fromContextOrThrow(getContext(), R.id.msg_bus);
		}
	}

	@Override
	public int getColor() {
		return background.getColor();
	}

	@Override
	public boolean isViewDraggable(View view) {
		return false;
	}

	@Override
	public int getBandIndex() {
		return bandIndex;
	}

	@Override
	public void setBandIndex(int i) {
		this.bandIndex = i;
	}

	@Override
	public void bindBand(int bandIndex, Band band, int pos, int total, boolean jump, int selectedBandId) {
		this.bandIndex = bandIndex;
		// Only the last band has no separator: with total 5, pos 4 gives false and pos 0 to 3 give
		// true.
		background.showLine = pos != total - 1;
		background.setColor(band.color);

		typeGroup.setValue(band.type);
		channelGroup.setValue(band.channels);
		gainSlider.position = pos;
		gainSlider.setGain(band.getGain(), jump ? 2 : 0, false, false);
		gainKnob.setBandValue(band.gainBandValue);
		gainKnob.setValue(band.getGainKnobValue(), jump ? 2 : 0, false);
		qKnob.setBandValue(band.qBandValue);
		qKnob.setValue(band.q, jump ? 2 : 0, false);

		// The delete button carries the selected band id as its value and this band's index as its
		// index for the bus action.
		actionButton.setActionValue(selectedBandId);
		actionButton.setActionIndex(bandIndex);
	}

	@Override
	public void updateBand(Band band, boolean animate) {
		typeGroup.setValue(band.type);
		channelGroup.setValue(band.channels);
		gainSlider.setGainQuick(band.getGain(), animate ? 2 : 0);
		gainKnob.setValue(band.getGainKnobValue(), animate ? 2 : 0, false);
		qKnob.setValue(band.q, animate ? 2 : 0, false);
	}

	@Override
	public void onColorSelected(ColorCircleSelector v, int color) {
		background.animateColor(color);
		background.invalidateSelf();

		final int pos = gainSlider.position;
		ensureBus();
		msgBus.dispatch(this, R.id.msg_band_color_chgd_bbb, pos, color, null);
	}

	@Override
	public void onValueChanged(RoundKnob v, double val, boolean fromUser) {
		final int pos = gainSlider.position;
		// The value sent is the knob's progress, not the val argument.
		val = v.getProgress();

		final int id;
		if(v == gainKnob) id = R.id.msg_band_gain_chgd_bbb;
		else if(v == qKnob) id = R.id.msg_band_q_chgd_bbb;
		else return;

		ensureBus();
		// The float is packed into an int argument as its raw bits, so the receiver must unpack it
		// with Float.intBitsToFloat.
		msgBus.dispatch(this, id, pos, Float.floatToRawIntBits((float)val), null);
	}

	@Override
	public void onChangesEnded(RoundKnob knob) {
	}

	@Override
	public boolean performClick() {
		boolean res = super.performClick();
		// Reports handled if either the normal click handling or the ClickTarget helper acts on
		// the click.
		res |= ClickTarget.Helper.handleClick(this) != null;
		return res;
	}

	@Override
	public boolean performLongClick() {
		boolean res = super.performLongClick();
		res |= ClickTarget.Helper.handleLongClick(this) != null;
		return res;
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// Pressed state isn't propagated to children, only its reset is
		if(!pressed) super.dispatchSetPressed(pressed);
	}

	@Override
	public void setEnabled(boolean enabled) {
		typeGroup.setEnabled(enabled);
		channelGroup.setEnabled(enabled);
		gainSlider.setEnabled(enabled);
		gainKnob.setEnabled(enabled);
		qKnob.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public void onButtonClick(ButtonGroup group, View button) {
		// Only FastButton children count. Their child index, checked against isSelectable, is sent
		// as the chosen type or channel value.
		if(!(button instanceof FastButton)) return;

		int num = group.indexOfChild(button);
		if(num < 0 || !group.isSelectable(num)) return;

		final int id;
		if(group == typeGroup) id = R.id.msg_band_type_chgd_bbb;
		else if(group == channelGroup) id = R.id.msg_band_channel_chgd_bbb;
		else return;

		final int pos = gainSlider.position;

		ensureBus();
		msgBus.dispatch(this, id, pos, num, null);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean canStartDrag(View view) {
		return false;
	}

	@Override
	public boolean applyChecked(boolean checked, boolean animate) {
		boolean prevChecked = this.checked;
		if(prevChecked == checked) return checked;

		FastCheckBoxOnly boxView = this.checkBox;
		if(boxView != null) {
			boxView.setChecked(checked);
			if(!animate) boxView.jumpDrawablesToCurrentState();
		}
		this.checked = checked;
		return prevChecked;
	}

	@Override
	public void setExpanded(boolean expanded, int change) {
		if(expanded == this.expanded) return;
		this.expanded = expanded;

		final FastCheckBoxOnly cb = this.checkBox;
		if(cb != null) {
			cb.setVisibilityAnimated(expanded ? View.VISIBLE : View.GONE, change);
			if(!expanded) applyChecked(false, change != 0);
		}
		final DragHandler handle = this.dragHandle;
		if(handle != null) {
			if(dragHandleEnabled) {
				handle.setVisibilityAnimated(expanded ? View.VISIBLE : View.GONE, change);
			} else handle.setVisibility(View.GONE);
		}
	}

	/**
	 * Band panel background: a rounded rect filled with the band color, or, when no color is set,
	 * an optional dashed vertical line at the right edge.
	 */
	public static final class BandBackground extends Drawable {
		/**
		 * Static scratch array shared by every instance for interpolated channels; it is reused on
		 * each frame to avoid allocating.
		 */
		protected static final float[] FLOAT_TMP = new float[4];

		protected final Paint fillPaint = new Paint();
		/**
		 * Configured by the panel's constructor from the style: color, width and a dotted path
		 * effect.
		 */
		final Paint strokePaint = new Paint();
		/**
		 * Set by bindBand; false only for the last band, so it never gets a separator.
		 */
		boolean showLine = true;

		int padLeft, padRight;
		int padTop, padBottom;

		float radius;

		int lineRightInset;
		int lineTopInset;
		int lineBottomInset;
		private int color;

		/**
		 * Created on the first animateColor and reused afterwards; it is null until then.
		 */
		private ColorAnimator colorAnimator;
		protected final float[] fromColor = new float[4];
		protected final float[] toColor = new float[4];

		public BandBackground() {
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(0);

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			strokePaint.setColor(0);
		}

		public final void setColor(final int color) {
			// Stops any running fade, so a late frame cannot overwrite the color set here.
			if(colorAnimator != null) {
				colorAnimator.stop();
			}
			this.color = color;
			this.fillPaint.setColor(color);
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect bounds = getBounds();
			// A transparent fill color of 0 selects the separator-line branch instead of the
			// rounded rect.
			if(fillPaint.getColor() != 0) {
				// The rect is inset from the bounds by the four pads, so with bounds 0..300 wide
				// and pads of 8 it spans 8..292.
				canvas.drawRoundRect(bounds.left + padLeft, bounds.top + padTop, bounds.right - padRight, bounds.bottom - padBottom, radius, radius, fillPaint);
			} else {
				if(showLine && strokePaint.getColor() != 0) {
					// Half the stroke width is subtracted so the stroke's outer edge lands exactly
					// lineRightInset from the right edge: right 300, inset 4, width 2 gives x 295.
					float cX = bounds.right - lineRightInset - strokePaint.getStrokeWidth() / 2f;
					canvas.drawLine(cX, bounds.top + lineTopInset, cX, bounds.bottom - lineBottomInset, strokePaint);
				}
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		public int getColor() {
			// Reads the paint rather than the color field, so during a fade this returns the
			// current in-between color.
			return fillPaint.getColor();
		}

		public void animateColor(final int newColor) {
			// The start is whatever the paint shows now, even mid-fade, so retargeting continues
			// from the visible color without a jump.
			Utils.colorToArray(fillPaint.getColor(), fromColor);
			Utils.colorToArray(newColor, toColor);

			if(colorAnimator == null) {
				this.colorAnimator = new ColorAnimator() {
					private void setColorInternal(final int c) {
						// Skips the paint update and the redraw when a frame yields the same
						// packed color.
						if(c != fillPaint.getColor()) {
							fillPaint.setColor(c);
							invalidateSelf();
						}
					}

					@Override
					public void onAnimate(double minis) {
						// The animator's progress is the interpolation fraction for each of the
						// four channels.
						final float v = (float)minis;
						float[] from = fromColor;
						float[] to = toColor;

						FLOAT_TMP[0] = Utils.lerp(v, from[0], to[0]);
						FLOAT_TMP[1] = Utils.lerp(v, from[1], to[1]);
						FLOAT_TMP[2] = Utils.lerp(v, from[2], to[2]);
						FLOAT_TMP[3] = Utils.lerp(v, from[3], to[3]);

						final int color = Utils.arrayToColor(FLOAT_TMP);

						setColorInternal(color);
					}

					@Override
					public void onAnimationEnd(final boolean canceled) {
						// Snaps to the target even when canceled, so an interrupted fade still
						// ends on the new color. A later setColor call stops the animator first,
						// so its own color stays.
						int toColor2 = Utils.arrayToColor(toColor);
						setColorInternal(toColor2);
					}
				};
			}
			// Restarts the shared animator with 250, whether or not a fade was already running.
			colorAnimator.start(250);
		}
	}
}
