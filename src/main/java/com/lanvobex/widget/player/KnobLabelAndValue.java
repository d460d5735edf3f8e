/*
 * Draws a short label line and a value line, either stacked at the bottom of the view (vertical
 * orientation) or both centred around the middle, over an optional background drawable. The
 * constructor reads paints, metrics, colours, gaps and press scales from styled attributes.
 * onMeasure fills contentWidth and contentHeight; onSizeChanged and onDraw then use them to place
 * the background and the text, so measuring has to come first. A press from outside goes through
 * setPressedState, which sets the background state and starts ScaleAnimator to grow the background
 * and the value text. A long press opens a text dialog that reads and writes the value through a
 * TextListener.
 */
package com.lanvobex.widget.player;

import app.activity.ClickHelper;
import app.activity.ColorStateHolder;
import app.activity.TextStyleHelper;
import app.activity.ValueAnimatorBase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.NonOverlappingView;
import com.lanvobex.widget.base.PseudoAlertDialog;

import java.util.Locale;

public class KnobLabelAndValue extends NonOverlappingView {

	static {
		new ViewOutlineProvider() {
			@Override
			public final void getOutline(View view, Outline outline) {
				final Drawable background = ((KnobLabelAndValue) view).background;
				if(background != null) {
					background.getOutline(outline);
				} else {
					ViewOutlineProvider.BACKGROUND.getOutline(view, outline);
				}
			}
		};
	}

	/**
	 * Null means no value line is drawn; measureWidth then measures the text "100%" so the width
	 * stays steady before a value arrives.
	 */
	String valueText;
	private int valueWidth; // needed in draw()

	protected String labelText = "";
	public int labelResId;
	private int titleResId;

	private Paint labelPaint = new Paint();
	private final Paint valuePaint = new Paint();
	private final TextStyleHelper.Metrics valueMetrics = new TextStyleHelper.Metrics();
	private final TextStyleHelper.Metrics labelMetrics = new TextStyleHelper.Metrics();

	/**
	 * Only ScaleAnimator writes these three scales. In onDraw, valueScale scales the value text,
	 * while scaleX and scaleY scale only the background around the centre of its bounds.
	 */
	float valueScale = 1;
	float scaleX = 1;
	float scaleY = 1;

	/**
	 * Written by measureHeight and measureWidth; onSizeChanged and onDraw read them, so they hold
	 * old values until the next measure pass.
	 */
	protected int contentHeight;
	protected int contentWidth;

	private int labelHeight;
	private int valueHeight;

	protected TextListener textListener;

	private int gravity;

	protected boolean hideLabel;
	protected boolean valueHidden;

	private int valueGap;
	private int animDuration;
	private float pressedScaleX;
	private float pressedScaleY;
	private float pressedLabelScale;

	/**
	 * Set only after the first refreshDrawableState in onAttachedToWindow, so that first pass
	 * sends "no window focus" to the colour holders.
	 */
	boolean attachedToWindow;
	private boolean focusInitialized;

	protected Drawable background;
	/**
	 * When false, the view's own state and hotspot changes are not passed to the background;
	 * setPressedState still sets its state directly.
	 */
	protected boolean propagateState = true;

	protected int drawablePaddingStart;
	protected int drawablePaddingEnd;
	protected int drawablePaddingTop;
	protected int drawablePaddingBottom;

	private ColorStateHolder valueColors;
	private ColorStateHolder labelColors;

	private ScaleAnimator scaleAnimator;

	int orientation;

	/** Cleared by subclasses that draw more than the label and value */
	boolean defaultMode = true;

	public KnobLabelAndValue(Context context) {
		this(context, null, 0, 0);
	}

