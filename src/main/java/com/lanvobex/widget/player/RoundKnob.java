/*
 * Implements a rotary knob view whose position is a fraction from 0 to 1, drawn as a rotation
 * between startAngle and endAngle, with an optional coloured arc around the knob. Touch drags,
 * D-pad keys, trackball moves and accessibility actions all change the value through
 * setValueFromUser or updateValue. External callers go through setValueWithMode, which converts
 * the value with the current ValueMapper and may animate it with ValueAnimation, whose frames also
 * end in updateValue. updateValue clamps and step-rounds the value, refreshes the companion label,
 * arc colours and drawing, and tells the listener. onSizeChanged computes the drawable bounds,
 * centres and radii that onDraw and onTouchEvent depend on, so it must run before either gives
 * sensible results.
 */
package com.lanvobex.widget.player;

import app.activity.AppResources;
import app.activity.BuildFlags;
import app.activity.ColorStateHolder;
import app.activity.SceneController;
import app.activity.ValueAnimatorBase;
import app.activity.ValueMapper;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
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
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.NonOverlappingView;

import java.text.DecimalFormat;

public class RoundKnob extends NonOverlappingView implements KnobLabelAndValue.TextListener, ValueMapper {

	/**
	 * Only when this is true does the constructor read the arc shadow attributes, so shadowColors
	 * stays null and no shadow layer is drawn otherwise.
	 */
	static final boolean sSupportsRipple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && BuildFlags.isRippleSupported();

	/** Optional view shown by setResetVisible(true) and hidden by setResetVisible(false) */
	public View visibilityView;
	/**
	 * Companion views: if still null they are looked up by their attribute IDs in
	 * onAttachedToWindow, and setEnabled mirrors its state onto them.
	 */
	public View valueView;
	public View titleView;
	public View increaseView;
	public View decreaseView;

	/**
	 * Receives onValueChanged for every notified change and onChangesEnded when a touch drag that
	 * actually started is released.
	 */
	public OnValueChangeListener listener;

	/**
	 * Float.MAX_VALUE marks a range field as unset; formatValue snaps only when both rangeMin and
	 * rangeMax are set, and setResetVisible uses rangeBase only when set.
	 */
	public double rangeMin = Float.MAX_VALUE;
	public double rangeMax = Float.MAX_VALUE;
	public double rangeStep = Float.MAX_VALUE;
	public double rangeBase = Float.MAX_VALUE;

	// 0..1
	public double progress;
	/**
	 * Number of steps per unit of progress, applied as Math.round(v * stepSize) / stepSize; with
	 * 20, 0.437 becomes round(8.74) / 20 = 0.45. Zero turns rounding off.
	 */
	public double stepSize;

	/**
	 * Degrees; progress 0 draws at 30 and progress 1 at 330, a 300-degree travel, so progress 0.5
	 * sits at 180.
	 */
	private float startAngle = 30;
	private float endAngle = 330;

	/**
	 * Knob centre in view coordinates, including padding and content inset; used only for touch
	 * hit-testing.
	 */
	private float drawCenterX;
	private float drawCenterY;
	/**
	 * Half of the larger side of the knob bounds, never below 1; touches farther than this from
	 * the centre are ignored.
	 */
	private float knobRadius;
	/**
	 * Centre in content coordinates after onDraw translates the canvas; pivot for rotating the
	 * knob and indicator.
	 */
	private float centerX;
	private float centerY;
	Drawable knobDrawable;
	private Drawable indicatorDrawable;

	private float indicatorScale;
	/**
	 * snapPoint is a detent position in 0..1 progress; atDetent makes the haptic tap fire once on
	 * entering it rather than on every move.
	 */
	public boolean hasSnapPoint;
	public double snapPoint;
	private boolean atDetent;
	private boolean rotateDrawable;

	/**
	 * Raw position as dragged or set, 0..1; progress is what is drawn and labelled, and differs
	 * from this only while a drag is held at the snap point.
	 */
	private double value;
	/**
	 * Radius of a dead zone around the centre where the touch angle is unstable; downs inside it
	 * are rejected and moves inside it are skipped.
	 */
	private int touchRadius;

	/**
	 * Sum of horizontal trackball motion while pressed, used to drop mostly sideways moves.
	 */
	private float trackballAccum = 0;
	/**
	 * Vector from the centre to the last handled touch; each move measures its angle from here and
	 * then replaces it with moveVector.
	 */
	private final PointF downVector = new PointF();
	private final PointF moveVector = new PointF();
	/**
	 * Set once a drag reaches 0 or 1 so the limit haptic fires only once until the value moves
	 * back inside.
	 */
	private boolean atLimit = false;

	private boolean tracking = false;

	/**
	 * Angle the arc path was last built for; Float.MAX_VALUE forces a rebuild, which onSizeChanged
	 * uses after bounds change.
	 */
	private float lastAngle = Float.MAX_VALUE;

	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; drawableStateChanged reports
	 * window focus only while set.
	 */
	private boolean attached;

	/**
	 * Makes the first window-focus change jump drawables to their state once, skipping state
	 * animations on first show.
	 */
	private boolean focusJumped;
	private int decreaseViewId;
	private int increaseViewId;
	private int titleViewId;
	private int valueViewId;

	/**
	 * Defaults to this view's own identity mapping; setValueMapper(null) restores it.
	 */
	private ValueMapper valueMapper = this;
	private DecimalFormat decimalFormat;
	/**
	 * -1 means getText2 uses up to 4 fraction digits.
	 */
	public int fractionDigits = -1;

