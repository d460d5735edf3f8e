/*
 * Draws an equalizer response graph (per-band filter curves or a smooth gain curve, plus bass and
 * treble shelves and a centre axis) and doubles as a horizontal scroll thumb for a linked layout.
 * Band data arrives through setters or, when the bus is enabled, through StateBus and MsgBus
 * messages; these only update fields and set dirty flags, and drawResponse rebuilds paths lazily
 * before painting. In non-fixed mode a child CurveView paints the graph and a child
 * BackgroundView, placed over highlightRect, shows the thumb. Scroll position flows both ways: the
 * linked FastLayout reports scrolls through onScroll, and touch drags push offsets back through
 * scrollToOffset. onAttachedToWindow installs the listener and bus subscription, and
 * onDetachedFromWindow undoes both.
 */
package com.lanvobex.widget.player;

import app.activity.ColumnNames;
import app.activity.GrowableArray;
import app.activity.Haptics;
import app.activity.LayoutHooks;
import app.activity.SceneLayoutBase;
import app.activity.ScrollInfo;
import app.activity.ScrollListener;
import app.activity.ValueAnimatorBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.equalizer.Coefs;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.NonOverlappingView;
import com.lanvobex.widget.base.PowerList;

import java.util.Arrays;

/**
 * Works in one of two curve modes chosen by hasBands: band mode keeps one BandCurve per parametric
 * Band, and gain mode keeps a single curve through the gains array.
 */
public class FrequencyResponseScroller extends ViewGroup implements View.OnLayoutChangeListener, MsgBus.MsgBusSubscriber, PowerList.ScrollObserver, ScrollListener {
	/**
	 * Animates the scroll position towards a target offset.
	 */
	public final class ScrollAnimator extends ValueAnimatorBase {
		private FrequencyResponseScroller outer;

		protected ScrollAnimator() {
			outer = FrequencyResponseScroller.this;
		}

		/**
		 * At t=0 the position is start and at t=1 it is start+delta.
		 */
		float start, delta;
		boolean syncAtTouch;

		@Override
		public final void onAnimationUpdate(double t) {
			FrequencyResponseScroller _this = outer;
			// Adding .5 before the int cast rounds to the nearest offset for non-negative values,
			// e.g. start 100, delta 51, t .5 gives 125.5+.5, which becomes 126.
			int pos = (int)(start + delta * t + .5);
			_this.scrollToOffset(pos);
			// Keeps the drag anchor on the animated position, so a drag that begins mid-animation
			// continues from where the thumb is shown.
			if (syncAtTouch) {
				_this.scrollAtTouch = _this.scrollPosition;
			}
		}
	}

	private final Paint strokePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint glowPaint = new Paint();
	private final Paint axisPaint = new Paint();

	/**
	 * In gain mode this holds one static curve with serial -1. In band mode entry i matches
	 * bands[i].
	 */
	private GrowableArray<BandCurve> curves = new GrowableArray<>(true, 16, BandCurve.class);
	/**
	 * Set whenever band or gain data changes; drawResponse then calls updateBandPaths, which
	 * clears it.
	 */
	private boolean curvesDirty = true;

	private final Path responsePath = new Path();
	private final Path fillPath = new Path();
	private final Paint outlinePaint = new Paint();
	private final Paint fillAreaPaint = new Paint();

	/**
	 * Offset in the linked layout's scroll units, kept within 0..scrollRange-viewportWidth by
	 * scrollToOffset.
	 */
	protected int scrollPosition;
	protected int scrollAtTouch;
	private float touchDownX;
	/**
	 * Set by updateHighlight to view width / scrollRange; onTouchEvent divides finger movement by
	 * it to get a scroll offset.
	 */
	private float pixelsPerOffset;

	/**
	 * Reused between path rebuilds and replaced only when a larger sample count is needed.
	 */
	private float[] freqBuffer;
	private final double scratchDoubles[] = null;
	private Band[] bands = new Band[0];
	/**
	 * Gain-mode points stored as a fraction of height from the top: 0 draws at the top edge and 1
	 * at the bottom.
	 */
	private float[] gains = new float[0];

	/**
	 * setGain clamps these to 0..1; loadState assigns the bus values as they are.
	 */
	private float bassGain;
	private float trebleGain;

	private boolean shapeDirty = true;
	/**
	 * The fourth slot is set only by fillColorFor.
	 */
	private final float[] hsvScratch = new float[4];

	private int defaultLineColor, curveColor, lineWidth, bandLineWidth, areaColor, outlineWidth;
	private int outlineGlowColor;
	private FastLayout linkedLayout;
	private SceneLayoutBase sceneLayout;
	private ScrollListener previousListener;
	private ScrollInfo scrollInfo;
	private int orientation;
	private int linkedLayoutId;
	private int cornerRadius;
	private Path clipPath;
	private Drawable backgroundDrawable;
	private BackgroundView backgroundView;
	private CurveView curveView;
	private ValueAnimatorBase highlightAnimator;
	private ScrollAnimator scrollAnimator;

	private boolean responseVisible, fillVisible;
	private boolean isFixed;
	private boolean busEnabled;
	private boolean hasBands;
	private boolean invalidationSuppressed;

	private MsgBus msgBus = MsgBus.NOOP;
	private StateBus stateBus = StateBus.NOOP;

	private Haptics haptics;

	/**
	 * Thumb bounds in content coordinates; layoutHighlight adds the padding when placing
	 * BackgroundView.
	 */
	final Rect highlightRect = new Rect();
	boolean highlightShown;
	/**
	 * Start and end edges of the highlight animation. targetLeft and targetRight also let
	 * updateHighlight tell whether a running animation already heads to the new spot.
	 */
	int animStartLeft, animStartRight, targetLeft, targetRight;
	/**
	 * scrollRange is the linked content width and viewportWidth its visible width, both clamped to
	 * at least 0 by setScrollBounds.
	 */
	private int scrollRange;
	private int viewportWidth;