	public KnobLabelAndValue(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0, 0);
	}

	public KnobLabelAndValue(Context ctx, AttributeSet attrs, int defStyle) {
		this(ctx, attrs, defStyle, 0);
	}

	public KnobLabelAndValue(Context ctx, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(ctx, attrs, defStyle, defStyleRes);

		final TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.attrIds45, defStyle, defStyleRes);

		valueGap = ta.getDimensionPixelSize(10, 0);
		animDuration = ta.getInteger(13, 250);
		pressedScaleX = ta.getFloat(12, 1.1f);
		pressedScaleY = ta.getFloat(20, 1.1f);
		// Falls back to the pressedScaleY just read, so this line must stay after it.
		pressedLabelScale = ta.getFloat(21, pressedScaleY);

		int valueStyle = ta.getResourceId(11, 0);

		background = ta.getDrawable(15);

		drawablePaddingStart = ta.getDimensionPixelOffset(16, 0);
		drawablePaddingEnd = ta.getDimensionPixelOffset(17, 0);
		drawablePaddingTop = ta.getDimensionPixelOffset(18, 0);
		drawablePaddingBottom = ta.getDimensionPixelOffset(19, 0);

		hideLabel = ta.getBoolean(22, false);

		if(background != null) {
			// The callback lets the drawable invalidate this view; verifyDrawable accepts it as
			// one of the view's drawables.
			background.setCallback(this);

			if(background instanceof RippleDrawable) Utils.configureRipple((RippleDrawable) background);
		}

		// Without a value style, valueColors stays null and onDraw never recolours valuePaint.
		if(valueStyle != 0) {
			ColorStateList csl = TextStyleHelper.resolveColorStates(ctx, valuePaint, valueMetrics, valueStyle);
			if(csl != null) valueColors = new ColorStateHolder(this, csl, null, null);
		}

		orientation = ta.getInt(6, LinearLayout.VERTICAL);

		Resources.Theme theme = ctx.getTheme();
		ColorStateList csl = TextStyleHelper.resolveTextStyle(ctx, theme, ta, labelPaint, labelMetrics,
				0,
				1,
				3,
				2,
				9,
				4,
				8,
				14);
		labelColors = new ColorStateHolder(this, csl, null, null);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		// Must follow resolveTextStyle, because setLabelText checks labelMetrics.allCaps, which
		// that call fills in.
		setLabelText(ta.getText(7));

		// Line height covers the higher of ascent and top down to the lower of descent and bottom,
		// then rounds. Example: ascent -20.3, top -22.1, descent 5.2, bottom 6.4 give 22.1 + 6.4 +
		// 0.5 = 29.0, so 29.
		labelHeight = (int) (-Math.min(labelMetrics.ascent, labelMetrics.top) + Math.max(labelMetrics.descent, labelMetrics.bottom) + .5f);
		valueHeight = (int) (-Math.min(valueMetrics.ascent, valueMetrics.top) + Math.max(valueMetrics.descent, valueMetrics.bottom) + .5f);

		labelResId = ta.getResourceId(23, 0);
		titleResId = ta.getResourceId(24, 0);

		gravity = ta.getInteger(5, Gravity.CENTER_HORIZONTAL);

		ta.recycle();
	}

	public static boolean showEditDialog(final Context ctx, final TextListener textListener, final CharSequence title,
			final String label) {
		// Returning false lets performLongClick fall through to ClickHelper's long-click handling.
		if(textListener == null || title == null) return false;

		// The current text is read once, before the dialog is built, and onShow puts it into the
		// edit field and selects all of it.
		final String text = Utils.safeString(textListener.getText2());

		final Activity a = Utils.getActivity(ctx);
		if(a != null) {
			new PseudoAlertDialog.Builder(null, a).setTitle(title).setView(2130968792)
					.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface di) {
							View dlgView = Utils.unwrapView(((PseudoAlertDialog) di).getView());

							// The label row in the dialog layout stays hidden unless a non-blank
							// label is passed.
							if(!Utils.isBlank(label)) {
								TextView labelView = (TextView) dlgView.findViewById(R.id.app_title);
								labelView.setText(label);
								labelView.setVisibility(View.VISIBLE);
							}

							EditText editText = (EditText) dlgView.findViewById(R.id.app_text);
							editText.setText(text);
							editText.selectAll();
						}
					}).setPositiveButton(2131230948, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							View dlgView = Utils.unwrapView(((PseudoAlertDialog) dialog).getView());

							EditText editText = (EditText) dlgView.findViewById(R.id.app_text);
							// The listener gets the trimmed text as a plain string and does any
							// parsing itself.
							CharSequence txt = Utils.trim(editText.getText());
							textListener.setValueFromText(txt.toString());
						}
					}).setNegativeButton(2131230888, null).setPreferGravity(Gravity.CENTER_VERTICAL).show();
		}
		return true;
	}

	/**
	 * The gap counts only when both lines are shown. Example: label 29, gap 4, value 40 give 73;
	 * with the label hidden the result is 40. valueText being null does not change the result.
	 */
	protected final int measureHeight() {
		int height = 0;
		if(!hideLabel) {
			height += labelHeight;
		}
		if(!valueHidden) {
			if(!hideLabel) {
				height += valueGap;
			}
			height += valueHeight;
		}
		contentHeight = height;
		return height;
	}

	public final void setLabelResId(int resId) {
		labelResId = resId;
		// A fixed title resource is set together with the label, so the long-press dialog also
		// shows a label row.
		titleResId = 2131232154;
	}

	protected final int measureWidth() {
		int labelWidth = 0;
		if(!hideLabel) {
			Rect tempRect = Utils.tempRect;
			labelPaint.getTextBounds(labelText, 0, labelText.length(), tempRect);
			labelWidth = tempRect.width();
		}

		int valueW = 0;
		if(!valueHidden) {
			Rect tempRect = Utils.tempRect;
			String t = valueText != null? valueText: "100%";
			valuePaint.getTextBounds(t, 0, t.length(), tempRect);
			// valueWidth is cached here for left-aligned layout in onDraw.
			valueW = valueWidth = tempRect.width();
		}

		// Width is the wider of the two text bounds, with no gap added.
		int width = Math.max(labelWidth, valueW);
		contentWidth = width;
		return width;
	}

	public final void setLabelFromResId(int resId) {
		if(resId == 0) {
			setLabelText("");
		} else {
			setLabelText(getContext().getText(resId));
		}
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		if(propagateState) {
			if(background != null) background.setHotspot(x, y);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		int[] stateSet = getDrawableState();

		boolean changed = false;
		// Focus is reported only while attached, so a detached view gives the colour holders
		// false.
		boolean hwf = attachedToWindow && hasWindowFocus();

		if(labelColors != null) {
			changed |= labelColors.setState(stateSet, 0, hwf);
		}
		if(valueColors != null) {
			changed |= valueColors.setState(stateSet, 0, hwf);
		}
		if(propagateState) {
			if(background != null) changed |= background.setState(stateSet);
		}

		// Redraws only if a label colour, a value colour or the background state actually changed.
		if(changed) invalidate();
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if(background != null) Utils.jumpDrawable(background);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshDrawableState();
		attachedToWindow = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		attachedToWindow = false;
		// Stops the animator so it no longer writes scales into, and invalidates, a detached view.
		if(scaleAnimator != null) scaleAnimator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		float labelTextX;
		float labelTextY;

		// The background is scaled inside its own save/restore, so the press scale does not affect
		// the text.
		if(background != null) {
			canvas.save();

			Rect rect = background.getBounds();
			canvas.scale(scaleX, scaleY, rect.exactCenterX(), rect.exactCenterY());

			background.draw(canvas);

			canvas.restore();
		}

		// The restore before the label is drawn undoes the value's translate and scale, so the
		// label is drawn unscaled.
		canvas.save();

		if(valueText != null && valueColors != null) valuePaint.setColor(valueColors.color);

		int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

		if(orientation == LinearLayout.VERTICAL) {
			float valueTextX;

			switch(horizontalGravity) {
				case Gravity.LEFT:
					valuePaint.setTextAlign(Paint.Align.LEFT);
					valueTextX = getPaddingLeft() + drawablePaddingStart;
					// Left gravity: labelTextX is the centre of the value's width and is only used
					// as the value's scale pivot. Example: padding 8 and drawablePaddingStart 4
					// give valueTextX 12; with valueWidth 30, labelTextX is 27. The label branch
					// below resets labelTextX to 12 and aligns it left.
					labelTextX = valueWidth / 2.f + valueTextX;
					break;
				default:
					valuePaint.setTextAlign(Paint.Align.CENTER);
					// Centred in the width left after both view and drawable padding on each side.
					labelTextX = valueTextX = (getWidth() - getPaddingLeft() - getPaddingRight() - drawablePaddingStart - drawablePaddingEnd) / 2.f
							+ getPaddingLeft() + drawablePaddingStart;
					break;
			}

			final float max = getHeight() - getPaddingBottom() - drawablePaddingBottom;

			if(valueText != null && !valueHidden) {
				// The value baseline is raised by the metrics bottom so descenders stay inside the
				// content area. The label is then placed one value height above it, plus the gap
				// when the label is shown.
				float valueTextY = max - valueMetrics.bottom;
				canvas.translate(0, valueTextY);
				// Pivoting at the baseline point keeps the value growing upward in place, not
				// drifting down.
				canvas.scale(valueScale, valueScale, labelTextX, 0);
				canvas.drawText(valueText, valueTextX, 0, valuePaint);
				labelTextY = valueTextY - valueHeight;
				if(!hideLabel) labelTextY -= valueGap;
			} else {
				labelTextY = max - labelMetrics.bottom;
			}
		} else {
			labelTextX = getPaddingLeft() + contentWidth / 2.f + drawablePaddingStart; // note paddingStart value is ignored

			final float max = (getHeight() - getPaddingTop() - getPaddingBottom()
					- drawablePaddingTop - drawablePaddingBottom) / 2.f + getPaddingTop() + drawablePaddingTop;
			float valueTextY;
			if(!hideLabel && !valueHidden) {
				valueTextY = max + valueHeight - -valueMetrics.ascent / 2.f + valueGap / 2.f;
				// When both lines show, the label sits above the centre and the value below it,
				// split by half the gap each.
				labelTextY = max - labelMetrics.descent / 2.f - valueGap / 2.f; // exact
			} else if(!hideLabel) {
				// A lone line is centred on its own box. Example: labelHeight 29, descent 5,
				// ascent -20 give a baseline (29 + 5 - 20) / 2 = 7 below centre.
				labelTextY = max + (labelHeight + labelMetrics.descent + labelMetrics.ascent) / 2.f; // note labelMetrics.ascent is negative
				valueTextY = 0;
			} else {
				valueTextY = max + (valueHeight + valueMetrics.descent + valueMetrics.ascent) / 2.f; // note valueMetrics.ascent is negative
				labelTextY = 0;
			}

			if(!valueHidden && valueText != null) {
				canvas.translate(0, valueTextY);
				canvas.scale(valueScale, valueScale, labelTextX, -valueMetrics.bottom);
				valuePaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(valueText, labelTextX, 0, valuePaint);
			}
		}

		if(!hideLabel) {
			if(labelColors != null) labelPaint.setColor(labelColors.color);
			canvas.restore();

			if(orientation == LinearLayout.VERTICAL) switch(horizontalGravity) {
				default:
				case Gravity.CENTER_HORIZONTAL:
					labelPaint.setTextAlign(Paint.Align.CENTER);
					break;
				case Gravity.LEFT:
					labelPaint.setTextAlign(Paint.Align.LEFT);
					labelTextX = getPaddingLeft() + drawablePaddingStart;
					break;
			}
			else {
				labelPaint.setTextAlign(Paint.Align.CENTER);
			}
			canvas.drawText(labelText, labelTextX, labelTextY, labelPaint);
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		// getAccessibilityClassName is used only on Android M and newer.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) info.setClassName(getAccessibilityClassName());
		// Accessibility text is the label only; the value is not announced here.
		info.setText(labelText);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size is content, plus view padding, plus the background's own padding and the drawable
		// paddings, then fitted to the spec by resolveSize. Example: content 40x73, padding 8 per
		// side, background padding 2 per side, drawable padding 0 give 60x93.
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		int h = measureHeight();
		int w = measureWidth();

		h += paddingV;
		w += paddingH;

		Drawable d = background;
		if(d != null) {
			Rect padding = Utils.tempRect;
			d.getPadding(padding);

			w += padding.left + drawablePaddingStart + padding.right + drawablePaddingEnd;
			h += padding.top + drawablePaddingTop + padding.bottom + drawablePaddingBottom;
		}

		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Drawable d = background;
		if(d != null) {
			Rect padding = Utils.tempRect;
			d.getPadding(padding);

			// Vertical: the background spans the full inner width and sits on the bottom edge,
			// tall enough for contentHeight plus its padding.
			if(orientation == LinearLayout.VERTICAL) { // start/end padding values are not accounted here
				int left = padding.left + getPaddingLeft();
				int right = w - padding.right - getPaddingRight();
				int bottom = h - padding.bottom - getPaddingBottom();
				int top = bottom - contentHeight - padding.top - drawablePaddingTop - drawablePaddingBottom;
				d.setBounds(left, top, right, bottom);
			} else {
				int left = padding.left + getPaddingLeft();
				int top = padding.top + getPaddingTop();
				int bottom = h - padding.bottom - getPaddingBottom();
				// Horizontal: the right edge comes from contentWidth measured from the left inset,
				// plus the background's right padding and both drawable paddings.
				int width = contentWidth + left + padding.right;

				d.setBounds(left, top, width + drawablePaddingStart + drawablePaddingEnd, bottom);
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// The background counts as visible only when both the changed view and this view are
		// VISIBLE.
		boolean visible = visibility == VISIBLE && getVisibility() == VISIBLE;
		if(background != null) background.setVisible(visible, false);
		jumpDrawablesToCurrentState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Only the first focus change jumps the drawables, so the first state shows without a
		// transition.
		if(!focusInitialized) {
			focusInitialized = true;
			jumpDrawablesToCurrentState();
		}
	}

	@Override
	public boolean performClick() {
		// View.performClick plays the click sound itself when a listener exists, so it is played
		// here only when there is none.
		if(!hasOnClickListeners()) playSoundEffect(SoundEffectConstants.CLICK);
		boolean b = super.performClick();
		// A click handled by ClickHelper also counts as handled.
		if(ClickHelper.Handlers.handleClick(this) != null) b = true;
		return b;
	}

	@Override
	public boolean performLongClick() {
		// With the value hidden, a long press does nothing and is reported as unhandled.
		if(valueHidden) return false;

		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		boolean b = super.performLongClick();

		// The dialog title is the label resource string, and the dialog's label row uses
		// titleResId. ClickHelper is tried only when the dialog does not apply.
		if(showEditDialog(getContext(), textListener, getLabelString(), titleResId != 0? getResources().getString(titleResId): null)) {
			b = true;
		} else if(ClickHelper.Handlers.handleLongClick(this) != null) {
			b = true;
		}

		return b;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who != null && who == background || super.verifyDrawable(who);
	}

	public String getLabelString() {
		if(labelResId != 0) {
			return getResources().getString(labelResId);
		}
		return null;
	}

	/** The knob whose value this view shows and edits */
	public final void setKnob(RoundKnob knob) {
		setTextListener(knob);
	}

	/** Shows the knob's press on the background and by scaling the value */
	public final void setPressedState(boolean pressed) {
		// The hotspot is placed at the view centre, since no touch position is known.
		setPressedState(pressed, getWidth() / 2f, getHeight() / 2f);
		animateScale(pressed);
	}

	/** Sets the listener used by the edit dialog (set to null to disable editing) */
	public final void setTextListener(TextListener t) {
		textListener = t;
	}

	public final void setLabelText(CharSequence l) {
		if(l != null) labelText = Utils.normalize(l.toString());
		else labelText = "";
		if(labelMetrics.allCaps) labelText = labelText.toUpperCase(Locale.getDefault());
		requestLayout();
		invalidate();
	}

	/**
	 * Does nothing while detached. Otherwise it reuses one animator and starts each run from the
	 * current scales, so a press reversed midway continues from where it stopped; unpressed
	 * targets are all 1.
	 */
	public final void animateScale(boolean pressed) {
		if(isAttachedToWindow()) {
			if(scaleAnimator == null) {
				scaleAnimator = new ScaleAnimator();
			} else {
				scaleAnimator.cancel();
			}

			scaleAnimator.fromValueScale = valueScale;
			scaleAnimator.toLabelScale = pressed? pressedScaleX: 1;
			scaleAnimator.fromScaleX = scaleX;
			scaleAnimator.toScaleX = pressed? pressedScaleY: 1;
			scaleAnimator.fromScaleY = scaleY;
			scaleAnimator.toScaleY = pressed? pressedLabelScale: 1;

			scaleAnimator.interpolator = new DecelerateInterpolator(1);
			scaleAnimator.start(animDuration, true);
		}
	}

	/**
	 * Uses a fixed state set instead of the view's own drawable state, so the background can look
	 * pressed while this view itself is not.
	 */
	protected final void setPressedState(boolean pressed, float x, float y) {
		boolean changed = false;

		if(background != null) {
			int[] state;

			if(pressed) {
				state = new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled,
						android.R.attr.state_window_focused };
			} else {
				state = new int[] { android.R.attr.state_enabled,
						android.R.attr.state_window_focused };
			}

			changed |= background.setState(state);
			if(pressed) background.setHotspot(x, y);
		}

		if(changed) invalidate();
	}

	/**
	 * Inner class bound to the view that created it; each update writes the three scales back to
	 * that view and redraws it.
	 */
	public final class ScaleAnimator extends ValueAnimatorBase {

		private KnobLabelAndValue owner;
		public float fromScaleX;
		public float toScaleX;
		public float fromScaleY;
		public float toScaleY;
		public float toLabelScale;
		public float fromValueScale;

		protected ScaleAnimator() {
			owner = KnobLabelAndValue.this;
		}

		@Override
		public final void onAnimationUpdate(double animationPosition) {
			// Linear blend by the reported position. Example: from 1 to 1.1 at position 0.5 gives
			// 1.05.
			owner.valueScale = (float) (fromValueScale + (toLabelScale - fromValueScale) * animationPosition);
			owner.scaleX = Utils.lerp((float) animationPosition, fromScaleX, toScaleX);
			owner.scaleY = Utils.lerp((float) animationPosition, fromScaleY, toScaleY);
			owner.invalidate();
		}
	}

	/**
	 * getText2 supplies the dialog's initial text. setValueFromText gets the trimmed text on
	 * confirm.
	 */
	public interface TextListener {
		String getText2();

		void setValueFromText(String text);
	}
}
