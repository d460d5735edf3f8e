/*
 * Implements a slider that keeps a progress between 0 and 1 and draws a track, an optional filled
 * progress bar, the label text from the base class and a draggable thumb, laid out vertically or
 * horizontally. The value can be changed by dragging the thumb, tapping the track, arrow keys
 * while pressed, accessibility actions or typed text, and every route ends in setValueAndNotify.
 * Two values are kept: value is the target and drawnValue is what is on screen. setValueAndNotify
 * clamps the target and then either calls applyValue at once or starts a ValueAnimatorListener
 * that feeds intermediate values into applyValue. applyValue derives the thumb position and bounds
 * from getTrackLength, so they only become meaningful once onSizeChanged has run. refreshValueText
 * maps progress to display units through label, range, pivot and step, and setValueFromText maps
 * typed numbers back.
 */
package com.lanvobex.widget.player;

import app.activity.BuildFlags;
import app.activity.ColorStateHolder;
import app.PressFeedback;
import app.TrackShadow;
import app.activity.ValueAnimatorBase;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

public class LinearKnob extends KnobLabelAndValue implements KnobLabelAndValue.TextListener {

	/**
	 * Controls whether the constructor reads the shadow colour attributes at all. If it is false,
	 * shadowColors stays null and the progress bar is drawn without a shadow layer.
	 */
	private static final boolean shadowEnabled = RoundKnob.sSupportsRipple;