	public FrequencyResponseScroller(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FrequencyResponseScroller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final FrequencyResponseScroller self = this;
		// Moves the thumb edges from the animStart values toward the target values, and does
		// nothing once the highlight has been hidden.
		highlightAnimator = new ValueAnimatorBase() {
			@Override
			public final void onAnimationUpdate(double t) {
				if (self.highlightShown) {
					Rect hRect = self.highlightRect;
					hRect.left = (int)Utils.interpolate(t, self.animStartLeft, self.targetLeft);
					hRect.right = (int)Utils.interpolate(t, self.animStartRight, self.targetRight);
					self.layoutHighlight();
				}
			}
		};
		// The attributes are read by their position in the R.styleable.FrequencyResponseScroller
		// array, so these indices must follow that declaration's order.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrequencyResponseScroller, defStyleAttr, 0);
		Drawable background = a.getDrawable(2);
		defaultLineColor = a.getColor(3, 0xFFFF0000);
		curveColor = a.getColor(4, 0);
		lineWidth = a.getDimensionPixelSize(5, 1);
		bandLineWidth = a.getDimensionPixelSize(17, 1);
		// Keeps band strokes at least one pixel wide even if the attribute resolves to 0.
		bandLineWidth = Math.max(bandLineWidth, 1);
		int glowSize = a.getDimensionPixelSize(10, 0);
		float glowBlur = a.getFloat(11, 0);
		int axisColor = a.getColor(12, 0xFF777777);

		areaColor = a.getColor(7, 0x20FF0000);
		int outlineColor = a.getColor(8, 0x88FF0000);
		outlineWidth = a.getDimensionPixelSize(6, 1);
		outlineGlowColor = a.getColor(9, 0xFFFF0000);

		int cornerRadius = a.getDimensionPixelSize(1, 0);
		// The clip path exists only for a positive radius; onSizeChanged fills it with the rounded
		// rect.
		if (cornerRadius > 0) {
			clipPath = new Path();
			this.cornerRadius = cornerRadius;
		}

		isFixed = a.getBoolean(13, false);

		orientation =  a.getInt(0, 0);

		// Hands the drawable this view as its callback and mutates it, so state and hotspot
		// changes do not reach other users of the same drawable.
		if (background != null && background != backgroundDrawable) {
			if (backgroundDrawable != null) {
				if (isAttachedToWindow()) {
					backgroundDrawable.setVisible(false, false);
				}
				backgroundDrawable.setCallback(null);
				unscheduleDrawable(backgroundDrawable);
			}
			backgroundDrawable = background;

			if (backgroundDrawable != null) {
				backgroundDrawable.setCallback(this);
				backgroundDrawable.mutate();
				if (backgroundDrawable.isStateful()) {
					backgroundDrawable.setState(getDrawableState());
				}
				if (isAttachedToWindow()) {
					backgroundDrawable.setVisible(getWindowVisibility() == View.VISIBLE && isShown(), false);
				}
			}
		}

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(lineWidth);

		fillPaint.setStyle(Paint.Style.FILL);

		fillAreaPaint.setStyle(Paint.Style.FILL);
		fillAreaPaint.setColor(areaColor);

		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(outlineWidth);
		outlinePaint.setColor(outlineColor);

		glowPaint.setAntiAlias(true);
		glowPaint.setStyle(Paint.Style.STROKE);
		// A zero blur leaves the glow as a plain stroke with no mask filter.
		if (glowBlur != 0) {
			glowPaint.setMaskFilter(new BlurMaskFilter(glowBlur, BlurMaskFilter.Blur.NORMAL));
		}
		glowPaint.setStrokeWidth(glowSize);

		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setStrokeWidth(1);
		axisPaint.setColor(axisColor);

		linkedLayoutId = a.getResourceId(15, 0);

		busEnabled = a.getBoolean(16, false);

		haptics = Haptics.from(getContext());

		// Recycled only after the last attribute read, because the TypedArray must not be used
		// afterwards.
		a.recycle();

		setFocusable(true);

		// The background drawable is shown only as the thumb: a child view sized to highlightRect,
		// not the whole view's background.
		if (!isFixed && background != null) {
			backgroundView = new BackgroundView(getContext());
			backgroundView.setBackground(background);
			addView(backgroundView);
		}

		// In non-fixed mode the graph lives in a child with a software layer, so the glow's
		// BlurMaskFilter renders in software there. In fixed mode the view draws itself on a
		// hardware layer.
		if (!isFixed) {
			// curves are drawn by a child view
			setWillNotDraw(true);
			curveView = new CurveView(getContext());
			curveView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Added after BackgroundView, so the curves draw on top of the thumb.
			addView(curveView);
		} else {
			setWillNotDraw(false);
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	final class BackgroundView extends NonOverlappingView {
		private FrequencyResponseScroller outer;

		public BackgroundView(Context context) {
			super(context);
			outer = FrequencyResponseScroller.this;
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	/**
	 * Holds no state of its own; every redraw reads the outer view's paths and paints.
	 */
	final class CurveView extends NonOverlappingView {
		private FrequencyResponseScroller outer;

		public CurveView(Context context) {
			super(context);
			outer = FrequencyResponseScroller.this;
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			outer.drawResponse(canvas);
		}
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return FrequencyResponseScroller.class.getName();
	}

	/**
	 * Reports horizontal scroll state only; fixed views send the base event unchanged.
	 */
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		if (isFixed) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			event.setClassName(getAccessibilityClassName());
		}
		int range = scrollRange;
		event.setScrollable(range > 0);
		event.setScrollX(scrollPosition);
		event.setScrollY(0);
		event.setMaxScrollX(range);
		event.setMaxScrollY(0);
	}

	/**
	 * Scroll actions are offered only when the view is enabled and has a positive range, and only
	 * in the directions that still have room.
	 */
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			info.setClassName(getAccessibilityClassName());
		}
		int range = scrollRange;
		if (!isFixed && range > 0) {
			info.setScrollable(true);
			boolean enabled = isEnabled();
			if (enabled && scrollPosition > 0) {
				info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT);
				}
			}
			if (enabled && scrollPosition < range) {
				info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT);
				}
			}
		}
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		return super.performAccessibilityAction(action, arguments);
	}

	/**
	 * The desired size is just the padding, so the spec decides the size. For example, EXACTLY 300
	 * gives 300, AT_MOST 300 with 8+8 padding gives 16, and UNSPECIFIED gives 16.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0, maxHeight = 0;

		int pl = getPaddingLeft(), pr = getPaddingRight();
		int pt = getPaddingTop(), pb = getPaddingBottom();
		if (pl != 0 || pr != 0) {
			maxWidth += pl + pr;
		}
		if (pt != 0 || pb != 0) {
			maxHeight += pt + pb;
		}

		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}

	/**
	 * Only CurveView is laid out here, over the full view. BackgroundView is placed by
	 * layoutHighlight instead.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (curveView != null) {
			curveView.layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * A colour whose RGB bits are all zero falls back to areaColor, whatever its alpha. Any other
	 * colour gets its saturation and value doubled through HSV.
	 */
	private int fillColorFor(int lineColor) {
		if ((lineColor & 0xffffff) == 0) {
			return areaColor;
		} else {
			float hsv[] = hsvScratch;
			Utils.colorToHsv(lineColor, hsv);
			hsv[1] *= 2;
			hsv[2] *= 2;
			hsv[3] = .5f;
			return Utils.hsvToColor(hsv);
		}
	}

	/**
	 * Same transform as fillColorFor without the fourth HSV slot; all-zero RGB falls back to
	 * defaultLineColor.
	 */
	private int lineColorFor(int lineColor) {
		if ((lineColor & 0xffffff) == 0) {
			return defaultLineColor;
		} else {
			float hsv[] = hsvScratch;
			Utils.colorToHsv(lineColor, hsv);
			hsv[1] *= 2;
			hsv[2] *= 2;
			return Utils.hsvToColor(hsv);
		}
	}

	/**
	 * Switches to gain mode. The array is reallocated, and so zeroed, only when the length
	 * changes; with the same length the old gains stay until overwritten.
	 */
	private void setGainCount(int gainCount) {
		hasBands = false;

		if (gains.length != gainCount) {
			gains = new float[gainCount];
		}

		// The single curve uses serial -1, which no band comparison in this class relies on
		// because gain mode ignores serials.
		final BandCurve staticCurve = new BandCurve(-1);
		staticCurve.lineColor = defaultLineColor;

		curves.clear();
		curves.add(staticCurve);

		if (bands.length != 0) {
			bands = new Band[0];
		}

		strokePaint.setStrokeWidth(this.lineWidth);
	}

	/**
	 * Switches to band mode. With bandOffset 2 and five bands, the kept list is bands 2 to 4; an
	 * offset of 0 or one at or past the end keeps the array as given.
	 */
	private void setBandList(Band[] bands, int bandOffset) {
		if (bandOffset > 0 && bandOffset < bands.length) {
			bands = Arrays.copyOfRange(bands, bandOffset, bands.length);
		}
		this.bands = bands;

		hasBands = true;
		final int bandCount = bands.length;
		// Curves are resized to one per band before the loop reads curves.items[i].
		if (curves.size > bandCount) {
			curves.truncate(bandCount);
		} else {
			for (int i = curves.size, sz = bandCount; i < sz; ++i) {
				curves.add(new BandCurve(bands[i].serial));
			}
		}
		for (int i = 0; i < bandCount; ++i) {
			Band band = bands[i];
			BandCurve curve = Utils.nonNull(curves.items[i]);

			// A curve is replaced when its slot now holds a different band or the band changed
			// since the path was built. For example, a path built at changeSerial 3 with the band
			// now at 5 gets a fresh curve with dirtySerial -1, so updateBandPaths rebuilds it, and
			// its colours are recomputed.
			if (band.serial != curve.serial || band.changeSerial > curve.dirtySerial) {
				curve = curves.items[i] = new BandCurve(band.serial);

				final int bColor = band.color;
				curve.lineColor = lineColorFor(bColor);
				curve.fillColor = fillColorFor(bColor);
			}
		}

		// Band mode keeps no gain array; the band objects supply the values.
		if (gains.length != 0) {
			gains = new float[0];
		}

		strokePaint.setStrokeWidth(this.bandLineWidth);
	}

	/**
	 * Sizes and places the scroll thumb from the scroll bounds and returns whether it is shown.
	 * For example, width 400, range 2000, viewport 500 and position 600 give ratio .25 and
	 * pixelsPerOffset .2, so left is 120 and right is 220.
	 */
	private boolean updateHighlight() {
		if (isFixed || backgroundDrawable == null) {
			hideHighlight();
			return false;
		}

		final int w = getWidth();
		if (w <= 0) {
			// not layouted
			hideHighlight();
			return false;
		}

		final int range = scrollRange, viewport = viewportWidth;
		final Rect hRect = this.highlightRect;
		if (range == 0) {
			hideHighlight();
			return false;
		}

		float ratio = (float)viewport / range;
		// When the whole content fits in the viewport there is nothing to scroll, so the thumb is
		// hidden.
		if (ratio >= 1) {
			hideHighlight();
			return false;
		}
		hRect.top = 0;
		hRect.bottom = getHeight();

		// relative position
		float rowWidth = w;
		pixelsPerOffset = rowWidth / range;
		int position = scrollPosition;
		// Clamps to the last start offset, so the thumb never runs past the right edge.
		int left = Math.min(range - viewport, Math.max(0, position));

		left = Math.round(left * pixelsPerOffset);
		int right = left + (int)(ratio * rowWidth);

		if (highlightShown) {
			if (highlightAnimator.isRunning()) {
				// Already animating toward the same bounds, so restarting is skipped.
				if (targetLeft == left && targetRight == right) {
					return true;
				}
				highlightAnimator.cancel();
			}
			int rectWidth = right - left;
			// Only a change in thumb width of more than 1px animates, over 250 ms; plain moves
			// snap, so drags track the finger directly.
			if (Math.abs(rectWidth - highlightRect.width()) > 1) {
				highlightAnimator.cancel();
				targetLeft = left;
				targetRight = right;
				animStartLeft = hRect.left;
				animStartRight = hRect.right;
				highlightAnimator.start(250, true);
				return true;
			}
		}
		targetLeft = hRect.left = left;
		targetRight = hRect.right = right;
		highlightShown = true;

		layoutHighlight();
		return true;
	}

	/**
	 * Cancels the animation before clearing the rect, so a pending update cannot re-place the
	 * thumb.
	 */
	private void hideHighlight() {
		if (highlightShown) {
			highlightAnimator.cancel();
			highlightShown = false;
			highlightRect.setEmpty();
			if (backgroundView != null) {
				backgroundView.setVisibility(GONE);
			}
		}
	}

	final void layoutHighlight() {
		BackgroundView backgroundView2 = backgroundView;
		if (backgroundView2 != null) {
			backgroundView2.setVisibility(VISIBLE);
			backgroundView2.layout(getPaddingLeft() + highlightRect.left, getPaddingTop() + highlightRect.top,
					getPaddingLeft() + highlightRect.right, getPaddingTop() + highlightRect.bottom);
		}
	}

	/**
	 * Resetting every dirtySerial to -1 makes updateBandPaths rebuild each band path at the new
	 * size, since each path is built for the current width and height.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Path clip = clipPath;
		if (clip != null) {
			clip.reset();
			clip.addRoundRect(0, 0, w, h, cornerRadius, cornerRadius, Path.Direction.CW);
			clip.close();
		}
		for (int i = 0; i < curves.size; ++i) {
			curves.items[i].dirtySerial = -1;
		}
		curvesDirty = true;
		shapeDirty = true;
		updateHighlight();
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		Drawable drawable2 = backgroundDrawable;
		if (drawable2 != null) {
			drawable2.setHotspot(x, y);
		}
		super.drawableHotspotChanged(x, y);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable drawable2 = backgroundDrawable;
		if (drawable2 != null && drawable2.isStateful()) {
			drawable2.setState(getDrawableState());
		}
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (!invalidationSuppressed) {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == backgroundDrawable || super.verifyDrawable(who);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (backgroundDrawable != null) {
			Utils.jumpToCurrentState(backgroundDrawable);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		final boolean isVisible = visibility == VISIBLE && getVisibility() == VISIBLE;
		if (backgroundDrawable != null) {
			backgroundDrawable.setVisible(isVisible, false);
		}
	}

	/**
	 * Uses the scroll-bar wake-up hook to resync from the scene layout's ScrollInfo: the viewport
	 * is the scene layout width, and the position is the stored scrollX. It always returns false,
	 * so no platform scroll bars show.
	 */
	@Override
	public boolean awakenScrollBars() {
		ScrollInfo prevScroll = this.scrollInfo;
		SceneLayoutBase sceneLayout2 = sceneLayout;

		if (prevScroll != null && sceneLayout2 != null) {
			setScrollBounds(Math.max(0, ((View)sceneLayout2).getWidth()), prevScroll.maxWidth);
			onLinkedScroll(prevScroll.scrollX);
		}
		return false;
	}

	@Override
	public boolean awakenScrollBars(int startDelay, boolean invalidate) {
		return awakenScrollBars();
	}

	/**
	 * Platform scroll bars are never enabled; the thumb replaces them.
	 */
	@Override
	public void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
	}

	@Override
	public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	public void postInvalidate() {
		super.postInvalidate();
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		super.invalidate(l, t, r, b);
	}

	@Override
	public void invalidate(Rect dirty) {
		super.invalidate(dirty);
	}

	@Override
	public void postInvalidate(int left, int top, int right, int bottom) {
		super.postInvalidate(left, top, right, bottom);
	}

	@Override
	public void postInvalidateDelayed(long delayMilliseconds) {
		super.postInvalidateDelayed(delayMilliseconds);
	}

	@Override
	public void postInvalidateDelayed(long delayMilliseconds, int left, int top, int right, int bottom) {
		super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom);
	}

	@Override
	public void postInvalidateOnAnimation() {
		super.postInvalidateOnAnimation();
	}

	@Override
	public void postInvalidateOnAnimation(int left, int top, int right, int bottom) {
		super.postInvalidateOnAnimation(left, top, right, bottom);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	/**
	 * Looks up the linked layout from the root view and takes over its single scroll listener
	 * slot. The previous listener is kept so onScroll can forward to it; it is dropped if it is
	 * this view, to avoid forwarding to itself.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		int layoutId = linkedLayoutId;
		if (layoutId != 0) {
			final View rootView = getRootView();
			View layoutView = rootView.findViewById(layoutId);
			final FastLayout layout;
			if (layoutView instanceof FastLayout) {
				layout = (FastLayout)layoutView;
				previousListener = layout.scrollListener;
				if (previousListener == this) {
					previousListener = null;
				}
				layout.scrollListener = this;
				layout.addOnLayoutChangeListener(this);

				linkedLayout = (FastLayout)layoutView;
			} else {
				linkedLayout = null;
			}
		}
		// Subscribes first, then pulls the current state once, so the first draw shows the bus
		// values.
		if (busEnabled) {
			final Context context = getContext();
			msgBus = MsgBus.Helper.subscribeTo(context, R.id.msg_bus_activity, this);
			stateBus = StateBus.Helper.fromContextOrThrow(context, R.id.msg_bus_activity);

			loadState(stateBus);
		}
	}

	/**
	 * Records the anchor that ACTION_MOVE measures drag distance from.
	 */
	private void saveTouchDown(MotionEvent e) {
		touchDownX = e.getX();
		scrollAtTouch = scrollPosition;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (busEnabled) {
			msgBus.unsubscribe(this);
			msgBus = MsgBus.NOOP;
			stateBus = StateBus.NOOP;
		}
		// Restores the earlier scroll listener only if the slot still holds this view, so a
		// listener set later by other code is not overwritten.
		if (linkedLayout != null) {
			linkedLayout.removeOnLayoutChangeListener(this);
			if (linkedLayout.scrollListener == this) {
				linkedLayout.scrollListener = previousListener;
			}
			previousListener = null;
			linkedLayout = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * In non-fixed mode CurveView does the painting and this view skips drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (curveView == null) {
			drawResponse(canvas);
		}
	}

	/**
	 * Refreshes the scroll bounds from the linked layout, clamping negative sizes to 0; a change
	 * reported by any other view resets both bounds to 0.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (linkedLayout != null) {
			int width, range;
			if (v == linkedLayout && v instanceof FastLayout) {
				FastLayout linkedLayout2 = (FastLayout)v;
				width = linkedLayout2.getWidth();
				if (width <= 0) {
					width = 0;
				}
				range = linkedLayout2.getMaxWidth();
				if (range <= 0) {
					range = 0;
				}
			} else {
				range = width = 0;
			}
			setScrollBounds(width, range);
			updateHighlight();
		}
	}

	/**
	 * Clamps the offset, for example with range 2000 and viewport 500, 1800 becomes 1500 and -20
	 * becomes 0. The linked layout gets the absolute offset; the scene layout gets the relative
	 * step old minus new.
	 */
	protected final void scrollToOffset(int scrollOffset) {
		if (scrollOffset < 0) {
			scrollOffset = 0;
		} else {
			int max = scrollRange - viewportWidth;
			if (scrollOffset > max) {
				scrollOffset = max;
			}
		}
		int delta = scrollPosition - scrollOffset;
		scrollPosition = scrollOffset;
		if (linkedLayout != null) {
			linkedLayout.scrollTo(scrollOffset, linkedLayout.getScrollY());
		} else if (sceneLayout != null) {
			sceneLayout.scrollContent(delta, 0, true);
		}

		updateHighlight();
	}

	@Override
	public final void onScrollData(PowerList.ScrollData scrollData) {
	}

	private void setScrollBounds(int viewport, int range) {
		if (range < 0) {
			range = 0;
		}
		if (viewport < 0) {
			viewport = 0;
		}
		this.viewportWidth = viewport;
		this.scrollRange = range;
	}

	/**
	 * An external scroll cancels a running thumb animation so the two do not fight. The thumb is
	 * updated only after the view has been laid out.
	 */
	private void onLinkedScroll(int scroll) {
		if (scrollPosition != scroll) {
			if (scrollAnimator != null) {
				scrollAnimator.cancel();
			}
			scrollPosition = scroll;
			if (isLaidOut()) {
				updateHighlight();
			}
		}
	}

	@Override
	public final void setSceneLayout(SceneLayoutBase base) {
		sceneLayout = base;
	}

	@Override
	public final void onScrollStateChanged(int scrollState) {
	}

	/**
	 * Forwards to the chained listener first, so the layout's original listener still sees every
	 * scroll.
	 */
	@Override
	public final void onScroll(View view, int scrollX, int scrollY, int currentPosition, int step) {
		if (previousListener != null) {
			previousListener.onScroll(view, scrollX, scrollY, currentPosition, step);
		}
		if (linkedLayout != null && view == linkedLayout) {
			onLinkedScroll(scrollX);
		}
	}

	@Override
	public final void setScrollInfo(ScrollInfo inf) {
		this.scrollInfo = inf;
	}

	public final void showResponse() {
		if (!responseVisible) {
			responseVisible = true;
			invalidateCurves();
		}
	}

	/**
	 * Cached path for one curve. serial ties it to a band, and dirtySerial is the band
	 * changeSerial the path was built from, -1 meaning not built yet.
	 */
	static class BandCurve {
		final Path path = new Path();
		final int serial;
		int lineColor = 0xffff0000;
		int fillColor;
		int dirtySerial = -1;

		public BandCurve(int serial) {
			this.serial = serial;
		}

		@Override
		public String toString() {
			return super.toString() + " [path=" + path + ", serial=" + serial
					+ ", lineColor=" + Integer.toHexString(lineColor)
					+ ", fillColor=" + Integer.toHexString(fillColor)
					+ ", dirtySerial=" + dirtySerial + "]";
		}
	}

	/**
	 * Band mode rebuilds only curves whose band changed since their last build. Each path is one
	 * native response sample per 2px; a value v is drawn at middleY - v*height/30, so v = 15
	 * reaches the top. For example, height 300 and v = 6 give y = 90.
	 */
	private void updateBandPaths() {
		if (hasBands) {
			final int bandCount = bands.length;
			for (int i = 0; i < bandCount; ++i) {
				Band band = bands[i];
				int bandSerial = band.changeSerial;
				BandCurve curve = curves.items[i];
				if (bandSerial > curve.dirtySerial) {
					curve.dirtySerial = bandSerial;

					int width = getWidth() - getPaddingLeft() - getPaddingRight();
					final int height = getHeight() - getPaddingTop() - getPaddingBottom() - bandLineWidth;

					final float middleY = height/2f;
					final float yScale = -(height/30f);
					final float xStart = -bandLineWidth;

					Path path = curve.path;
					path.rewind();
					path.moveTo(xStart, middleY);

					// one response sample per 2px of width
					int nSamples = width / 2;

					float freqs[] = freqBuffer;
					float gain15 = band.gain*15;
					if (freqs == null || freqs.length < nSamples) {
						freqs = new float[nSamples];
						freqBuffer = freqs;
					}

					// Fills the first nSamples entries of freqs with the band's response, scaled
					// by gain*15.
					Coefs.native_filter_evaluate_freqs(42000, band.getFrequency(), band.type, band.q, 20f, 21000f, nSamples, gain15, freqs);

					float lastY = middleY;
					// near-zero response is drawn on the axis line, then skipped until the response rises again
					boolean inPath = true;

					for (int jx = 0; jx < nSamples; ++jx) {
						double freq2 = freqs[jx];
						float linearMagn = (float)freq2;

						float lineX = jx << 1; // *2
						// The first sample is placed left of the edge by bandLineWidth, so the
						// stroke enters from outside the view rather than starting with a visible
						// cap.
						if (jx == 0) {
							lastY = middleY + linearMagn*yScale;
							path.lineTo(xStart, lastY);
							continue;
						}

						final float yThreashold = .08f;
						// Values within .08 of zero count as flat. The first flat sample pulls the
						// line to the axis, and later flat samples only move the pen, so long flat
						// stretches are not stroked over the axis.
						if (Math.abs(linearMagn) > yThreashold) {
							lastY = middleY + linearMagn*yScale;
							path.lineTo(lineX, lastY);
							inPath = true;
						} else {
							if (inPath) {
								lastY = middleY;
								path.lineTo(lineX, lastY);
								inPath = false;
							} else {
								lastY = middleY;
								path.moveTo(lineX, lastY);
							}
						}
					}

					// Ends past the right edge and drops to the axis, so the band fill closes
					// against the centre line.
					float lastX = bandLineWidth + width;
					path.lineTo(lastX, lastY);
					path.lineTo(lastX, middleY);
				}
			}
		} else if (curves.size == 1) {
			BandCurve curve = curves.items[0];
			Path path = curve.path;
			float g[] = gains;
			int nSamples = g.length;
			if (nSamples > 1) {
				// In fixed mode the two control points are pushed 4px apart, e.g. for x = 200 and
				// stepX 100 they land at 154 and 146.
				float leftHackX = isFixed ? -4f : 0f;

				float width = getWidth() - getPaddingLeft() - getPaddingRight();
				float height = getHeight() - getPaddingTop() - getPaddingBottom() - lineWidth;

				path.rewind();

				if (orientation != LinearLayout.VERTICAL) {
					float stepX = width / (nSamples - 1);
					float lastY = g[0] * height;
					path.moveTo(0, lastY);

					float x = stepX;
					for (int i = 1; i < nSamples; ++i) {
						float g2 = g[i] * height;
						path.cubicTo(x - stepX / 2 - leftHackX, lastY, x - stepX / 2 + leftHackX,
								g2, x, g2);
						x += stepX;
						lastY = g2;
					}
				} else {
					// Vertical layout runs the points down the height and mirrors the gain across
					// the width, so gain 0 sits at the right edge.
					float stepY = height / (nSamples - 1);
					float lastX = width - g[0] * width;
					path.moveTo(lastX, 0);

					float y = stepY;
					for (int i = 1; i < nSamples; ++i) {
						float g2 = width - g[i] * width;
						path.cubicTo(lastX, y - stepY / 2 - leftHackX, g2, y - stepY / 2 + leftHackX,
								g2, y);
						y += stepY;
						lastX = g2;
					}
				}
			}
		}
		// Cleared even when no curve needed a rebuild.
		curvesDirty = false;
	}

	/**
	 * Builds the shelf shapes. For bass, the curve starts at the left edge at (1-bassGain)*height
	 * and bends down to the bottom at 30% of the width (40% when fixed); treble mirrors this from
	 * the right edge. For example, height 200 and bassGain .25 start at y = 150. The fill path is
	 * closed back along the bottom, the outline path is left open, and vertical orientation leaves
	 * both empty.
	 */
	private void updateShelfPaths() {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom() - outlineWidth;

		Path path = fillPath, path2 = responsePath;
		path.rewind(); path2.rewind();

		if (orientation != LinearLayout.VERTICAL) {
			float bezierX = width * (isFixed ? .4f : .3f);

			if (bassGain > 0) {
				float y = (1 - bassGain) * height;
				float x = 0;
				path.moveTo(x, y);
				path2.moveTo(x, y);

				x = bezierX;
				path.cubicTo(x, y, x, height, x, height);
				path2.cubicTo(x, y, x, height, x, height);

				x = 0;
				path.lineTo(x, height);
			}

			if (trebleGain > 0) {
				float y = (1 - trebleGain) * height;
				float x = width;
				path.moveTo(x, y);
				path2.moveTo(x, y);

				x -= bezierX;
				path.cubicTo(x, y, x, height, x, height);
				path2.cubicTo(x, y, x, height, x, height);

				x = width;
				path.lineTo(x, height);
			}
		}
		shapeDirty = false;
	}

	/**
	 * Paints, in order, the shelf fill, its glow and outline, then the curves, then the axis on
	 * top. Each layer is shifted down by half its stroke width to match the stroke width
	 * subtracted from the height when its path was built.
	 */
	protected final void drawResponse(Canvas canvas) {
		if (curvesDirty) {
			updateBandPaths();
		}
		if (shapeDirty) {
			updateShelfPaths();
		}

		canvas.save();
		if (clipPath != null) {
			canvas.clipPath(clipPath);
		}
		canvas.translate(getPaddingLeft(), getPaddingTop());

		if (fillVisible) {
			canvas.translate(0, outlineWidth/2f);
			canvas.drawPath(fillPath, fillAreaPaint);

			// The glow paint's stroke width is swapped to the outline width and then restored,
			// because the curve glow below uses the configured glow size.
			if (outlineGlowColor != 0 && outlineWidth > 0) {
				float glowWidth = glowPaint.getStrokeWidth();
				glowPaint.setStrokeWidth(outlineWidth);
				glowPaint.setColor(outlineGlowColor);
				canvas.drawPath(responsePath, glowPaint);
				glowPaint.setStrokeWidth(glowWidth);
			}
			if (outlinePaint.getColor() != 0) {
				canvas.drawPath(responsePath, outlinePaint);
			}
			canvas.translate(0, -outlineWidth/2f);
		}

		if (responseVisible) {
			canvas.translate(0, (hasBands ? bandLineWidth : lineWidth)/2f);

			// The curve glow applies only in gain mode and only when curveColor is set.
			if (curveColor != 0 && !hasBands) {
				glowPaint.setColor(curveColor);
				for (int i = 0, sz = curves.size; i < sz; ++i) {
					BandCurve curve = curves.items[i];
					canvas.drawPath(curve.path, glowPaint);
				}
			}
			for (int i = 0, sz = curves.size; i < sz; ++i) {
				BandCurve curve = curves.items[i];

				// Band curves get a translucent fill under their stroke; the gain curve is stroke
				// only.
				if (hasBands) {
					fillPaint.setColor(curve.fillColor);
					canvas.drawPath(curve.path, fillPaint);
				}

				strokePaint.setColor(curve.lineColor);
				canvas.drawPath(curve.path, strokePaint);
			}
			canvas.translate(0, -(hasBands ? bandLineWidth : lineWidth)/2f);
		}

		final int vw = getWidth() - getPaddingLeft() - getPaddingRight(), vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (orientation != LinearLayout.VERTICAL) {
			float y = vh / 2f;
			canvas.drawLine(0, y, vw, y, axisPaint);
		} else {
			float x = vw / 2f;
			canvas.drawLine(x, 0, x, vh, axisPaint);
		}
		canvas.restore();
	}

	/**
	 * Reloads everything from the state bus. The bands go to applyBands from index 0, unlike
	 * setBands, which skips its first two entries.
	 */
	private void loadState(StateBus stateBus2) {
		float bass = stateBus2.getFloatState(R.id.state_bus_bass);
		float treble = stateBus2.getFloatState(R.id.state_bus_treble);

		bassGain = bass;
		trebleGain = treble;
		shapeDirty = true;

		responseVisible = stateBus2.getBooleanState(R.id.state_bus_show_response);
		fillVisible = stateBus2.getBooleanState(R.id.state_bus_show_fill);

		Band[] bands = (Band[])stateBus2.getObjectState(R.id.state_bus_bands);
		applyBands(bands, 0);
	}

	/**
	 * Messages pass values in arg1 and arg2; float payloads arrive as raw bits in arg2 and are
	 * decoded with Float.intBitsToFloat.
	 */
	@Override
	public void onBusMsg(MsgBus msgBus2, int msg, int arg1, int arg2, Object obj) {
		switch (msg) {
			case 2131558641:
			case 2131558643:
				// These two messages reload the full state from the bus.
				loadState(stateBus);
				break;
			case R.id.msg_bus_eq_global_gains_range_change:
				if (arg1 == R.id.state_bus_bass) {
					setGain(true, Float.intBitsToFloat(arg2));
				} else if (arg1 == R.id.state_bus_treble) {
					setGain(false, Float.intBitsToFloat(arg2));
				}
				// the shelf shows as soon as a gain is set
				setFillVisible(stateBus.getBooleanState(R.id.state_bus_show_fill));
				break;
			case R.id.msg_bus_im_eq_band_gain:
				if (hasBands) {
					// In band mode the band objects already hold the new values, so only indices
					// inside the current list mark curves for a rebuild.
					if (arg1 >= 0 && arg1 < bands.length) {
						curvesDirty = true;
					}
				} else {
					float freqGain = Float.intBitsToFloat(arg2);
					float gains[] = this.gains;
					if (arg1 >= 0 && arg1 < gains.length) {
						// Stored inverted as a fraction from the top, for example gain .7 becomes
						// .3; values outside 0..1 are clamped first.
						gains[arg1] = 1 - Utils.clamp(freqGain, 0, 1);
						curvesDirty = true;
					}
				}
				if (curvesDirty) {
					invalidateCurves();
				}
				break;
			case R.id.msg_bus_im_eq_band_add:
			case R.id.msg_bus_im_eq_band_q:
			case R.id.msg_bus_im_eq_band_freq_change:
				if (hasBands) {
					if (arg1 >= 0 && arg1 < bands.length) {
						curvesDirty = true;
						invalidateCurves();
					}
				}
				break;
			// Recolours in place; the path is unchanged, so only a redraw is needed.
			case R.id.msg_bus_im_eq_band_color_change:
				if (hasBands) {
					if (arg1 >= 0 && arg1 < bands.length) {
						curves.items[arg1].lineColor = lineColorFor(arg2);
						curves.items[arg1].fillColor = fillColorFor(arg2);
						invalidateCurves();
					}
				}
				break;
		}
	}

	/**
	 * Redraws whichever view paints the graph: CurveView in non-fixed mode, or this view in fixed
	 * mode.
	 */
	private void invalidateCurves() {
		if (curveView != null) {
			curveView.invalidate();
		} else {
			invalidate();
		}
	}

	public final void setFillVisible(boolean visible) {
		if (fillVisible != visible) {
			fillVisible = visible;
			invalidateCurves();
		}
	}

	public final void setGain(boolean isBass, float value) {
		value = Utils.clamp(value, 0, 1);
		if (isBass) {
			bassGain = value;
		} else {
			trebleGain = value;
		}
		shapeDirty = true;
		invalidateCurves();
	}

	/**
	 * Maps gains from -1..1 to a fraction from the top: 1 gives 0, 0 gives .5 and -1 gives 1.
	 * Values are not clamped here. null leaves a single empty gain curve.
	 */
	public final void setGains(float[] _gains) {
		if (_gains != null) {
			int bandCount = _gains.length;

			setGainCount(bandCount);
			float gains[] = Utils.nonNull(this.gains);
			for (int i = 0; i < bandCount; ++i) {
				gains[i] = 1 - (_gains[i] + 1)/2;
			}
		} else {
			setGainCount(0);
		}
		curvesDirty = true;
		invalidateCurves();
	}

	/**
	 * Entries 0 and 1 are the bass and treble shelves, and the fill shows only if either is
	 * non-zero. The rest go to applyBands; fewer than two entries clear both the shelves and the
	 * curves.
	 */
	public final void setBands(Band[] bands) {
		if (bands != null && bands.length >= 2) {
			setGain(true, bands[0].gain);
			setGain(false, bands[1].gain);

			setFillVisible(bassGain != 0 || trebleGain != 0);
			showResponse();
			applyBands(bands, 2);
		} else {
			setFillVisible(false);
			setGainCount(0);
			updateHighlight();
			curvesDirty = true;
			invalidateCurves();
		}
	}

	/**
	 * Splits the text into entries of key and value. bass and treble go to the second array and
	 * preamp is skipped; every other entry keeps its order in the first array. For example,
	 * entries bass=2, a=1, b=-1, treble=3 give {{1,-1},{2,3}}. Fewer than four entries, or null or
	 * empty text, return null.
	 */
	public static float[][] parseResponse(String response) {
		if (response != null && response.length() != 0) {
			String graphCurvesS = response;

			String[] lines = ColumnNames.SEMICOLON_PATTERN.split(graphCurvesS);
			final int bandCount = lines.length;
			if (bandCount < 4) {
				return null;
			}

			float[] bands = new float[bandCount];
			int idx = 0;

			float[] extra = new float[2]; // bass,treble
			for (int i = 0; i < bandCount; ++i) {
				String line = lines[i];
				String args[] = ColumnNames.EQUALS_PATTERN.split(line, 2);
				// An entry without a separator is skipped and adds no band.
				if (args.length != 2) {
					continue;
				}

				float amp;
				try {
					final String ampS = args[1];
					amp = Float.parseFloat(ampS);
				} catch (NumberFormatException e) {
					amp = 0;
					Log.e("FrequencyResponseScroller", "", e);
				}

				final String graphTag = args[0];
				if (graphTag.equals("bass")) {
					extra[0] = amp;
				} else if (graphTag.equals("treble")) {
					extra[1] = amp;
				} else if (graphTag.equals("preamp")) {
					continue;
				} else {
					bands[idx++] = amp;
				}
			}

			float[] bands2 = new float[idx];
			System.arraycopy(bands, 0, bands2, 0, idx);
			return new float[][] {bands2, extra};
		} else {
			return null;
		}
	}

	/**
	 * Touches are handled only by a non-fixed view while the thumb is shown, and every handled
	 * event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isFixed) {
			return super.onTouchEvent(event);
		}
		if (!highlightShown) {
			return super.onTouchEvent(event);
		}
		final ScrollAnimator _scrollAnimator = this.scrollAnimator;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (_scrollAnimator != null) {
					_scrollAnimator.cancel();
				}
				if (haptics != null) {
					haptics.onPress();
				}

				// Keeps the parent from taking over the gesture while the thumb is being dragged.
				getParent().requestDisallowInterceptTouchEvent(true);

				final SceneLayoutBase sceneLayout2 = sceneLayout;
				if (sceneLayout2 != null) {
					LayoutHooks animator = sceneLayout2.getLayoutHooks();
					if (animator instanceof LayoutHooks.LayoutListener) {
						((LayoutHooks.LayoutListener)animator).onTouchDown();
					}
				}

				// A press inside the thumb starts a drag at the current offset.
				final boolean trigger = highlightShown && highlightRect.contains((int) event.getX(), (int) event.getY());
				if (trigger) {
					drawableHotspotChanged(event.getX(), event.getY());
					setPressed(true);
					saveTouchDown(event);
				} else {
					if (highlightShown) {
						// touch outside the highlight animates the scroll to the touched fraction
						float fraction = Utils.clamp(Utils.inverseLerp(event.getX(), 0, getWidth()), 0, 1);
						// Touches in the outer 10% snap to the ends. For example, width 400, touch
						// x 300, range 2000 and viewport 500 give fraction .75 and target offset
						// 1125.
						if (fraction < .1f) {
							fraction = 0;
						} else if (fraction > .9f) {
							fraction = 1;
						}
						int offset = Math.round(Utils.lerp(fraction, 0, scrollRange - viewportWidth));
						ScrollAnimator scrollAnimator = _scrollAnimator;
						if (scrollAnimator == null) {
							scrollAnimator = this.scrollAnimator = new ScrollAnimator();
							scrollAnimator.interpolator = new DecelerateInterpolator(2f);
						}
						// syncAtTouch is turned off while an old run is cancelled and on again for
						// the new one, which then keeps the drag anchor on the animated position.
						scrollAnimator.syncAtTouch = false;
						if (scrollAnimator.isRunning()) {
							scrollAnimator.cancel();
						}
						scrollAnimator.syncAtTouch = true;
						scrollAnimator.start = scrollPosition;
						scrollAnimator.delta = offset - scrollPosition;
						scrollAnimator.animate(350, true, true, 0d, 1d, false, 0);
					}
					setPressed(true);
					saveTouchDown(event);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				// fallthrough
			}
			case MotionEvent.ACTION_CANCEL:
				if (isPressed()) {
					setPressed(false);
				}
				if (haptics != null) {
					haptics.onRelease();
				}
				getParent().requestDisallowInterceptTouchEvent(false);
				break;

			case MotionEvent.ACTION_MOVE: {
				if (isPressed()) {
					if (_scrollAnimator != null && _scrollAnimator.isRunning()) {
						float density = getResources().getDisplayMetrics().density;
						// While the jump animation runs, movement under 4dp is ignored. A longer
						// move stops the animation and re-anchors the drag at the current finger
						// position.
						if (Math.abs(event.getX() - touchDownX) < 4 * density) {
							break;
						}
						_scrollAnimator.stop();
						saveTouchDown(event);
						break;
					}
					drawableHotspotChanged(event.getX(), event.getY());
					float deltaX = event.getX() - touchDownX;
					// Converts finger travel back to offset units, for example a 30px drag with
					// pixelsPerOffset .2 adds 150 to the offset held at touch-down.
					int deltaXIndex = (int) (deltaX / pixelsPerOffset) + scrollAtTouch;
					scrollToOffset(deltaXIndex);
				}
				break;
			}
		}
		return true;
	}

	/**
	 * The parametric flag of the first applied band picks the mode: band curves for parametric
	 * bands, otherwise gain mode with normalized gains inverted to fractions from the top. A null
	 * array or no bands past from leaves gain mode with no gains.
	 */
	private void applyBands(Band[] bands, int from) {
		boolean applied = false;
		if (bands != null) {
			int count = bands.length - from;
			if (count > 0) {
				applied = true;
				if (bands[from].parametric) {
					setBandList(bands, from);
				} else {
					setGainCount(count);
					for (int i = from; i < bands.length; ++i) {
						gains[i - from] = 1 - bands[i].getNormalizedGain();
					}
				}
			}
		}
		if (!applied) {
			setGainCount(0);
		}
		updateHighlight();
		curvesDirty = true;
		invalidateCurves();
	}
}