	public RoundKnob(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * Reads styled attributes, installs the knob and indicator drawables, and builds the arc paint
	 * and colour holders only when an arc colour and a positive stroke width are given.
	 */
	public RoundKnob(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		{
			R.styleable styleable = AppResources.ResourceIds.styleables;
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundKnob, defStyleAttr, defStyleRes);
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				// Installs the knob drawable the way a setter would: detach any previous one,
				// register this view as callback, sync state and visibility, then mutate so state
				// changes here do not spread to other users of the same resource.
				Drawable d = ta.getDrawable(0); // styleable.RoundKnob_knobDrawable
				if (d != knobDrawable) {
					if (knobDrawable != null) {
						final Drawable old = knobDrawable;
						if (isAttachedToWindow()) {
							old.setVisible(false, false);
						}
						old.setCallback(null);
						unscheduleDrawable(old);
					}
					knobDrawable = d;
					if (d != null) {
						if (knobDrawable instanceof RippleDrawable) {
							Utils.configureRipple((RippleDrawable)knobDrawable);
						}
						d.setCallback(this);
						if (d.isStateful()) {
							d.setState(getDrawableState());
							jumpDrawablesToCurrentState();
						}
						if (isAttachedToWindow()) {
							d.setVisible(getWindowVisibility() == VISIBLE && isShown(), false);
						}
						knobDrawable = d.mutate();
					}
					invalidate();
				}
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				// Same install steps for the indicator, without mutate or a state jump.
				Drawable d = ta.getDrawable(1); // styleable.RoundKnob_indicatorDrawable
				if (d != indicatorDrawable) {
					if (indicatorDrawable != null) {
						final Drawable old = indicatorDrawable;
						if (isAttachedToWindow()) {
							old.setVisible(false, false);
						}
						old.setCallback(null);
						unscheduleDrawable(old);
					}
					indicatorDrawable = d;
					if (indicatorDrawable != null) {
						d.setCallback(this);
						if (d.isStateful()) {
							d.setState(getDrawableState());
						}
						if (isAttachedToWindow()) {
							d.setVisible(getWindowVisibility() == VISIBLE && isShown(), false);
						}
					}
					invalidate();
				}
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				indicatorScale = ta.getFloat(2, 1.f); // styleable.RoundKnob_indicatorScale
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				// hasValue tells an absent snap point from one set to 0, so hasSnapPoint is only
				// true when the attribute exists.
				if (ta.hasValue(4) /* styleable.RoundKnob_snapPoint */) {
					hasSnapPoint = true;
					R.styleable styleable3 = AppResources.ResourceIds.styleables;
					snapPoint = ta.getFloat(4 /* styleable.RoundKnob_snapPoint */, 0);
				}
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				rotateDrawable = ta.getBoolean(3 /* styleable.RoundKnob_rotateKnobDrawable */, false);
			}

			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				decreaseViewId = ta.getResourceId(5 /* styleable.RoundKnob_decreaseView */, 0);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				increaseViewId = ta.getResourceId(6 /* styleable.RoundKnob_increaseView */, 0);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				titleViewId = ta.getResourceId(7 /* styleable.RoundKnob_titleView */, 0);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				valueViewId = ta.getResourceId(13 /* styleable.RoundKnob_valueView */, 0);
			}

			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				// May be null, in which case formatValue falls back to Double.toString.
				valueFormat = ta.getString(8 /* styleable.RoundKnob_valueFormat */);
			}

			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				stepSize = ta.getFloat(14 /* styleable.RoundKnob_stepSize */, 0);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				// The Float.MAX_VALUE default keeps the unset sentinel when the attribute is
				// missing.
				rangeMin = ta.getFloat(9 /* styleable.RoundKnob_rangeMin */, Float.MAX_VALUE);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				rangeMax = ta.getFloat(10 /* styleable.RoundKnob_rangeMax */, Float.MAX_VALUE);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				rangeStep = ta.getFloat(11 /* styleable.RoundKnob_rangeStep */, Float.MAX_VALUE);
			}
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				rangeBase = ta.getFloat(12 /* styleable.RoundKnob_rangeBase */, Float.MAX_VALUE);
			}
			{ // Arc
				{
					R.styleable styleable2 = AppResources.ResourceIds.styleables;
					ColorStateList arcColor = ta.getColorStateList(15 /* styleable.RoundKnob_arcColor */);
					// Without an arc colour, or with a zero stroke width, arcPath, arcPaint and
					// arcColors stay null and onDraw skips the arc entirely.
					if (arcColor != null) {
						{
							R.styleable styleable3 = AppResources.ResourceIds.styleables;
							final int arcStrokeWidth = ta.getDimensionPixelSize(18 /* styleable.RoundKnob_arcStrokeWidth */, 0);
							if (arcStrokeWidth > 0) {
								{
									R.styleable styleable3_2 = AppResources.ResourceIds.styleables;
									ColorStateList arcTrackColor = ta.getColorStateList(17 /* styleable.RoundKnob_arcTrackColor */);
									{
										R.styleable styleable3_3 = AppResources.ResourceIds.styleables;
										ColorStateList arcHighlightColor = ta.getColorStateList(16 /* styleable.RoundKnob_arcHighlightColor */);

										{
											R.styleable styleable3_4 = AppResources.ResourceIds.styleables;
											arcOffset = ta.getFloat(24 /* styleable.RoundKnob_arcOffset */, 0);
										}
										// Holder arguments are the base, highlight and track
										// colours, in that order.
										arcColors = new ColorStateHolder(this, arcColor, arcHighlightColor, arcTrackColor);
									}
								}
								arcPath = new Path();
								arcPaint = new Paint();
								arcPaint.setAntiAlias(true);
								arcPaint.setStyle(Paint.Style.STROKE);
								arcPaint.setStrokeWidth(arcStrokeWidth);
								// Butt caps end the stroke exactly at the start and sweep angles
								// instead of extending past them.
								arcPaint.setStrokeCap(Paint.Cap.BUTT);
								{
									{
										R.styleable styleable4 = AppResources.ResourceIds.styleables;
										arcInset = ta.getDimensionPixelOffset(19 /* styleable.RoundKnob_arcInset */, 0);
									}
									if (sSupportsRipple) {
										{
											R.styleable styleable5 = AppResources.ResourceIds.styleables;
											ColorStateList shadowColor = ta.getColorStateList(20 /* styleable.RoundKnob_arcShadowColor */);
											if (shadowColor != null) {
												{
													R.styleable styleable2_2 = AppResources.ResourceIds.styleables;
													shadowRadius = ta.getDimensionPixelSize(23 /* styleable.RoundKnob_arcShadowRadius */, 0);
													if (shadowRadius > 0) {
														{
															R.styleable styleable2_3 = AppResources.ResourceIds.styleables;
															ColorStateList shadowHighlightColor = ta.getColorStateList(22 /* styleable.RoundKnob_arcShadowHighlightColor */);
															{
																R.styleable styleable2_4 = AppResources.ResourceIds.styleables;
																ColorStateList shadowTrackColor = ta.getColorStateList(21 /* styleable.RoundKnob_arcShadowTrackColor */);

																shadowColors = new ColorStateHolder(this, shadowColor, shadowTrackColor, shadowHighlightColor);
															}
														}
													}
												}
											}
										}
									}
									// Reserves room for the arc around the knob on every side; an
									// inset of 4 and a stroke of 6 shrink the knob by 10 px per
									// side. If an arc colour is set but the stroke is 0,
									// contentInset stays 0.
									contentInset = arcInset + arcStrokeWidth;
								}
							}
						}
					} else {
						{
							R.styleable styleable2_2 = AppResources.ResourceIds.styleables;
							// Without an arc, the inset comes straight from its own attribute.
							contentInset = ta.getDimensionPixelSize(25 /* styleable.RoundKnob_contentInset */, 0);
						}
					}
				}
			}
			// Format
			{
				R.styleable styleable2 = AppResources.ResourceIds.styleables;
				fractionDigits = ta.getInteger(26 /* styleable.RoundKnob_fractionDigits */, -1);
			}
			// Every attribute is read before this; the TypedArray must not be used afterwards.
			ta.recycle();
		}

		// Focusable so the D-pad handling in onKeyDown and onKeyUp can reach it.
		setFocusable(true);
		setOutlineProvider(outlineProvider);
		// One interpolator shared by every ValueAnimation this view creates or reuses.
		animInterpolator = new DecelerateInterpolator(2f);

		// Only an unspecified importance is raised, so an explicit choice in layout or code is
		// kept.
		if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}
	}

	/**
	 * Writes text to the value view according to its type; KnobLabelAndValue gets its field set
	 * and is invalidated since it draws the text itself. Any other type is left unchanged.
	 */
	private void setLabelText(String text) {
		View view2 = valueView;
		if (view2 != null) {
			if (view2 instanceof FastTextView) {
				((FastTextView)view2).setTextWithMode(text, 1);
			} else if (view2 instanceof TextView) {
				((TextView)view2).setText(text);
			} else if (view2 instanceof KnobLabelAndValue) {
				KnobLabelAndValue labelView = (KnobLabelAndValue)view2;
				labelView.valueText = text;
				labelView.invalidate();
			}
		}
	}

	/**
	 * Converts progress, not value, through the mapper, so during a detent the label shows the
	 * snap point.
	 */
	private void refreshLabel(boolean withFlush) {
		double value2 = valueMapper.toValue(progress, withFlush);
		setLabelText(valueMapper.formatValue(getResources(), value2));
	}

	private String valueFormat;

	private final static float distance(float x1, float y1, float x2, float y2) {
		final float dx = x2 - x1;
		final float dy = y2 - y1;
		return (float)Math.sqrt(dx * dx + dy * dy);
	}

	private ValueAnimation animation;
	private final TimeInterpolator animInterpolator;

	/**
	 * Stops any running animation first so its later frames cannot overwrite the user's change,
	 * then updates with step rounding and notification. The argument is already in 0..1 and skips
	 * the mapper.
	 */
	private void setValueFromUser(double value) {
		if (animation != null) {
			animation.stop();
		}
		updateValue(value, value, true, true, true, false);
	}

	private void setChildrenEnabled(boolean enabled) {
		if (increaseView != null) {
			increaseView.setEnabled(enabled);
		}

		if (decreaseView != null) {
			decreaseView.setEnabled(enabled);
		}

		if (titleView != null) {
			titleView.setEnabled(enabled);
		}

		if (valueView != null) {
			valueView.setEnabled(enabled);
		}
	}

	/**
	 * Returns progress when a snap point exists, so a value held at the detent reads as the snap
	 * point.
	 */
	public final double getDisplayValue() {
		return hasSnapPoint ? progress : value;
	}

	/**
	 * Returns the mapped value, not raw progress: the detent-aware position passed through the
	 * mapper's toValue.
	 */
	public final double getProgress() {
		return valueMapper.toValue(hasSnapPoint ? progress : value, false);
	}

	// TextListener impl
	@Override public final String getText2() {
		String rv;
		final double value2 = valueMapper.toValue(progress, false);
		if (valueMapper.isIntegral()) {
			rv = String.valueOf(Math.round(value2));
		} else {
			DecimalFormat df = decimalFormat;
			if (df == null) {
				df = new DecimalFormat("#.####");
				decimalFormat = df;
			}
			df.setMaximumFractionDigits(fractionDigits != -1? fractionDigits : 4);

			rv = df.format(value2);
		}
		return rv;
	}

	/**
	 * Hook for subclasses; returning true also makes performAccessibilityAction refuse value
	 * changes.
	 */
	protected boolean shouldIgnoreTouch() {
		return false;
	}

	/**
	 * Checks if there's a custom value mapper
	 *
	 * @return true if there's a custom value mapper set
	 */
	public final boolean hasCustomMapper() {
		return valueMapper != this;
	}

	/**
	 * Forwards the touch point so ripple-style drawables centre their effect under the finger.
	 */
	@Override public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);

		if (knobDrawable != null) {
			knobDrawable.setHotspot(x, y);
		}
		if (indicatorDrawable != null) {
			indicatorDrawable.setHotspot(x, y);
		}
	}

	/**
	 * Pushes the view state to both drawables and to the arc and shadow colour holders along with
	 * progress and focus, and invalidates only if one of them reports a change.
	 */
	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();
		final int[] drawableState = getDrawableState();
		boolean changes = false;
		if (knobDrawable != null) {
			changes |= knobDrawable.setState(drawableState);
		}
		Drawable indicator = indicatorDrawable;
		if (indicator != null && indicator.isStateful()) {
			changes |= indicator.setState(drawableState);
		}
		final boolean focused = attached && hasWindowFocus();
		if (arcColors != null) {
			changes |= arcColors.updateState(drawableState, (float)progress, focused);
		}
		if (shadowColors != null) {
			changes |= shadowColors.updateState(drawableState, (float)progress, focused);
		}
		if (changes) {
			invalidate();
		}
	}

	/**
	 * Reported as a SeekBar so accessibility services present the knob as a slider.
	 */
	@Override public CharSequence getAccessibilityClassName() {
		return SeekBar.class.getName();
	}

	/**
	 * Skips drawable and arc colour transitions and snaps them straight to the current state.
	 */
	@Override public void jumpDrawablesToCurrentState () {
		super.jumpDrawablesToCurrentState();
		if (knobDrawable != null) {
			Utils.jumpToCurrentState(knobDrawable);
		}
		if (indicatorDrawable != null) {
			Utils.jumpToCurrentState(indicatorDrawable);
		}
		if (arcColors != null) {
			arcColors.jumpToCurrent();
		}
		if (shadowColors != null) {
			shadowColors.jumpToCurrent();
		}
	}

	/**
	 * IDs are looked up in the parent's hierarchy, so companion views must live under the same
	 * parent, and the parent must be a ViewGroup for the cast. Views assigned in code before
	 * attachment are kept.
	 */
	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final ViewGroup parent = (ViewGroup)getParent();
		if (decreaseView == null && decreaseViewId != 0) {
			decreaseView = parent.findViewById(decreaseViewId);
		}
		if (increaseView == null && increaseViewId != 0) {
			increaseView = parent.findViewById(increaseViewId);
		}
		if (titleView == null && titleViewId != 0) {
			titleView = parent.findViewById(titleViewId);
		}
		if (valueView == null && valueViewId != 0) {
			valueView = parent.findViewById(valueViewId);
		}
		setChildrenEnabled(isEnabled());
		refreshLabel(false);

		// Set before refreshDrawableState so drawableStateChanged can report window focus to the
		// colour holders.
		attached = true;
		refreshDrawableState();
	}

	@Override public void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

	private int arcInset;
	private int shadowRadius;
	private float arcOffset;
	private Path arcPath;
	private Paint arcPaint;
	private ColorStateHolder arcColors;
	private ColorStateHolder shadowColors;
	/**
	 * Package-visible because outlineProvider offsets the outline by it.
	 */
	float contentInset;

	/**
	 * Translates the canvas into the content area so drawable bounds from onSizeChanged apply
	 * directly, then draws the arc, the knob and finally the rotated indicator.
	 */
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final double progress2 = progress;

		// Progress 0.25 gives 0.25 * 300 + 30 = 105 degrees.
		final float angle = (float)(progress2 * (endAngle - startAngle) + startAngle);

		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();

		final int offsetX = (int)(paddingLeft + contentInset), offsetY = (int)(paddingTop + contentInset);

		final Drawable d = this.knobDrawable;
		final Paint arcPaint = this.arcPaint;
		final Path arcPath = this.arcPath;

		canvas.translate(offsetX, offsetY);

		final ColorStateHolder arcColors = this.arcColors;
		if (arcPath != null && d != null && arcPaint != null && arcColors != null) {
			arcPaint.setColor(arcColors.color);
			final ColorStateHolder shadowColors = this.shadowColors;
			if (shadowColors != null) {
				arcPaint.setShadowLayer(shadowRadius, 0, 0, shadowColors.color);

			}

			// The path is rebuilt only when the angle changes, since rewinding and re-adding the
			// arc on every frame is unnecessary.
			if (lastAngle != angle) {
				lastAngle = angle;

				arcPath.rewind();
				final Rect bounds = d.getBounds();
				float halfWidth = arcPaint.getStrokeWidth() / 2f;
				// Path arcs start at 3 o'clock, so adding 90 measures knob angles from 6 o'clock.
				// The arc begins at fraction arcOffset of the travel; with arcOffset 0.5 and
				// progress 0.25, start is 30 + 90 + 150 = 270 and sweep is -75, drawn backwards.
				float offset = startAngle + 90 + arcOffset * (endAngle - startAngle);
				float sweep = (float)(progress2 - arcOffset) * (endAngle - startAngle);
				// The oval is grown by half the stroke plus arcInset so the stroke lies outside
				// the knob bounds.
				arcPath.addArc(bounds.left - halfWidth - arcInset, bounds.top - halfWidth - arcInset,
						bounds.right + halfWidth + arcInset, bounds.bottom + halfWidth + arcInset, offset, sweep);
			}

			canvas.drawPath(arcPath, arcPaint);
		}

		if (d != null) {
			if (rotateDrawable) {
				canvas.save();
				// Subtracting startAngle leaves the drawable unrotated at progress 0 and turns it
				// by up to 300 degrees at progress 1.
				canvas.rotate(angle - startAngle /* compensate for startAngle offset */, centerX, centerY);
				d.draw(canvas);
				canvas.restore();
			} else {
				d.draw(canvas);
			}
		}

		final Drawable id = indicatorDrawable;
		if (id != null) {
			// The indicator turns by the full angle about the content centre; since it is laid out
			// at the bottom of the knob, progress 0 puts it 30 degrees clockwise from straight
			// down.
			canvas.rotate(angle, centerX, centerY);
			id.draw(canvas);
		}
	}

	@Override public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			event.setClassName(getAccessibilityClassName());
		}

		// Reports the value as one of 100 items; a value of 0.437 becomes index 44.
		event.setItemCount(100);
		event.setCurrentItemIndex((int)Math.round(value * 100));
	}

	@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			info.setClassName(getAccessibilityClassName());
		}

		info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, 100, (float)Math.round(value * 100)));

		if (isEnabled()) {
			final double v = value;
			// Scroll actions are offered only in the directions the value can still move.
			if (v < 1) {
				info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
			}
			if (v > 0) {
				info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
			}
		}

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
		}

	}

	/**
	 * Up and down nudge the value by 0.01 only while pressed; otherwise they fall to the default
	 * handling so focus can move on. Enter-like keys are consumed here and acted on in onKeyUp.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rv = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: {
			if (isPressed()) {
				setValueFromUser(value + .01);
			} else {
				rv = super.onKeyDown(keyCode, event);
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			if (isPressed()) {
				setValueFromUser(value - .01);
			} else {
				rv = super.onKeyDown(keyCode, event);
			}
			break;
		}
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			break;
		default:
			rv = super.onKeyDown(keyCode, event);
			break;
		}

		return rv;
	}

	/**
	 * When not pressed, D-pad up and down fall through to the default case. Each enter-like key
	 * release toggles the pressed state, so one press starts adjusting and the next stops it.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rv = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (isPressed()) {
					break;
				}
			default:
				rv = super.onKeyUp(keyCode, event);
				break;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: {
				final boolean pressed = !isPressed();
				setPressed(pressed);
				invalidate();
				break;
			}
		}
		return rv;

	}

	/**
	 * With a knob drawable of positive intrinsic size the request is that size plus padding;
	 * otherwise a square of the smaller offered size.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable d = knobDrawable;
		if (d != null) {
			final int intrinsicWidth = d.getIntrinsicWidth();
			final int intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0) {
				int w = intrinsicWidth + getPaddingLeft() + getPaddingRight();
				int h = intrinsicHeight + getPaddingTop() + getPaddingBottom();
				setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
				return;
			}
		}
		final int hSize = MeasureSpec.getSize(widthMeasureSpec);
		final int vSize = MeasureSpec.getSize(heightMeasureSpec);
		final int size = Math.min(hSize, vSize);

		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	/**
	 * Lays out the knob in the area left after padding and contentInset; a 120 px width with 10 px
	 * padding each side and contentInset 10 leaves diameterX 80 and centerX 40.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();

		final int workingWidth = w - (paddingLeft + getPaddingRight());
		final int workingHeight = h - (paddingTop + getPaddingBottom());

		final int diameterX = (int)(workingWidth - (contentInset * 2f));
		final int diameterY = (int)(workingHeight - (contentInset * 2f));

		// Forces onDraw to rebuild the arc for the new bounds.
		lastAngle = Float.MAX_VALUE;

		centerX = diameterX / 2f;
		centerY = diameterY / 2f;

		float density = getResources().getDisplayMetrics().density;

		// 1% of the content width scaled by density, rounded; 80 px at density 2 gives (int)(1.6 +
		// 0.5) = 2 px.
		touchRadius = (int)(.01 /* fraction of the diameter, from the center */ * diameterX * density + .5);

		final Drawable d = knobDrawable;
		if (d != null) {
			final int intrinsicWidth = d.getIntrinsicWidth();
			final int intrinsicHeight = d.getIntrinsicHeight();
			// Fits the drawable to the content box keeping its aspect, centred along the longer
			// axis; a 100 by 80 box with aspect 1 gives an 80 by 80 drawable at tx 10.
			float aspect = intrinsicWidth / (float)intrinsicHeight;

			int tx = 0, ty = 0, tw = diameterX, th = diameterY;

			if (diameterX > diameterY) {
				tw = (int)(aspect * diameterY);
				tx = (diameterX - tw) / 2;
			} else {
				th = (int)(diameterX / aspect);
				ty = (diameterY - th) / 2;
			}

			final Rect bounds = Utils.TMP_RECT;
			bounds.set(tx, ty, tx + tw, ty + th);

			d.setBounds(bounds);
			drawCenterX = bounds.exactCenterX();
			drawCenterY = bounds.exactCenterY();
			// Half of the larger side, at least 1, so a touch anywhere on the drawn knob passes
			// the outer hit test.
			knobRadius = Math.max(bounds.width(), bounds.height());
			knobRadius = knobRadius / 2f;
			knobRadius = Math.max(1f, knobRadius);

			// Converted to view coordinates to match MotionEvent positions.
			drawCenterX += paddingLeft + contentInset;
			drawCenterY += paddingTop + contentInset;
			final Drawable id = indicatorDrawable;
			if (id != null) {
				final Rect padding = Utils.TMP_RECT2;
				id.getPadding(padding);

				// The indicator's size and top padding are scaled by indicatorScale; it is centred
				// horizontally with its box ending that scaled padding above the knob's bottom, so
				// rotation swings it around the centre.
				final float scaledWidth = id.getIntrinsicWidth() * indicatorScale;
				final float scaledHeight = id.getIntrinsicHeight() * indicatorScale;
				final float scaledTopPadding = padding.top * indicatorScale;
				int left = Math.round(bounds.centerX() - scaledWidth / 2f);
				int top = Math.round(bounds.bottom - scaledHeight - scaledTopPadding);
				id.setBounds(left, top, Math.round(left + scaledWidth), Math.round(top + scaledHeight));
			}
		} else {
			drawCenterX = diameterX / 2f;
			drawCenterY = diameterY / 2f;
			// Without a knob drawable the radius is half the smaller content side.
			knobRadius = Math.min(drawCenterX, drawCenterY);
			knobRadius = Math.max(1f, knobRadius);
			drawCenterX += paddingLeft;
			drawCenterY += paddingTop;
		}
	}

	/**
	 * Handled only with both drawables and when enabled; otherwise false lets the event pass on.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		boolean rv = false;
		if (knobDrawable != null && indicatorDrawable != null && isEnabled()) {
			final float x = event.getX();
			final float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (shouldIgnoreTouch()) {
					return rv;
				}
				float distance = distance(drawCenterX, drawCenterY, x, y);
				// Downs are accepted only in the ring between touchRadius and knobRadius; with a
				// radius of 40, a touch 50 px from the centre is ignored.
				if (distance < touchRadius || distance > knobRadius) {
					return rv;
				}

				drawableHotspotChanged(x, y);

				// Keeps scrolling parents from stealing the drag once the knob has been grabbed.
				getParent().requestDisallowInterceptTouchEvent(true);

				setPressed(true);
				tracking = true;
				downVector.set(event.getX() - drawCenterX, event.getY() - drawCenterY);
				invalidate();
				rv = true;
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// onChangesEnded fires only if a drag was started by an accepted down.
				getParent().requestDisallowInterceptTouchEvent(false);
				if (tracking) {
					setPressed(false);
					tracking = false;
					if (listener != null) {
						listener.onChangesEnded(this);
					}
				}
				invalidate();
				rv = true;
				break;
			case MotionEvent.ACTION_MOVE: {
				if (tracking) {
					// Moves inside the dead zone are skipped without updating downVector, so the
					// next move outside measures from the last good point.
					if (distance(drawCenterX, drawCenterY, x, y) >= touchRadius) {
						drawableHotspotChanged(x, y);

						moveVector.set(x - drawCenterX, y - drawCenterY);
						PointF dv = downVector;
						PointF mv = moveVector;
						// Signed angle between the previous and the current touch vectors, in degrees
						double angle = 57.29577951308232 * Math.atan2(dv.x * mv.y - dv.y * mv.x, dv.x * mv.x + dv.y * mv.y);
						// With screen y pointing down, positive angles are clockwise; from (0,10)
						// to (-10,0) the raw angle is 90, clamped to 30, then divided by 300 to
						// give a step of +0.1.
						angle = Math.min(Math.max(angle, -30), 30) / (endAngle - startAngle);
						double newValue = value + angle;
						double valueToNotify = newValue;
						// Values at or past a limit are left for updateValue to clamp; only the
						// first arrival triggers haptics.
						if (newValue <= 0 || newValue >= 1) {
							if (atLimit == false) { // Beyond limits
								atLimit = true;
								if (BuildFlags.hapticFeedback) {
									performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
								}
							}
						} else {
							atLimit = false;
							if (hasSnapPoint) {
								// Within 0.01 of the snap point the drawn progress is pinned there
								// while value keeps moving; with snapPoint 0.5 a drag to 0.507
								// still draws 0.5 until it leaves the window.
								if (newValue >= snapPoint - 0.01 && newValue <= snapPoint + 0.01) {
									valueToNotify = snapPoint;
									if (atDetent == false) {
										if (BuildFlags.hapticFeedback) {
											performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
										}
										atDetent = true;
									}
								} else {
									if (atDetent) {
										atDetent = false;
									}
								}
							}
						}
						// No step rounding during a drag; the last flag reaches the mapper as
						// withFlush through refreshLabel.
						updateValue(newValue, valueToNotify, true, true, false, true);
						// Makes rotation incremental: the next move is measured from this one, not
						// from the original down.
						dv.set(mv);
					}

				}
			}
			break;
			default:
				break;
			}
			// Any event reaching here while enabled with both drawables is consumed.
			rv = true;
		}
		return rv;
	}

	/**
	 * Programmatic change: fromUser is false. animate is 0 for immediate, 1 to animate only when
	 * attached and shown, 2 to always animate.
	 */
	public final void setValue(double value, int animate, boolean notifyListener) {
		setValueWithMode(value, animate, false, notifyListener);
	}

	/**
	 * The value goes through the mapper's toProgress first. When animating, the step-rounded
	 * target is skipped if a running animation already heads there, set at once if it is within
	 * 0.01 of the current value, and animated otherwise.
	 */
	public final void setValueWithMode(final double v, final int animate, boolean fromUser, boolean notify) {
		final double value2 = valueMapper.toProgress(v);

		final ValueAnimation anim = animation;
		boolean mayAnimate = false;
		if (animate == 2) {
			mayAnimate = true;
		} else if (animate == 1) {
			mayAnimate = isAttachedToWindow() && isShown();
		}
		if (mayAnimate) {
			double targetValue = Utils.roundValue(stepSize != 0 ? Math.round(value2 * stepSize) / stepSize : value2);
			// A running animation to the same target is left alone, so repeated calls do not
			// restart it.
			if (anim == null || !anim.isRunning() || targetValue != anim.getTarget()) {
				final double delta = Math.abs(value - targetValue);
				if (delta != 0) {
					if (anim != null && anim.isRunning()) {
						anim.stop();
					}
					if (delta <= 0.01) {
						if (anim != null) {
							anim.stop();
						}
						updateValue(targetValue, targetValue, fromUser, notify, false, false);
					} else {
						// 90 or 400 ms
						long duration = delta <= 0.05 ? 90 : 400;

						ValueAnimation animation2;
						if (anim == null) {
							animation2 = this.animation = new ValueAnimation();
							animation2.interpolator = animInterpolator;
						} else {
							if (anim.isRunning()) {
								anim.stop();
							} else {
								// Reuse, but make sure the interpolator is set
								anim.interpolator = animInterpolator;
							}
							animation2 = anim;
						}
						// Captured before the notify branch overwrites value, so the animation
						// starts from where the knob is drawn.
						double fromValue = value;

						// With notify, the listener learns the final value at once; the
						// animation's frame and end updates never notify, so the listener hears
						// once per change.
						if (notify) {
							progress = targetValue;
							value = targetValue;
							notifyValueChanged(value, fromUser);
						}
						animation2.fromUser = fromUser;

						animation2.start(duration, true, false, fromValue, targetValue, false, 0L);
					}
				}
			}
		} else {
			if (anim != null) {
				anim.stop();
			}
			// Immediate path rounds to stepSize and clamps in updateValue.
			updateValue(value2, value2, fromUser, notify, true, false);
		}
	}

	public void notifyValueChanged(double value, boolean fromUser) {
		if (listener != null) {
			listener.onValueChanged(this, value, fromUser);
		}
		// Selection events are sent only while the knob has accessibility focus, so screen readers
		// announce changes the user is tracking.
		if (isAccessibilityFocused()) {
			// For accessibility
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		}
	}

	/**
	 * newValue becomes value after optional step rounding and clamping to 0..1; progress2 becomes
	 * progress after clamping. Nothing happens unless value changes, so a call that alters only
	 * progress2 is dropped.
	 */
	final void updateValue(final double newValue, double progress2, boolean fromUser, boolean notify, boolean snap, boolean skipListeners) {
		double newProgress;

		// With stepSize 10 and snap, 1.04 rounds to round(10.4) / 10 = 1.0 and stays 1 after
		// clamping.
		double snappedValue = Math.max(0, Math.min(1, (snap && stepSize != 0) ? Math.round(newValue * stepSize) / stepSize : newValue));
		newProgress = Math.max(0, Math.min(1, progress2));
		if (value != snappedValue) {

			value = snappedValue;
			progress = newProgress;

			refreshLabel(skipListeners);

			if (arcColors != null) {
				arcColors.setProgress((float)newProgress, false);
			}
			if (shadowColors != null) {
				shadowColors.setProgress((float)newProgress, false);
			}
			invalidate();
			if (notify) {
				notifyValueChanged(snappedValue, fromUser);
			}
		}
	}

	/**
	 * Showing resets the knob to rangeBase, or 0 when unset, and notifies the listener; rangeBase
	 * passes through the mapper like any external value.
	 */
	protected final void setResetVisible(boolean visible, boolean animate) {
		if (visible) {
			if (rangeBase != Float.MAX_VALUE) {
				setValue(rangeBase, animate ? 1 : 0, true);
			} else {
				setValue(0, animate ? 1 : 0, true);
			}
			if (visibilityView != null) {
				visibilityView.setVisibility(VISIBLE);
			}
		} else if (visibilityView != null) {
			visibilityView.setVisibility(GONE);
		}
	}

	@Override protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Drawables are visible only when both the changed view and this view are VISIBLE, then
		// jump to state to avoid stale transitions.
		final boolean visible = visibility == VISIBLE && getVisibility() == VISIBLE;
		if (indicatorDrawable != null) {
			indicatorDrawable.setVisible(visible, false);
		}
		if (knobDrawable != null) {
			knobDrawable.setVisible(visible, false);
		}

		jumpDrawablesToCurrentState();
	}

	@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (!focusJumped) {
			focusJumped = true;
			jumpDrawablesToCurrentState();
		}
	}

	/**
	 * Trackball moves adjust the value only while pressed: moving up (negative y) raises it by y /
	 * 16. Once sideways motion adds up to 0.5 or more, moves go to default handling and the sum
	 * resets.
	 */
	@Override public boolean onTrackballEvent(MotionEvent event) {
		if (knobDrawable == null || indicatorDrawable == null || !isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			if (isPressed()) {
				trackballAccum += event.getX();
				// Prevents trackball movements from causing movements in an unwanted direction
				if (Math.abs(trackballAccum) < 0.5f) {
					setValueFromUser(value - (event.getY() / 16.0));
					return true;
				}
			}
			break;
		}
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		default:
			break;
		}

		trackballAccum = 0;
		return super.onTrackballEvent(event);
	}

	/**
	 * The base class gets first try; otherwise scrolling moves by 0.05 and set-progress scales the
	 * 0..100 argument to 0..1, all refused when disabled or ignoring touch.
	 */
	@Override public boolean performAccessibilityAction(int action, Bundle arguments) {
		if (!super.performAccessibilityAction(action, arguments)) {
			if (!isEnabled() || shouldIgnoreTouch()) {
				return false;
			}
			switch (action) {
			case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
				setValueFromUser(value + .05);
				return true;
			}
			case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
				setValueFromUser(value - .05);
				return true;
			}
			case android.R.id.accessibilityActionSetProgress: {
				// The requested progress is in the 0..100 range reported in the node's range info.
				if (arguments == null || !arguments.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
					return false;
				}
				setValueFromUser(arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) / 100.0);
				return true;
			}
			}
		} else {
			return true;
		}
		return false;
	}

	@Override public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setChildrenEnabled(enabled);
	}

	/**
	 * Mirrors pressed onto the value view and asks the scene controller, if any, to retint it
	 * using a one-entry state array: the pressed state ID, or 0 when released. Utils.TMP_STATE is
	 * a shared scratch array.
	 */
	@Override public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		final View v = valueView;
		if (v != null) {
			if (v instanceof KnobLabelAndValue) {
				((KnobLabelAndValue)v).setPressedState(pressed);
			}
			final SceneController controller = SceneController.Registry.find(this);
			if (controller != null) {
				int[] states = Utils.TMP_STATE;
				int state;
				if (pressed) {
					R.id ids = AppResources.ResourceIds.ids;
					state = R.id.viewState_pressed;
				} else {
					state = 0;
				}
				states[0] = state;
				controller.applyTint(v, states, 0);
			}
		}
	}

	/**
	 * Both installed drawables are accepted, so their invalidations and scheduled frames reach
	 * this view.
	 */
	@Override protected boolean verifyDrawable(Drawable who) {
		return (who != null && (who == indicatorDrawable || who == knobDrawable)) || super.verifyDrawable(who);
	}

	/**
	 * Frames update value and progress without step rounding or notification; the end applies step
	 * rounding for the target, keeping fromUser but still not notifying.
	 */
	public final class ValueAnimation extends ValueAnimatorBase {
		protected boolean fromUser;
		private RoundKnob knob;

		protected ValueAnimation() {
			super();
			this.knob = RoundKnob.this;
		}

		@Override public final ValueAnimatorBase stop() {
			return super.stop();
		}

		@Override public final ValueAnimatorBase cancel() {
			return super.cancel();
		}

		@Override
		public final void onValueUpdate(double value) {
			knob.updateValue(value, value, false, false, false, false);
		}

		@Override
		public final void onAnimationEnd(boolean isCancel) {
			double targetValue = this.targetValue;
			knob.updateValue(targetValue, targetValue, fromUser, false, true, false);
		}
	}

	// Value mapper overrides

	@Override public final boolean isIntegral() {
		return false;
	}

	@Override public final double toProgress(double value) {
		return value;
	}

	@Override public final double toValue(double progres, boolean withFlush) {
		return progres;
	}

	/**
	 * Snaps to the configured range only when both min and max are set, then applies valueFormat
	 * through Utils.formatString or falls back to Double.toString.
	 */
	@Override public final String formatValue(Resources resources, double value) {
		if (rangeMax != Float.MAX_VALUE && rangeMin != Float.MAX_VALUE) {
			value = Utils.snapToRange(value, rangeMin, rangeMax, rangeStep, rangeBase);
		}
		return valueFormat != null ? Utils.formatString(valueFormat, value) : Double.toString(value);
	}

	// Value mapper overrides END

	public final void setRange(String valueFormat, float minValue, float stepSize, float maxValue, float referenceValue, int fractionDigits) {
		applyRange(valueFormat, minValue, stepSize, maxValue, referenceValue, fractionDigits);
	}

	/**
	 * A blank format is stored as null. The stepSize argument sets rangeStep, which only affects
	 * formatting; the stepSize field that rounds progress is untouched.
	 */
	public final void applyRange(String valueFormat, double minValue, double stepSize, double maxValue, double referenceValue, int fractionDigits) {
		if (Utils.isBlank(valueFormat)) {
			valueFormat = null;
		}
		this.valueFormat = valueFormat;
		rangeMin = minValue;
		rangeStep = stepSize;
		rangeMax = maxValue;
		rangeBase = referenceValue;
		this.fractionDigits = fractionDigits;
	}

	/** A band value's range and format, as its mapper gives them */
	public final void setBandValue(ValueMapper bandValue) {
		setValueMapper(bandValue);
	}

	/**
	 * A null mapper restores the identity mapping this view provides.
	 */
	public final void setValueMapper(ValueMapper mapper) {
		valueMapper = mapper == null ? this : mapper;
	}

	/**
	 * Commas become dots so "0,75" parses as 0.75; unparsable, NaN or infinite input is ignored.
	 * Valid values go through the mapper and animate when visible, counted as user changes and
	 * notified.
	 */
	@Override public final void setValueFromText(String string) {
		if (!Utils.isBlank(string)) {
			string = string.replace(',', '.');
			try {
				float value2 = Float.parseFloat(string);
				if (!Float.isNaN(value2) && Utils.isFinite(value2)) {
					setValueWithMode(value2, 1, true, true);
				}
			} catch (NumberFormatException ignored) {
			}
		}
	}

	public interface OnValueChangeListener {
		/**
		 * Notification that the value has changed. Clients can use the
		 * fromUser parameter to distinguish user-initiated changes from those
		 * that occurred programmatically.
		 *
		 * @param knob
		 *            The RoundKnob whose value has changed
		 * @param value
		 *            The new value, in the range 0..1
		 * @param fromUser
		 *            True if the change was initiated by the user.
		 */
		void onValueChanged(RoundKnob knob, double value, boolean fromUser);

		/**
		 * Notification that the user has finished a touch gesture.
		 *
		 * @param knob
		 *            The RoundKnob in which the touch gesture began
		 */
		void onChangesEnded(RoundKnob knob);
	}

	/**
	 * Shared by every knob: copies the knob drawable's outline shifted into view coordinates by
	 * padding plus contentInset, rounded. Before LOLLIPOP_MR1 it uses an oval over the drawable
	 * bounds. Without a knob drawable the outline is left as given.
	 */
	private static final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
		@Override public final void getOutline(View view, Outline outline) {
			RoundKnob knob = (RoundKnob)view;
			final Drawable d = knob.knobDrawable;
			if (d != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					d.getOutline(outline);
					outline.offset((int)(knob.getPaddingLeft() + knob.contentInset + 0.5f), (int)(knob.getPaddingTop() + knob.contentInset + 0.5f));
				} else {
					final Rect rect = Utils.TMP_RECT;
					rect.set(d.getBounds());
					rect.offset((int)(knob.getPaddingLeft() + knob.contentInset + 0.5f), (int)(knob.getPaddingTop() + knob.contentInset + 0.5f));
					outline.setOval(rect.left, rect.top, rect.right, rect.bottom);
				}
			}
		}
	};

}