	/**
	 * Makes the view's outline follow the thumb drawable's outline, so any shadow tracks the thumb
	 * as it moves. The cast means this provider only works on LinearKnob views. Without a thumb,
	 * the outline is left untouched.
	 */
	private static final ViewOutlineProvider OUTLINE_PROVIDER = new ViewOutlineProvider() {
		@Override
		public final void getOutline(View view, Outline outline) {
			final Drawable thumb = ((LinearKnob)view).thumb;
			if(thumb != null) {
				thumb.getOutline(outline);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					outline.setAlpha(0.999f);
				}
			}
		}
	};

	/**
	 * No touches.
	 */
	private static final int TOUCH_NONE = 0;

	/**
	 * User is dragging the thumb
	 */
	private static final int TOUCH_THUMB = 1;

	/**
	 * User is tapping on the track beside the thumb
	 */
	private static final int TOUCH_TRACK = 2;

	/**
	 * User is touching outside of the track
	 */
	private static final int TOUCH_OUTSIDE = 3;

	/**
	 * Value is applied without animation
	 */
	private static final int SET_IMMEDIATE = 0;

	/**
	 * Value is animated if the view is attached and shown
	 */
	private static final int SET_ANIMATED = 1;

	/**
	 * Value is always animated
	 */
	private static final int SET_ANIMATED_ALWAYS = 2;

	/* Touch states.
	 * The transitions are:
	 * <ul>
	 *   <li>{@link #TOUCH_NONE} -> {@link #TOUCH_THUMB} -> {@link #TOUCH_NONE}
	 *   <li>{@link #TOUCH_NONE} -> {@link #TOUCH_TRACK} -> {@link #TOUCH_NONE}
	 *   <li>{@link #TOUCH_NONE} -> {@link #TOUCH_OUTSIDE} -> {@link #TOUCH_NONE}
	 * </ul>
	 */
	private int touchState = TOUCH_NONE;

	/**
	 * Only read by toString here.
	 */
	public int index;

	/**
	 * touchStartX, touchStartY and touchStartValue are captured on ACTION_DOWN over the thumb.
	 * Each ACTION_MOVE computes the value relative to them, so the thumb keeps its offset under
	 * the finger instead of jumping to it.
	 */
	private float touchStartY;

	private float touchStartX;

	private float touchStartValue;

	protected Drawable thumb;

	/**
	 * Subtracted from the track length whenever the value or label is shown.
	 */
	private int thumbOffset;

	/**
	 * A value of 0 means the thumb drawable's intrinsic height is used instead. thumbWidth follows
	 * the same rule.
	 */
	private int thumbHeight;

	private Drawable track;

	/**
	 * The pixel coordinate of the progress end along the track. onDraw uses it as the moving edge
	 * of the filled bar.
	 */
	private int thumbPosition; // X or Y

	private PressFeedback pressFeedback;

	private ColorStateHolder trackColors;

	private ColorStateHolder shadowColors;

	/**
	 * The fraction of the track length at which the filled bar starts, measured from the bottom
	 * (vertical) or the left (horizontal).
	 */
	private float trackFraction;

	private int shadowRadius;

	private int barRadius;

	private int barWidth;

	private Paint barPaint;

	private ValueAnimatorListener animatorListener;

	/**
	 * Current value/progress according to the attached drawables current
	 * state. Animation code will increment/decrement it to animate from the current
	 * drawn value to the new target value.
	 */
	private float drawnValue;

	/**
	 * Target value set by the latest setValueAndNotify() call.
	 */
	private float value;

	private TrackShadow trackShadow;

	private int thumbWidth;

	/**
	 * Remembers that the last drag reached 0 or 1, so the haptic tick fires once per arrival at a
	 * limit rather than on every move.
	 */
	private boolean atLimit;

	/**
	 * Starts at a value no format uses, so the first setFormat call always applies its parameters.
	 */
	private int formatType = Integer.MIN_VALUE;

	private String label;

	/**
	 * rangeMin, maxValue, step and pivot use Float.MAX_VALUE to mean "not set". Without both range
	 * ends, the raw 0..1 progress is displayed.
	 */
	private float rangeMin;

	private float maxValue;

	private float step;

	private float pivot;

	public LinearKnob(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public LinearKnob(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		// The TypedArray must be recycled once at the end of the constructor, after every
		// attribute has been read.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearKnob, defStyle, defStyleRes);

		final boolean showShadow = a.getBoolean(R.styleable.LinearKnob_showShadow, false);

		// Swapping the thumb detaches the old drawable's callback and scheduled frames before
		// attaching the new one, so only the current drawable can invalidate this view.
		final Drawable thumb = a.getDrawable(R.styleable.LinearKnob_thumb);
		if(this.thumb != thumb) {
			if (this.thumb != null) {
				if (isAttachedToWindow()) {
					this.thumb.setVisible(false, false);
				}
				this.thumb.setCallback(null);
				unscheduleDrawable(this.thumb);
			}

			this.thumb = thumb;
			if (this.thumb != null) {
				if(thumb instanceof RippleDrawable) {
					Utils.initRippleDrawable((RippleDrawable)thumb);
				}
				this.thumb.setCallback(this);
				// Mutating gives this view its own drawable state, so state and bounds changes do
				// not leak into other users of the same resource.
				this.thumb.mutate();

				if (this.thumb.isStateful()) {
					this.thumb.setState(getDrawableState());
				}
				if (isAttachedToWindow()) {
					this.thumb.setVisible(getWindowVisibility() == View.VISIBLE && isShown(), false);
				}

				if (isLaidOut()) {
					updateThumbBounds(getTrackLength());
				}
			}

			invalidate();
		}

		final Drawable track = a.getDrawable(R.styleable.LinearKnob_track);
		if(this.track != track) {
			if (this.track != null) {
				if (isAttachedToWindow()) {
					this.track.setVisible(false, false);
				}
				this.track.setCallback(null);
				unscheduleDrawable(this.track);
			}

			this.track = track;
			if (this.track != null) {
				this.track.setCallback(this);
				this.track.mutate();
	
				if (this.track.isStateful()) {
					this.track.setState(getDrawableState());
				}
	
				if (isAttachedToWindow()) {
					this.track.setVisible(getWindowVisibility() == View.VISIBLE && isShown(), false);
				}
			}

			invalidate();
		}

		// At this point label has not been read yet, so no value text is built here. It is built
		// lazily by the next setValueAndNotify call, including one with an equal value.
		setValueAndNotify(a.getFloat(R.styleable.LinearKnob_value, 0), SET_IMMEDIATE, false, false);

		this.thumbOffset = a.getDimensionPixelSize(R.styleable.LinearKnob_thumbOffset, 0);
		this.thumbWidth =  a.getDimensionPixelSize(R.styleable.LinearKnob_thumbWidth, 0);
		this.thumbHeight = a.getDimensionPixelSize(R.styleable.LinearKnob_thumbHeight, 0);

		// An empty or missing format hides the value text entirely.
		this.label = a.getString(R.styleable.LinearKnob_valueFormat);
		if(Utils.isEmpty(label)) {
			label = null;
			valueHidden = true;
		}

		this.rangeMin = a.getFloat(R.styleable.LinearKnob_rangeMin, Float.MAX_VALUE);
		this.maxValue = a.getFloat(R.styleable.LinearKnob_maxValue, Float.MAX_VALUE);
		this.step = a.getFloat(R.styleable.LinearKnob_step, Float.MAX_VALUE);
		this.pivot = a.getFloat(R.styleable.LinearKnob_pivot, Float.MAX_VALUE);

		// The TrackShadow replaces the view background. onSizeChanged later gives it the track
		// start, middle and end positions.
		if(showShadow) {
			trackShadow = new TrackShadow(context, attrs, defStyle, defStyleRes, orientation);
			setBackground(trackShadow);
		}

		// The filled progress bar exists only with a track, a progress colour and a positive bar
		// width. Otherwise trackColors stays null and onDraw draws no bar.
		if(this.track != null) {
			final ColorStateList progressColor = a.getColorStateList(R.styleable.LinearKnob_progressColor);
			this.barWidth = a.getDimensionPixelSize(R.styleable.LinearKnob_progressWidth, 0);
			if(progressColor != null && barWidth > 0) {
				this.pressFeedback = PressFeedback.create(getContext());

				this.trackColors = new ColorStateHolder(this,
						  progressColor,
						  a.getColorStateList(R.styleable.LinearKnob_progressFocusedColor),
						  a.getColorStateList(R.styleable.LinearKnob_progressPressedColor)
				);

				this.trackFraction = a.getFloat(R.styleable.LinearKnob_progressXShift, 0);

				this.barPaint = new Paint();
				barPaint.setAntiAlias(true);
				// The colour set here is replaced in onDraw by trackColors.color before every bar
				// is drawn.
				barPaint.setColor(0xffff0000);
				barPaint.setStyle(Paint.Style.FILL);

				this.barRadius = a.getDimensionPixelSize(R.styleable.LinearKnob_progressRadius, 0);

				if(shadowEnabled) {
					final ColorStateList shadowColor = a.getColorStateList(R.styleable.LinearKnob_shadowColor);
					if(shadowColor != null) {
						this.shadowRadius = a.getDimensionPixelSize(R.styleable.LinearKnob_shadowRadius, 0);
						if(shadowRadius > 0) {
							shadowColors = new ColorStateHolder(this,
									  shadowColor,
									  a.getColorStateList(R.styleable.LinearKnob_shadowFocusedColor),
									  a.getColorStateList(R.styleable.LinearKnob_shadowPressedColor)
							);
						}
					}
				}
			}
		}

		a.recycle();


		setFocusable(true);
 
		setOutlineProvider(OUTLINE_PROVIDER);
		// Ensures accessibility services see the slider unless the layout explicitly opted out.
		if(getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		defaultMode = false;
		// The knob listens to its own label text, so text entered for the value comes back through
		// setValueFromText.
		textListener = this;
	}

	/**
	 * Used only for taps on the track away from the thumb. It switches the track between the
	 * pressed-enabled and enabled state sets.
	 */
	private void setTrackPressed(boolean pressed){
		if(track != null) {
			track.setState(pressed? PRESSED_ENABLED_STATE_SET : ENABLED_STATE_SET);
			invalidate();
		}
	}

	/**
	 * Calls super.setPressed because this class's own setPressed ignores every caller. This is the
	 * only way the pressed state changes, and it scales the value text when there is one.
	 */
	private void setThumbPressed(boolean pressed){
		super.setPressed(pressed);
		if(valueText != null) {
			animateScale(pressed);
		}
	}

	/**
	 * Vertical: progress 1 sits at the top padding. For example, with trackLen 200, paddingTop 10
	 * and drawnValue 0.25, the result is 0.75*200+10 = 160. Horizontal: the track is anchored to
	 * the right edge. With width 300, paddingRight 10 and trackLen 200, progress 0.25 gives
	 * 300-150-10 = 140.
	 */
	private void updateThumbPosition(int trackLen) {
		if(orientation == LinearLayout.VERTICAL) {
			thumbPosition = ((int)((1 - drawnValue) * trackLen)) + getPaddingTop();
		} else {
			thumbPosition = getWidth() - ((int)((1 - drawnValue) * trackLen)) - getPaddingRight();
		}
	}

	/**
	 * The track gets what remains of the view after padding, the measured content (label and
	 * value) and the drawable paddings. thumbOffset is also subtracted while the text is shown.
	 */
	private int getTrackLength() {
		if(orientation == LinearLayout.VERTICAL) {
			int val = getHeight() - getPaddingTop() - getPaddingBottom() - contentHeight - drawablePaddingBottom - drawablePaddingTop;
			if(!valueHidden) {
				val -= thumbOffset;
			}

			return val;
		} else {
			int val = getWidth() - getPaddingRight() - getPaddingLeft() - contentWidth - drawablePaddingStart - drawablePaddingEnd;

			if(!hideLabel) {
				val -= thumbOffset;
			}

			return val;
		}
	}

	private void refreshValueText() {
		if(label != null) {
			float val = value;
			// Float.MAX_VALUE marks an unset range, and then the raw 0..1 progress is formatted.
			// With a pivot strictly inside the range, step is the progress at which the pivot is
			// reached. For example, with min -100, pivot 0, max 100 and step 0.5, progress 0.25
			// shows -50 and 0.75 shows 50. The upper segment is scaled by 1 - step, so it
			// reaches max at progress 1.
			if(maxValue != Float.MAX_VALUE && rangeMin != Float.MAX_VALUE) {
				// The step != 0 test keeps val/step from dividing by zero. Without a pivot inside
				// the range, the mapping is linear; for example, with min 0 and max 10, progress
				// 0.3 shows 3.
				if(step != 0f && pivot < maxValue && pivot > rangeMin) {
					// two linear segments meeting at pivot [min .. pivot .. max]
					if(val >= step) {
						// linear from pivot to max
						val = ((val - step)/(1f - step)) * (maxValue - pivot) + pivot;
					} else {
						// linear from min to pivot
						val = ((val/step) * (pivot - rangeMin) + rangeMin);
					}
				} else {
					// linear scale
					val = val * (maxValue - rangeMin) + rangeMin;
				}
			}

			// label serves as the format pattern handed to Utils.format together with the mapped
			// number.
			valueText = Utils.format(label, val);
		}
	}

	/**
	 * The thumb travels trackLen minus its own size, so it stays inside the track at both ends.
	 */
	private void updateThumbBounds(int trackLen) {
		final Drawable thumb = this.thumb;
		if(thumb != null) {
			int width = this.thumbWidth;
			int height = thumbHeight;
			if(width == 0) {
				width = thumb.getIntrinsicWidth();
			}
			if(height == 0) {
				height = thumb.getIntrinsicHeight();
			}

			if(orientation == LinearLayout.VERTICAL) {
				int widthTotal = getWidth();
				// Example: with trackLen 200, thumb height 40, drawnValue 0.5 and paddingTop 10,
				// top = round(160*0.5)+10 = 90. The thumb is centred across the full width.
				int top = Math.round((trackLen - height) * (1-drawnValue)) + getPaddingTop();
				int left = (widthTotal - width) / 2;
				thumb.setBounds(left, top, left + width, top + height);
			} else {
				// Example: with width 300, trackLen 200, paddingRight 10, thumb width 40 and
				// drawnValue 0.5, left = 90 + round(80.5) = 171.
				int left = getWidth() - trackLen - getPaddingRight() + Math.round((drawnValue * (trackLen - width)) + 0.5f);
				int heightTotal = getHeight();
				int top = (heightTotal - height) / 2;
				thumb.setBounds(left, top, left + width, top + height);
			}

			// The outline provider reads the thumb bounds, so it must be refreshed after each
			// move.
			invalidateOutline();
		}
	}

	/**
	 * pivot is reset to 0 here. For a range spanning zero, progress step therefore lands on 0.
	 */
	private void setLabelParams(String label, float rangeMin, float maxVal, float step) {
		if(Utils.isEmpty(label)) {
			this.label = null;
			valueHidden = true;
		} else {
			this.label = label;
			valueHidden = false;
		}

		this.rangeMin = rangeMin;
		this.pivot = 0;
		this.maxValue = maxVal;
		this.step = step;
	}

	@Override
	public final String getText2() {
		// Returns an empty-safe copy of the value text with percent signs removed.
		return Utils.nonNull(valueText).replace("%", "");
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		final Drawable d = thumb;
		if (d != null) {
			d.setHotspot(x, y);
		}
		final Drawable d2 = track;
		 if(d2 != null) {
			 d2.setHotspot(x,  y);
		 }
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final int[] state = getDrawableState();
		// Focus colours apply only while attached and while the window holds focus.
		final boolean focused = attachedToWindow && hasWindowFocus();

		boolean invalidate = false;

		final Drawable d = thumb;
		if (d != null && d.isStateful()) {
			if (d.setState(state)) {
				invalidate = true;
			}
		}
		final Drawable d2 = track;
		if(d2 != null && d2.isStateful()) {
			if(d2.setState(state)) {
				invalidate = true;
			}
		}

		// The colour holders get the current progress with the new state. A redraw is requested
		// once if any drawable or holder reports a change.
		if(trackColors != null && trackColors.updateState(state, drawnValue, focused)) {
			invalidate = true;
		}
		if(shadowColors != null && shadowColors.updateState(state, drawnValue, focused)) {
			invalidate = true;
		}

		if(invalidate) {
			invalidate();
		}
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		// Reporting the platform SeekBar class lets accessibility services treat this view as an
		// adjustable slider.
		return SeekBar.class.getName();
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		final Drawable thumb = this.thumb;
		if (thumb != null) {
			Utils.jumpToCurrentState(thumb);
		}
		final Drawable track = this.track;
		if(track != null) {
			Utils.jumpToCurrentState(track);
		}
		if(trackColors != null) {
			trackColors.jumpToCurrentState();
		}
		if(shadowColors != null) {
			shadowColors.jumpToCurrentState();
		}
	}

	/**
	 * Draw order is track, filled bar, base-class text, then the thumb on top.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		if(track != null) {
			Rect trackRect = track.getBounds();
			track.draw(canvas);

			if(trackColors != null) {
				// progress
				barPaint.setColor(trackColors.color);
				if(shadowColors != null) {
					barPaint.setShadowLayer(shadowRadius, 0, 0, shadowColors.color);
				}
				if(orientation == LinearLayout.VERTICAL) {
					// Vertical bar: it runs from thumbPosition down to trackFraction of the track
					// height above the track bottom. Its left edge centres barWidth within the
					// track's width.
					float top = trackRect.bottom - trackFraction * (trackRect.bottom - trackRect.top);
					float xCenter = (trackRect.left + trackRect.right - barWidth)/ 2f;
					canvas.drawRoundRect(
							  xCenter,
							  thumbPosition,
							  xCenter + barWidth,
							  top,
							  barRadius,
							  barRadius,
							  barPaint
					);
				} else {
					float startX = trackRect.left;
					// Horizontal bar: it starts trackFraction of the way along the track and ends
					// at thumbPosition.
					float left = startX + trackFraction * (trackRect.right - trackRect.left);
					float yCenter = (trackRect.top + trackRect.bottom - barWidth) / 2f;
					canvas.drawRoundRect(
							  left,
							  yCenter,
							  thumbPosition,
							  yCenter + barWidth,
							  barRadius,
							  barRadius,
							  barPaint
					);
				}
			}
		}

		super.onDraw(canvas);

		if(thumb != null) {
			thumb.draw(canvas);
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			event.setClassName(getAccessibilityClassName());
		}
		// Progress is reported as an item index out of 100. For example, drawnValue 0.437 is
		// reported as 44.
		event.setItemCount(100);
		event.setCurrentItemIndex(Math.round(drawnValue * 100));
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			info.setClassName(getAccessibilityClassName());
		}
		info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(0, 0, 100, Math.round(drawnValue*100)));
		if(isEnabled()) {
			// Scroll actions are offered only while the target is not already at that end and the
			// view is enabled. Set-progress is offered on N and later regardless of state.
			if (value < 1) {
				info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
			}
			if (value > 0) {
				info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Arrow keys along the slider's axis move the value only while the knob is pressed, which
		// centre/enter toggles on key up. Each press moves the target by 0.025 and animates. When
		// not pressed, arrows fall through to super, so focus navigation keeps working.
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: if(orientation == LinearLayout.VERTICAL && isPressed()){
				final float val = value + 0.025f;
				setValueAndNotify(val, SET_ANIMATED, true, true);
				return true;
			}
			break;
			case KeyEvent.KEYCODE_DPAD_DOWN: if(orientation == LinearLayout.VERTICAL && isPressed()){
				final float val = value - 0.025f;
				setValueAndNotify(val, SET_ANIMATED, true, true);
				return true;
			}
			break;
			case KeyEvent.KEYCODE_DPAD_LEFT: if(orientation == LinearLayout.HORIZONTAL && isPressed()){
				final float val = value - 0.025f;
				setValueAndNotify(val, SET_ANIMATED, true, true);
				return true;
			}
			break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: if(orientation == LinearLayout.HORIZONTAL && isPressed()){
				final float val = value + 0.025f;
				setValueAndNotify(val, SET_ANIMATED, true, true);
				return true;
			}
			break;
			// Confirm keys are consumed on key down so that the toggle in onKeyUp happens once per
			// press.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN: if(orientation == LinearLayout.VERTICAL && isPressed()){
				return true;
			}
			break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT: if(orientation == LinearLayout.HORIZONTAL && isPressed()){
				return true;
			}
			break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				// Toggles the pressed "adjust" mode that gates the arrow-key handling in
				// onKeyDown.
				setThumbPressed(!isPressed());
				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The content width is stored before the background padding is added, because
		// getTrackLength subtracts only the bare content size.
		int contentWidth = measureWidth();
		this.contentWidth = contentWidth;
		int contentHeight = measureHeight();

		final Drawable bg = background;
		if(bg != null) {
			// Utils.TMP_RECT is a shared scratch rectangle. Each getPadding result is read
			// immediately, before the next call overwrites it.
			final Rect padding = Utils.TMP_RECT;
			bg.getPadding(padding);

			contentWidth += padding.left + drawablePaddingStart + padding.right + drawablePaddingEnd;
			contentHeight += padding.top + drawablePaddingTop + padding.bottom + drawablePaddingBottom;
		}

		int trackWidth = 0;
		int trackHeight = 0;

		final Drawable track = this.track;
		if(track != null) {
			final Rect padding = Utils.TMP_RECT;
			track.getPadding(padding);

			trackHeight += track.getIntrinsicHeight() + padding.top + padding.bottom;
			trackWidth += track.getIntrinsicWidth() + padding.left + padding.right;
		}

		int thumbHeight = 0;
		int thumbWidth = 0;

		final Drawable thumb = this.thumb;
		if(thumb != null){
			final Rect padding = Utils.TMP_RECT;
			thumb.getPadding(padding);

			int width = this.thumbWidth;
			int height = this.thumbHeight;
			if(width == 0) {
				width = thumb.getIntrinsicWidth();
			}
			if(height == 0) {
				height = thumb.getIntrinsicHeight();
			}

			thumbHeight = height + padding.top + padding.bottom;
			thumbWidth = width + padding.left + padding.right;
		}

		int dWidth;
		int dHeight;

		// Along the slider's axis, the size is content plus the larger of track and thumb. Across
		// it, the track's thickness is ignored and only content and thumb count.
		if(orientation == LinearLayout.VERTICAL) {
			dHeight = contentHeight + (trackHeight <= thumbHeight ? thumbHeight : trackHeight);
			dWidth = Math.max(contentWidth, thumbWidth); // will be centered
		} else {
			dHeight = Math.max(contentHeight, thumbHeight);
			dWidth = contentWidth + (trackWidth <= thumbWidth ? thumbWidth : trackWidth);
		}

		// add paddings
		dWidth += getPaddingLeft() + getPaddingRight();
		dHeight += getPaddingTop() + getPaddingBottom();

		// Reconcile our calculated size with the widthMeasureSpec and heightMeasureSpec
		dWidth = resolveSize(dWidth, widthMeasureSpec);
		dHeight = resolveSize(dHeight, heightMeasureSpec);

		setMeasuredDimension(dWidth, dHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Thumb position and bounds depend on the view size, so they are recomputed before the
		// track is placed.
		final int trackLen = getTrackLength();
		updateThumbPosition(trackLen);
		updateThumbBounds(trackLen);

		final int top = getPaddingTop();

		final Drawable track = this.track;
		if(track != null) {
			final Rect padding = Utils.TMP_RECT;
			track.getPadding(padding);

			int left;
			if(orientation == LinearLayout.VERTICAL) {
				final int intrinsicWidth = track.getIntrinsicWidth();
				// A vertical track is centred horizontally at its intrinsic width. It spans from
				// the top padding plus its own top padding to trackLen below the top, less its
				// bottom padding.
				left = ((w - intrinsicWidth - padding.left - padding.right) / 2) + padding.left;
				track.setBounds(
					  left,
					  top + padding.top,
					  left + intrinsicWidth,
					  (int) (top + trackLen - padding.bottom + 0.5f)
				);
			} else {
				final int intrinsicHeight = track.getIntrinsicHeight();
				final int pivotY = ((h - intrinsicHeight - padding.top - padding.bottom) / 2) + padding.top;
				// A horizontal track ends at the right padding and starts trackLen from the right
				// edge, shifted by its own left padding. This leaves the content area on the left.
				left = w - ((int)(trackLen + 0.5f)) + padding.left;
				track.setBounds(
					  left,
					  pivotY,
					  w - getPaddingRight() - padding.right,
					  pivotY + intrinsicHeight
				);
			}
		}

		final TrackShadow shadow = this.trackShadow;
		if(shadow != null) {
			if(orientation == LinearLayout.VERTICAL) {
				// The shadow's three positions are inset by half the configured thumb size, so
				// they match the thumb centre at progress 1, the midpoint and progress 0.
				shadow.setPositions(top + (thumbHeight/2), top + trackLen/2, top + trackLen - (thumbHeight/2));
			} else {
				shadow.setPositions(getWidth() - trackLen + (thumbWidth /2), getWidth() - trackLen/2, getWidth() - (thumbWidth /2));
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// Without a thumb or when disabled, touches are not consumed and pass to other views.
		// Otherwise every event is consumed, since result never changes.
		if(thumb == null || !isEnabled()) {
			return false; // Ignore all touches if there is no thumb
		}

		final ValueAnimatorListener animatorListener = this.animatorListener;
		// Any touch stops a running animation where it is drawn and resets the target to match. A
		// drag then starts from what the user sees.
		if(animatorListener != null && animatorListener.isRunning()) {
			animatorListener.cancel();
			value = drawnValue; // sync animator target
			refreshValueText();
		}

		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if(!isInteractionLocked()) {
					boolean onDrawable = false;
					{
						final Drawable d = thumb;
						if(d != null) {
							final Rect bounds = d.getBounds();
							boolean onThumb = false;

							// Only the coordinate along the track is tested, so a touch anywhere
							// across the thumb's row or column counts as grabbing it.
							if(orientation == LinearLayout.VERTICAL) {
								int y = (int) event.getY();
								if(bounds.top <= y && bounds.bottom >= y) {
									onThumb = true;
								}
							} else {
								int x = (int) event.getX();
								if(bounds.left <= x && bounds.right >= x) {
									onThumb = true;
								}
							}

							if(onThumb) {
								onDrawable = true;
							}
						}
					}
					if(onDrawable) {
						drawableHotspotChanged(event.getX(), event.getY());
						setThumbPressed(true);
						touchState = TOUCH_THUMB;

						touchStartY = event.getY();
						touchStartX = event.getX();
						touchStartValue = drawnValue;

						invalidate();

						if(orientation == LinearLayout.HORIZONTAL) {
							// Horizontal drags claim the gesture so a scrolling parent cannot
							// intercept it.
							getParent().requestDisallowInterceptTouchEvent(true);
						}

						if(pressFeedback != null) {
							pressFeedback.startFeedback();
						}
					} else {
						boolean outsideTrack = false;
						{
							final Drawable d = track;
							if(d != null) {
								final Rect bounds = d.getBounds();

								// "Outside" means below the track (vertical) or left of it
								// (horizontal), where the content sits. Such touches go to the
								// base class's pressed and click handling.
								if(orientation == LinearLayout.VERTICAL) {
									int y = (int) event.getY();
									if(y > bounds.bottom) {
										outsideTrack = true;
									}
								} else {
									int x = (int) event.getX();
									if(x < bounds.left) {
										outsideTrack = true;
									}
								}
							}
						}
						if(outsideTrack){
							super.onTouchEvent(event);
							setPressedState(true, event.getX(), event.getY());
							touchState = TOUCH_OUTSIDE;
						} else {
							touchState = TOUCH_TRACK;
							setTrackPressed(true);
						}
					}
				}
			}
			break;
			case MotionEvent.ACTION_MOVE: {
				if(touchState == TOUCH_THUMB) {
					drawableHotspotChanged(event.getX(), event.getY());

					final Drawable d = thumb;
					if(d != null) {
						float val;

						if(orientation == LinearLayout.VERTICAL) {
							float delta = event.getY() - touchStartY;
							int height = this.thumbHeight;
							if(height == 0) {
								height = d.getIntrinsicHeight();
							}

							// Moving up increases the value. Example: with trackLen 200, thumb
							// height 40 and a 40 px drag upward, the value rises by 40/160 = 0.25
							// over the start value.
							val = (-delta/(getTrackLength() - height)) + touchStartValue;
						} else {
							// Horizontal delta is start minus current, so moving right increases
							// the value.
							float delta = touchStartX - event.getX();

							int width = this.thumbWidth;
							if(width == 0) {
								width = d.getIntrinsicWidth();
							}
							val = (-delta/(getTrackLength() - width)) + touchStartValue;
						}

						// The limit test runs on the unclamped value. setValueAndNotify then
						// clamps it to 0..1 and applies it without animation.
						final boolean limit = val <= 0f || val >= 1f;
						if(limit) {
							if(!atLimit && BuildFlags.hapticFeedback) {
								performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}
							atLimit = true;
						} else {
							atLimit = false;
						}

						setValueAndNotify(val, SET_IMMEDIATE, true, true);
					}
				}
			}
			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean upFromButton = event.getActionMasked() == MotionEvent.ACTION_UP;

				if(touchState == TOUCH_THUMB) {
					setThumbPressed(false);
					invalidate();
					if(pressFeedback != null) {
						pressFeedback.stopFeedback();
					}
				} else if(touchState == TOUCH_OUTSIDE) {
					setPressedState(false, 0, 0);
					super.onTouchEvent(event);
				} else if(touchState == TOUCH_TRACK) {
					// A track tap steps the value only on a real ACTION_UP. Cancel just releases
					// the pressed track.
					if(upFromButton){
						final Drawable d = thumb;
						if(d != null) {
							if(BuildFlags.hapticFeedback) {
								performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}

							final Rect bounds = d.getBounds();

							float val = Float.NaN;
							if(orientation == LinearLayout.VERTICAL) {
								float y = event.getY();
								if(y < bounds.top) {
									val = (drawnValue + 0.05f);
									// The step is snapped to the 0.05 grid. For example, from
									// drawnValue 0.37 a tap above the thumb gives 0.42, then
									// round(8.4)/20 = 0.40.
									val = Math.round(val*20f) / 20f;
								} else if(y > bounds.bottom) {
									val = (drawnValue - 0.05f);
									val = Math.round(val*20f) / 20f;
								}
							} else {
								float x = event.getX();
								if(x < bounds.left) {
									val = (drawnValue - 0.05f);
									val = Math.round(val*20f) / 20f;
								} else if(x > bounds.right) {
									val = (drawnValue + 0.05f);
									val = Math.round(val*20f) / 20f;
								}
							}
							// val stays NaN when the tap lands inside the thumb's span, and then
							// nothing is applied.
							if(!Float.isNaN(val)) {
								setValueAndNotify(val, SET_ANIMATED, true, true);
							}
						}
					}

					setTrackPressed(false);
				}

				// Every touch sequence ends back in TOUCH_NONE, whichever branch ran.
				touchState = TOUCH_NONE;

				if(upFromButton) {
					final ViewParent parent = getParent();
					if (orientation == LinearLayout.VERTICAL) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
					parent.requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		}

		return result;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// The drawables are shown only while both the changed ancestor visibility and this view's
		// own visibility are VISIBLE.
		boolean show = visibility == VISIBLE && getVisibility() == View.VISIBLE;

		final Drawable track = this.track;
		if(track != null) {
			track.setVisible(show, false);
		}

		final Drawable thumb = this.thumb;
		if(thumb != null) {
			thumb.setVisible(show, false);
		}

		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		// Actions the base class handles take priority. The slider's own actions apply only when
		// enabled and not locked.
		if(super.performAccessibilityAction(action, arguments)) {
			return true;
		}
		if(isEnabled()
			  && !isInteractionLocked()
			  ) {
			final float increment = 0.05f;

			switch(action){
				case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
					setValueAndNotify(drawnValue + increment, SET_IMMEDIATE, true, true);
					return true;
				}
				case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
					setValueAndNotify(drawnValue - increment, SET_IMMEDIATE, true, true);
					return true;
				}
				case android.R.id.accessibilityActionSetProgress: {
					// The requested progress is in the 0..100 range reported in the node's range info.
					if(arguments == null || !arguments.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
						return false;
					}
					// The argument is on the 0..100 scale reported in the range info. For example,
					// 30 becomes progress 0.3 and is clamped by setValueAndNotify.
					setValueAndNotify(arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) / 100f, SET_IMMEDIATE, true, true);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void setPressed(boolean pressed) {
		//ignore from parents
	}

	@Override
	public String toString() {
		return "LinearKnob ix=" + index+ " " + super.toString();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the thumb and track lets their invalidations and scheduled frames reach this
		// view.
		return (who != null && (who == thumb || who == track)) || super.verifyDrawable(who);
	}

	/**
	 * Sets the value programmatically without notification, with fromUser false.
	 */
	public final void setValue(float value, int touchType) {
		setValueAndNotify(value, touchType, false, false);
	}

	public final void setValueAndNotify(float val, int touchType, boolean fromUser, boolean notify) {
		ValueAnimatorListener animatorListener = this.animatorListener;

		// The equality test runs on the unclamped input. An equal value only builds the value text
		// the first time a label exists.
		if(this.value == val) {
			if(valueText == null && label != null) {
				refreshValueText(); // first lazy initialize
			}
		} else  {
			val = Math.min(1f, Math.max(0f, val));
			// Animation is used for SET_ANIMATED_ALWAYS, or for SET_ANIMATED while attached and
			// shown, and only for changes above 0.001 of the range.
			if((touchType == SET_ANIMATED_ALWAYS || touchType == SET_ANIMATED && isAttachedToWindow() && isShown())
					&& Math.abs(value - val) > 0.001f) { // animate
				if(animatorListener == null) {
					animatorListener = new ValueAnimatorListener();
					this.animatorListener = animatorListener;
				} else if(animatorListener.isRunning()) {
					// prevent animation jitter for same target
					if(Math.abs(animatorListener.getCurrentValue() - val) < 0.001f) {
						return;
					}
					animatorListener.cancel(); // cancel/replace animator
				}
				// The target and its text are updated before the animation starts. Listeners are
				// notified once with the final target, while animation steps apply without
				// notifying.
				this.value = val;
				refreshValueText();
				animatorListener.animateTo(
					  500L,
					  true,
					  false,
					  drawnValue,
					  val,
					  true,
					  100L
				);
				if(notify) {
					notifyValueChanged(val, fromUser);
				}
			} else {
				// The immediate path cancels any animation, so the drawn value cannot be
				// overwritten by stale animation steps.
				if(animatorListener != null){
					animatorListener.cancel();
				}
				this.value = val;
				refreshValueText();
				applyValue(val, fromUser, notify);
			}
		}
	}

	public void notifyValueChanged(float val, boolean fromUser) {
		// The value change is announced only when accessibility focus is on this view. Subclasses
		// can override this to receive changes.
		if(isAccessibilityFocused()) {
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		}
	}

	final void applyValue(float val, boolean fromUser, boolean notify) {
		if(drawnValue != val) {
			// Clamps again, since animation steps also arrive here. When the value is unchanged,
			// nothing is recomputed or redrawn.
			drawnValue = Math.min(1f, Math.max(0f, val));

			final int trackLen = getTrackLength();

			updateThumbPosition(trackLen);
			updateThumbBounds(trackLen);

			if(trackColors != null) {
				trackColors.setProgress(drawnValue, false);
			}
			if(shadowColors != null) {
				shadowColors.setProgress(drawnValue, false);
			}

			invalidate();

			if(notify) {
				notifyValueChanged(drawnValue, fromUser);
			}
		}
	}

	public final void setFormat(int format, float min, float max) {
		// The format parameters are applied only when the format id changes. Repeating the same id
		// with different min or max keeps the earlier range.
		if(formatType != format) {
			formatType = format;
			switch(format){
				case 1:
					// Format 1 shows one decimal over min..max, with step 0.5 and pivot 0. When 0
					// lies strictly inside the range, the midpoint of the slider shows 0.
					setLabelParams("%.1f", min, max, 0.5f);
					break;
				case 2:
					setLabelParams(getContext().getString(R.string.progress_dB), -100, 100, 0.5f);
					break;
				// Any other format clears the label, which hides the value text.
				default:
					setLabelParams(null, 0, 0, 0);
			}
		}
	}

	@Override
	public final void setValueFromText(String text) {
		if(!Utils.isEmpty(text)){
			// Accepts a decimal comma as well as a dot.
			text = text.replace(',', '.');
			try {
				float val = Float.parseFloat(text);
				// With a range set, the typed number is clamped to it and converted back to
				// progress. Without a range, the number is taken as raw progress and later clamped
				// to 0..1.
				if(rangeMin != Float.MAX_VALUE && maxValue != Float.MAX_VALUE) {
					// back transform
					val = Utils.clamp(val, rangeMin, maxValue);
					val = Utils.valueToProgress(val, rangeMin, maxValue, pivot, step);
				}

				// Float.parseFloat accepts "NaN" and "Infinity", so such inputs are filtered out
				// here. Unparsable text is silently ignored.
				if(!Float.isNaN(val) && Utils.isFinite(val)) {
					setValueAndNotify(val, SET_ANIMATED, true, true);
				}
			} catch(NumberFormatException e) {
			}
		}
	}

	/**
	 * Subclasses can return true to ignore new touches and refuse accessibility value actions.
	 */
	protected boolean isInteractionLocked() {
		return false;
	}

	/**
	 * Drives drawnValue between the old and new target through applyValue, without notifying on
	 * each step.
	 */
	public final class ValueAnimatorListener extends ValueAnimatorBase {
		private LinearKnob knob = LinearKnob.this;

		protected ValueAnimatorListener() {
		}

		@Override
		public final void onValueAnimated(double currentValue) {
			knob.applyValue((float) currentValue, false, false);
		}

		@Override
		public final void onAnimationEnd(boolean canceled) {
			// Lands exactly on targetValue when the animation completes; a canceled animation
			// stays where it was drawn.
			if(!canceled) {
				// targetValue comes from ValueAnimatorBase. Applying it at the end avoids stopping
				// short of the target on the last frame.
				knob.applyValue((float) targetValue, false, false);
			}
		}
	}
}
