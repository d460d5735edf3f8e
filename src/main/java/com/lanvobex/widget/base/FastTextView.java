/*
 * Draws a char buffer as wrapped, optionally ellipsized lines with at most one compound drawable,
 * without a text layout class. onMeasure subtracts padding and compound space and calls layoutText
 * to fill the reusable LayoutLine array. It then calls updateTextPosition, which shifts lines for
 * horizontal gravity and sets textTop; onDraw draws backgrounds, the compound drawable and the
 * lines from that state. Text setters end in setTextBuffer, which either requests layout or lays
 * the text out again in place with the last available width. Scenes run readSceneAttributes to
 * build TextStyle objects, applyScene to prepare crossfade targets, setFadeProgress to drive the
 * blend and finishScene to commit or restore, while the enabled state scales the view alpha
 * through enabledAlpha.
 */
package com.lanvobex.widget.base;

import app.activity.CharBufferUtils;
import app.activity.ClickHelper;
import app.activity.ColorStateCompat;
import app.activity.SceneController;
import app.activity.TextStyleHelper;
import app.activity.ValueAnimatorBase;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

import java.util.Locale;

/**
 * Lightweight text view drawing a char buffer with an optional compound drawable.
 * Supports max lines, end ellipsis, all caps, enabled/disabled alpha animation and
 * scene transitions with crossfading of colors, backgrounds and drawables.
 */
public class FastTextView extends NonOverlappingView implements FastLayout.EmptyAware, ClickHelper.Target
		, SceneController.SceneListener, SceneController.EnabledListener {

	/**
	 * Static scratch array receiving the two widths measured by measureEllipsis; being static, it
	 * is shared by all instances.
	 */
	private static final float[] measureBuffer = new float[2];

	/**
	 * Sentinel meaning "not changed by the scene" in TextStyle drawables and in textBackground,
	 * distinct from null, which means cleared.
	 */
	private static final Drawable EMPTY_DRAWABLE = Utils.EMPTY_DRAWABLE;

	// Text attributes
	public final Paint textPaint = new Paint();
	/**
	 * Font metrics filled by TextStyleHelper.readStyle; their top and bottom give lineHeight and
	 * each line's baseline.
	 */
	private final TextStyleHelper.Metrics metrics = new TextStyleHelper.Metrics();

	/**
	 * Upper bound on laid-out lines: Integer.MAX_VALUE when unset, 1 for the single-line style,
	 * and temporarily replaced by a scene style's maxLines.
	 */
	protected int maxLines;
	/**
	 * When set, layoutText skips text layout for a collapsed empty layout, and the compound
	 * gravity defaults to -1.
	 */
	protected boolean noWrap;
	/**
	 * Drawn behind each non-empty or ellipsized line; its constant state is compared with a scene
	 * style's to decide whether to crossfade.
	 */
	private Drawable lineBackground;
	private Drawable.ConstantState lineBackgroundState;

	/**
	 * Source of textColor, resolved against the current drawable state by updateTextColor.
	 */
	private ColorStateList textColorList;
	private int textColor;

	/**
	 * Width of the ellipsis character, measured in the constructor.
	 */
	private float ellipsisWidth;
	/**
	 * Width of a space, used in place of a newline's width when newlines are flattened.
	 */
	private float spaceWidth;

	/**
	 * Scene style being applied; non-null only between applyScene and finishScene, and onDraw
	 * crossfades only while it is set.
	 */
	protected TextStyle currentStyle;
	/**
	 * Background last set through setBackground or committed by finishScene; during a scene it
	 * fades out against textBackground.
	 */
	private Drawable backgroundDrawable;
	/** Scene target background, {@link #EMPTY_DRAWABLE} when the background is not changed by the scene */
	private Drawable textBackground;

	/**
	 * Compound drawable the scene crossfades towards, drawn under compoundDrawable with the
	 * inverse alpha; it shares its bounds and level.
	 */
	private Drawable crossfadeDrawable;
	/**
	 * Tint applied to each new compound drawable in setCompoundDrawableInternal.
	 */
	private ColorStateList compoundTintList;

	/**
	 * Only mode 3 makes layoutText add an end ellipsis on the last allowed line.
	 */
	protected int ellipsizeMode;
	/**
	 * Extra pixels between lines, added before every line except the first; negative when the
	 * multiplier is below 1.
	 */
	private int lineSpacing;
	/**
	 * Height of one line: the metrics height rounded to the nearest pixel.
	 */
	private int lineHeight;
	/**
	 * Total height of the laid-out lines including spacing; zero for a collapsed empty layout.
	 */
	private int contentHeight;
	/**
	 * Widest laid-out line, rounded; it drives the wrap-content width.
	 */
	protected int maxLineWidth;
	protected int lineCount;
	/**
	 * Reusable line objects; only the first lineCount entries belong to the current layout, later
	 * ones are stale.
	 */
	protected LayoutLine[] lines;
	/**
	 * Per-char widths from Paint.getTextWidths, grown to the text length and reused between
	 * layouts.
	 */
	private float[] charWidths;

	/**
	 * measuredWidth and measuredHeight cache the last onMeasure result, used to skip identical
	 * exact measures and by the in-place relayout in setTextBuffer.
	 */
	private int minWidth, minHeight, measuredWidth, measuredHeight;

	/**
	 * Locale for upper-casing; set only when allCaps is on.
	 */
	private Locale locale;
	private boolean allCaps;

	/** Text width available for the last text layout */
	private int spare;
	/** Set by measuring, cleared on draw; layout invalidates while it is set */
	private boolean pendingRemeasure;

	// Text
	protected CharArrayBuffer textBuffer;
	/**
	 * Gravity flags for text placement and, with compound gravity -1, for the compound drawable
	 * too.
	 */
	private int textGravity;
	/**
	 * Reported by isEmpty; true when there is neither text nor a compound drawable.
	 */
	private boolean emptyText = true;

	// Compound
	private Drawable compoundDrawable;
	/**
	 * Resource id of the current compound drawable, or 0 when it was set directly or cleared; lets
	 * the resource setters skip reloading the same id.
	 */
	public int drawableResId;
	/**
	 * Hash of the compound drawable's constant state, 0 without one; applyScene compares it with a
	 * style's hash to detect a different drawable.
	 */
	private int drawableStateHash;
	/**
	 * -1 places the compound drawable by text gravity over the text area; 0, 1 and 2 put it left
	 * of, above or right of the text.
	 */
	private int compoundGravity = -1;
	/**
	 * The compound size comes from the fixed sizes when they are not -1, else from the drawable's
	 * intrinsic size.
	 */
	private int compoundWidth, compoundHeight, fixedCompoundWidth = -1, fixedCompoundHeight = -1;
	/**
	 * Text offsets caused by the compound drawable, computed in onMeasure: drawableSpacingX
	 * horizontally, iconVerticalOffset vertically for top gravity.
	 */
	private int iconVerticalOffset, drawableSpacingX;

	// State
	protected boolean updatingDrawables;
	/**
	 * Set by onSizeChanged so onDraw resizes the scene background to the new view size.
	 */
	private boolean sizeChanged;
	/**
	 * True after layoutText ran; cleared by requestLayout and setTextBuffer. Text is drawn, and
	 * the exact-size measure shortcut taken, only while it holds.
	 */
	private boolean textLaidOut;
	/**
	 * True when the running scene changes a color or drawable, so setFadeProgress must invalidate.
	 */
	private boolean colorAnimating;
	/**
	 * Attribute keeping all text on one line: layoutText never reports overflow and measures
	 * newlines as spaces.
	 */
	private boolean singleLine;

	/**
	 * compoundMargin is the gap between the view edge and the compound drawable; drawablePadding
	 * is the gap between drawable and text.
	 */
	private int compoundMargin, drawablePadding;
	// Scene transition state
	private float fadeProgress;
	/**
	 * Text colors at the start and end of the scene crossfade, captured by applyScene.
	 */
	private int textColorOrigin;
	private int textColorTarget;

	/**
	 * Top of the first line in view coordinates, set by updateTextPosition from vertical gravity.
	 */
	public int textTop;
	/**
	 * Extra width added for left or right compounds when no text line has any width.
	 */
	private int emptyMinWidth;

	/**
	 * Alpha requested through setAlpha, clamped to 0..1; the applied alpha is this times
	 * enabledAlpha.
	 */
	protected float alpha;
	/** Alpha was already set, possibly during super construction */
	private boolean alphaSet;

	// Alpha (enabled)
	private AlphaAnimator alphaAnimator;
	/**
	 * Factor used while disabled; replaced by the XML value in the constructor.
	 */
	private float disabledAlpha = 0.7f;
	/**
	 * Current enabled factor: 1 when enabled, moved towards disabledAlpha by AlphaAnimator.
	 */
	protected float enabledAlpha = 1f;

	// Suppresses requestLayout() while the background is swapped
	private boolean suppressRequestLayout;

	/**
	 * ellipsizeMode and maxLines saved by applyScene and restored by finishScene when the scene is
	 * left.
	 */
	protected int savedEllipsize;
	private int maxLinesLimit;

	/**
	 * When set, an empty text lays out with zero content height, and the wrap-content height may
	 * become 0.
	 */
	private boolean collapseWhenEmpty;

	public FastTextView(final Context context) {
		this(context, null);
	}

	public FastTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		// Fields without initializers, such as alpha and alphaSet, keep values written by setAlpha
		// during this super call; initialized fields are reset after it returns.
		super(context, attrs, defStyleAttr, defStyleRes);

		textPaint.setTextAlign(Paint.Align.LEFT);

		// Read styles
		Resources.Theme theme = context.getTheme();

		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.FastTextView, defStyleAttr, defStyleRes);
		// readStyle fills textPaint and metrics from the listed attribute indices and returns the
		// text colors, which may be null.
		ColorStateList textColors = TextStyleHelper.readStyle(context, theme, a, textPaint, metrics
				, 2, 3, 5, 4, 20, 6, 19, 32);

		textGravity = a.getInteger(8, Gravity.TOP | Gravity.LEFT);

		final String text = a.getString(11);

		// Line background
		lineBackground = a.getDrawable(21);

		if (lineBackground != null) {
			lineBackgroundState = lineBackground.getConstantState();
		}

		// The number of lines to show
		final boolean singleLineStyle = a.getBoolean(13, false);

		// The single-line style forces one line and wins over the max lines value.
		if (singleLineStyle) {
			maxLines = 1;
		} else {
			maxLines = a.getInt(12, Integer.MAX_VALUE);
		}

		singleLine = a.getBoolean(31, false);

		drawablePadding = a.getDimensionPixelSize(15, 0);

		compoundMargin = a.getDimensionPixelSize(23, 0);
		emptyMinWidth = a.getDimensionPixelSize(30, 0);
		fixedCompoundWidth = a.getDimensionPixelSize(26, -1);
		fixedCompoundHeight = a.getDimensionPixelSize(27, -1);

		// API 23 and later read the color list straight from the typed array; older versions go
		// through ColorStateCompat.
		compoundTintList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(25) :
				ColorStateCompat.readColorList(context, a, 25);

		final Drawable background = a.getDrawable(16);

		// The drawable read here becomes the compound drawable, not the view background.
		if (background != null) {
			setCompoundDrawableInternal(background);
		}

		noWrap = a.getBoolean(22, false);

		// Compound gravity defaults to -1 (placed by text gravity) with noWrap, and to 0 (left)
		// otherwise.
		compoundGravity = a.getInteger(24, noWrap ? -1 : 0);

		ellipsizeMode = a.getInteger(7, 0);

		allCaps = metrics.forceAllCaps || a.getInteger(14, 0) == 3;

		minWidth = a.getDimensionPixelSize(9, 0);
		minHeight = a.getDimensionPixelSize(10, 0);

		disabledAlpha = a.getFloat(1, 0.7f);

		final float lineSpacingMultiplier = a.getFloat(18, 1f);
		final int lineSpacingAdd = a.getDimensionPixelSize(17, 0);

		// For a disabled start, alpha is marked as set first, so the setAlpha call inside
		// setEnabled applies alpha times disabledAlpha instead of only recording the value.
		if (!a.getBoolean(0, true)) {
			if (!alphaSet) {
				alpha = 1f;
				alphaSet = true;
			}
			setEnabled(false);
		}

		collapseWhenEmpty = a.getBoolean(28, false);

		a.recycle();

		if (textColors == null) {
			textColors = ColorStateList.valueOf(Color.BLACK);
		}

		if (textColors == null) {
			throw new NullPointerException();
		}
		textColorList = textColors;
		updateTextColor();

		if (allCaps) {
			locale = Locale.getDefault();
		}

		// metrics.top is negative above the baseline, so the height is bottom minus top; e.g. top
		// -11.6 and bottom 3.1 give 14.7 and lineHeight 15.
		final float metricsHeight = -metrics.top + metrics.bottom;
		lineHeight = (int)(0.5f + metricsHeight);

		// With a height of 14.7, multiplier 1.2 and add 2, spacing is (int)(2.94 + 0.5) + 2 = 5.
		lineSpacing = (int)(metricsHeight * (lineSpacingMultiplier - 1f) + 0.5f) + lineSpacingAdd;

		// Measured after readStyle so the widths use the final paint.
		measureEllipsis();

		// Set text
		if (text != null) {
			// Set after allCaps and locale are known, since setTextValue upper-cases with them.
			setTextValue(text);
		}

		// If setAlpha ran during super construction it only recorded the value, which is applied
		// now with the enabled factor; otherwise alpha is marked as set so later setAlpha calls
		// apply at once.
		if (alphaSet) { // Already set during super construction
			applyAlpha(alpha * enabledAlpha);
		} else {
			alpha = 1f;
			alphaSet = true;
		}
	}

	/**
	 * M: Init empty line
	 */
	private LayoutLine initLine(int lineIdx, float top) {
		// obtainLine sets the vertical geometry; the text range and horizontal extent are zeroed,
		// so drawing skips this line unless it is ellipsized.
		LayoutLine line = obtainLine(lineIdx, top);
		line.start = 0;
		line.length = 0;
		line.left = 0;
		line.right = 0;
		line.ellipsized = false;
		return line;
	}

	/**
	 * M: Update bounds for compound drawable positioned by text gravity
	 */
	private void updateCompoundBounds() {
		final Drawable d = compoundDrawable;

		// Only gravity -1 needs bounds from the view size; the other gravities use 0-origin bounds
		// from updateCompoundSize and a canvas translation in onDraw.
		if (compoundGravity == -1 && d != null) {
			// invalidateDrawable ignores callbacks while this flag is set, so the bounds changes
			// below cause no invalidation.
			updatingDrawables = true;

			final Rect rec = Utils.TMP_RECT;
			final Rect bounds = Utils.TMP_RECT_OUT;

			getDrawingRect(rec);

			rec.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

			// Places a compoundWidth x compoundHeight box in the padded rect by text gravity; e.g.
			// center gravity, no padding, a 100x50 view and a 20x20 drawable give bounds
			// 40,15-60,35.
			Gravity.apply(textGravity, compoundWidth, compoundHeight, rec, 0, 0, bounds);

			d.setBounds(bounds);

			// Crossfade source
			final Drawable cd = crossfadeDrawable;
			if (cd != null) {
				cd.setBounds(bounds);
			}

			updatingDrawables = false;
		}
	}

	/**
	 * M: Update text color from the color state list
	 */
	private boolean updateTextColor() {
		boolean update = false;
		final ColorStateList textColorList = this.textColorList;
		if (textColorList != null) {
			// Resolves the color for the current drawable state, falling back to 0; returns true
			// only when the paint color changed, so callers invalidate only then.
			final int newTextColor = textColorList.getColorForState(getDrawableState(), 0);
			if (newTextColor != textColor) {
				textColor = newTextColor;
				textPaint.setColor(textColor);
				update = true;
			}
		}
		return update;
	}

	/**
	 * M: Update compound size
	 */
	private void updateCompoundSize() {
		final Drawable d = compoundDrawable;

		if (d != null) {
			int compoundWidth, compoundHeight;

			// A fixed size of -1 means unset, and the intrinsic size is used instead, which is
			// itself -1 for drawables without one.
			if ((compoundWidth = fixedCompoundWidth) == -1) {
				compoundWidth = d.getIntrinsicWidth();
				this.compoundWidth = compoundWidth;
			} else {
				this.compoundWidth = compoundWidth;
			}

			if ((compoundHeight = fixedCompoundHeight) == -1) {
				compoundHeight = d.getIntrinsicHeight();
				this.compoundHeight = compoundHeight;
			} else {
				this.compoundHeight = compoundHeight;
			}

			// For gravity -1 the bounds are set by updateCompoundBounds instead.
			if (compoundGravity != -1) {
				updatingDrawables = true;
				d.setBounds(0, 0, compoundWidth, compoundHeight);

				final Drawable cd = crossfadeDrawable;
				if (cd != null) {
					cd.setBounds(d.getBounds());
				}
				updatingDrawables = false;
			}
		}
	}

	private LayoutLine obtainLine(int lineIdx, float top) {
		LayoutLine line;
		// Lines are reused across layouts; only empty slots get new objects.
		final LayoutLine[] lines = ensureLineArray(lineIdx + 1);
		if ((line = lines[lineIdx]) == null) {
			line = new LayoutLine();
			lines[lineIdx] = line;
		}
		line.top = top;
		line.bottom = lineHeight + top;
		// The baseline sits metrics.bottom above the line bottom; e.g. top 0, lineHeight 15 and a
		// bottom metric of 3.1 give a baseline of 11.9.
		line.baseline = line.bottom - metrics.bottom;
		return line;
	}

	/**
	 * M: Measure the "…" character and a space
	 */
	private void measureEllipsis() {
		// Measures the ellipsis and a space in one call; the first width goes to ellipsisWidth,
		// the second to spaceWidth.
		textPaint.getTextWidths("\u2026 ", 0, 2, measureBuffer);

		for (int i = 0; i < 1; i++) {
			ellipsisWidth += measureBuffer[i];
		}
		spaceWidth = measureBuffer[1];
	}

	private void updateTextPosition(int width, int height) {
		// Called after measuring and after in-place relayout; layoutText places lines
		// left-aligned, so only center and right gravity move them.
		if (width > 0 && height > 0) {
			int hGravity = textGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (hGravity != Gravity.LEFT) {
				int lineCount = this.lineCount;
				// The available text width excludes padding and the compound offset.
				final float widthOffset = width - getPaddingRight() - getPaddingLeft() - drawableSpacingX;
				LayoutLine[] lines;
				if ((lines = this.lines) != null) {
					if (hGravity == Gravity.CENTER_HORIZONTAL) {
						for (int i = 0; i < lineCount; i++) {
							LayoutLine line = lines[i];
							// Centering example: widthOffset 200 and lineWidth 80 give left 60 and
							// right 140; the ellipsis stays at the line's right end, clamped at 0.
							line.right = (line.left = (widthOffset - line.lineWidth) / 2f) + line.lineWidth;
							if (line.ellipsized) {
								line.ellipsisLeft = line.right - ellipsisWidth;
								if (line.ellipsisLeft < 0) line.ellipsisLeft = 0;
							}
						}
					} else if (hGravity == Gravity.RIGHT) {
						for (int i = 0; i < lineCount; i++) {
							LayoutLine line = lines[i];
							// Right gravity aligns each line's right edge with the available
							// width.
							line.left = widthOffset - line.lineWidth;
							line.right = widthOffset;
							if (line.ellipsized) {
								line.ellipsisLeft = line.right - ellipsisWidth;
								if (line.ellipsisLeft < 0) line.ellipsisLeft = 0;
							}
						}
					}
				}
			}

			// For a top compound, the height used for vertical gravity is reduced by the
			// drawable's vertical offset.
			height -= iconVerticalOffset;

			switch (textGravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					final int paddingTop = getPaddingTop();
					// E.g. height 100, paddings 10 and 10, contentHeight 30: textTop = 10 + (100 -
					// 10 - 10 - 30) / 2 = 35.
					textTop = paddingTop + (height - paddingTop - getPaddingBottom() - contentHeight) / 2;
					break;
				case Gravity.BOTTOM:
					textTop = height - contentHeight - getPaddingBottom();
					break;
				case Gravity.TOP:
				default:
					textTop = getPaddingTop();
			}
		}
	}

	private static void drawLine(Canvas canvas, LayoutLine line, Drawable d, int paddingX, int paddingY) {
		// Bounds are rounded to the nearest pixel and widened right and down by the summed
		// paddings; since this runs before the canvas moves by paddingLeft and paddingTop, the
		// rectangle covers the line plus padding on each side.
		d.setBounds((int)(line.left + 0.5f), (int)(line.top + 0.5f), (int)(line.right + 0.5f) + paddingX, (int)(line.bottom + 0.5f) + paddingY);
		d.draw(canvas);
	}

	/**
	 * M: Set compound drawable (from XML even)
	 */
	private void setCompoundDrawableInternal(Drawable d) {
		final Drawable old = compoundDrawable;
		// Passing the current instance does nothing, so tint, state and visibility are not applied
		// again.
		if (d != old) {
			if (old != null) {
				// The old drawable is detached so it no longer invalidates or schedules through
				// this view.
				old.setCallback(null);
				unscheduleDrawable(old);
			}
			compoundDrawable = d;

			boolean empty = true;
			if (d != null) {
				final Drawable.ConstantState state = d.getConstantState();
				// The hash identifies the drawable's source for the comparisons in applyScene.
				drawableStateHash = state != null ? state.hashCode() : 0;
				d.setCallback(this);
				d.setVisible(getVisibility() == VISIBLE, false);

				final ColorStateList tintList = compoundTintList;
				if (tintList != null) {
					// Mutated before tinting so the tint does not spread to other drawables
					// sharing the constant state.
					d.mutate();
					d.setTintList(tintList);
				}
				if (d.isStateful()) {
					d.setState(getDrawableState());
				}
				if (d instanceof Animatable) {
					((Animatable)d).start();
				}
				empty = false;
			} else if (textBuffer != null && textBuffer.sizeCopied > 0) {
				empty = false;
			}

			emptyText = empty;

			updateCompoundSize();

			// Before the first text layout, bounds and layout are left to the coming measure pass.
			if (textLaidOut) {
				updateCompoundBounds();

				requestLayout();
				invalidate();
			}
		}
	}

	private void initEmptyLayout(boolean collapsed) {
		// One empty line keeps lines and lineCount valid for drawing; collapsed gives a content
		// height of 0, otherwise one line.
		initLine(0, 0);

		lineCount = 1;
		maxLineWidth = 0;
		contentHeight = collapsed ? 0 : lineHeight;
	}

	/**
	 * M: Ensure {@link #lines} capacity, if empty create and return new one
	 */
	private LayoutLine[] ensureLineArray(int minSize) {
		LayoutLine[] lines = this.lines;
		LayoutLine[] result;
		if (lines != null && lines.length >= minSize) {
			result = lines;
		} else {
			// Grows by doubling; e.g. length 2 and minSize 3 give a 4-slot array with the 2 old
			// lines copied. Without an array, the capacity starts at 2, or minSize if larger.
			int capacity = lines != null ? lines.length << 1 : 2;
			result = new LayoutLine[capacity >= minSize ? capacity : minSize];

			if (lines != null) { // Copy old values
				System.arraycopy(lines, 0, result, 0, lines.length < capacity ? lines.length : capacity);
			}
			this.lines = result;
		}
		return result;
	}

	public static void setTextOn(View view, int resId) {
		// Any view that is not a FastTextView must be a TextView, as it is cast to one.
		if (view instanceof FastTextView) {
			((FastTextView)view).setTextFromResource(resId);
		} else {
			((TextView)view).setText(resId);
		}
	}

	public static void setTextOn(View view, CharSequence text) {
		if (view instanceof FastTextView) {
			((FastTextView)view).setText(text);
		} else {
			((TextView)view).setText(text);
		}
	}

	public static void setTextOn(View view, String text) {
		if (view instanceof FastTextView) {
			((FastTextView)view).setTextValue(text);
		} else {
			((TextView)view).setText(text);
		}
	}

	public final void setTextWithMode(String text, int selModeAfterTextMatched) {
		// Upper-casing happens before the length comparison, so the compared length is that of the
		// converted text.
		if (text != null && allCaps) {
			text = text.toUpperCase(locale);
		}

		final int newLen = text != null ? text.length() : 0;
		CharArrayBuffer b = textBuffer;
		int oldLen = 0;

		// An existing buffer is refilled in place, and null text drops it; oldLen is read before
		// the refill.
		if (b != null) {
			oldLen = b.sizeCopied;
			if (text != null) {
				CharBufferUtils.fill(text, b);
			} else {
				b = null;
			}
		} else if (text != null) {
			b = CharBufferUtils.fromString(text);
		}
		// The requested mode is kept only when old and new lengths match, else mode 0 requests a
		// full layout; e.g. "12:30" replaced by "12:31" with mode 1 is laid out again in place.
		setTextBuffer(b, oldLen == newLen ? selModeAfterTextMatched : 0);
	}

	/**
	 * M: Set compound drawable by resource id, reset its state and level and relayout
	 */
	public final void setCompoundDrawableResource(int resId) {
		// The drawable is loaded only when the id changes, but the state and level reset below
		// runs on every call.
		if (drawableResId != resId) {
			if (resId != 0) {
				setCompoundDrawableInternal(getContext().getDrawable(resId));
			} else {
				setCompoundDrawableInternal(null);
			}
			drawableResId = resId;
		}

		// Layout is requested on each call with a drawable, even when the id was unchanged.
		final Drawable d = compoundDrawable;
		if (d != null) {
			Utils.resetDrawable(d);
			d.setLevel(0);

			final Drawable cd = crossfadeDrawable;
			if (cd != null) {
				Utils.resetDrawable(cd);
				cd.setLevel(0);
			}
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);

		final Drawable compoundDrawable = this.compoundDrawable;
		if (compoundDrawable != null) {
			// Passes the touch hotspot on so hotspot-aware compound drawables follow the touch
			// point.
			compoundDrawable.setHotspot(x, y);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final ColorStateList textColorList = this.textColorList;
		// Only stateful color lists can change the color, and the view is redrawn only if the
		// resolved color differs.
		if (textColorList != null && textColorList.isStateful() && updateTextColor()) {
			invalidate();
		}
		final Drawable compoundDrawable = this.compoundDrawable;
		final int[] state = getDrawableState();
		// The new state goes to the compound, scene background and crossfade drawables, so all
		// three match during a scene.
		if (compoundDrawable != null && compoundDrawable.isStateful()) {
			compoundDrawable.setState(state);
		}
		// background
		final Drawable textBackground = this.textBackground;
		if (textBackground != null && textBackground.isStateful()) {
			textBackground.setState(state);
		}

		// crossfade
		final Drawable cd = crossfadeDrawable;
		if (cd != null && cd.isStateful()) {
			cd.setState(state);
		}
	}

	public final void setCompoundDrawableAnimated(int resourceId, int toLevel, int duration) {
		if (resourceId != 0) {
			final Drawable tmp = getContext().getDrawable(resourceId);
			if (tmp != null) {
				// The crossfade starts from what is shown now; for a TransitionDrawable that is
				// its last layer, so repeated calls do not nest transitions.
				Drawable origin = compoundDrawable;

				if (origin != null) {
					Utils.resetDrawable(origin);

					if (origin instanceof TransitionDrawable) {
						final TransitionDrawable origins = (TransitionDrawable)origin;
						int numDrawables = origins.getNumberOfLayers();
						if (numDrawables > 0) {
							origin = origins.getDrawable(numDrawables - 1);
						}
					}

				} else {
					// Without a current drawable, the new one fades in from a transparent color
					// drawable.
					origin = new ColorDrawable(0);
				}

				if (toLevel != -1) {
					tmp.setLevel(toLevel);
				}
				final TransitionDrawable result = new TransitionDrawable(new Drawable[]{origin, tmp});
				// Crossfade mode fades the first layer out while the second fades in, instead of
				// drawing the second over the first.
				result.setCrossFadeEnabled(true);

				// Installed before starting, so the transition animates with this view as its
				// callback.
				setCompoundDrawableInternal(result);
				result.startTransition(duration);
			} else {
				setCompoundDrawableInternal(null);
			}
		} else {
			setCompoundDrawableInternal(null);
		}
		// Recorded even when loading returned null.
		drawableResId = resourceId;
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return FastTextView.class.getName();
	}

	@Override
	public float getAlpha() {
		// Returns the requested alpha, not the applied one; getBaseAlpha returns the applied value
		// already scaled by enabledAlpha.
		return alpha;
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		// Callbacks fired while this view itself changes drawable alpha, bounds or state are
		// dropped; onDraw sets the flag around such changes so they do not schedule another draw.
		if(!updatingDrawables) {
			super.invalidateDrawable(dr);
		}
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();

		if(compoundDrawable != null) {
			Utils.resetDrawable(compoundDrawable);
		}
		if(crossfadeDrawable != null) {
			Utils.resetDrawable(crossfadeDrawable);
		}
		// The sentinel is shared, so it is never reset.
		if(textBackground != null && textBackground != EMPTY_DRAWABLE) {
			Utils.resetDrawable(textBackground);
		}
	}

	/**
	 * M: Layout text into lines for the given width. With "noWrap", or without text or width, {@link #initEmptyLayout(boolean)} is used
	 */
	protected void layoutText(int width) {
		// Marked first, so the early returns also count as a layout.
		textLaidOut = true;
		final CharArrayBuffer ch = this.textBuffer;

		// Each pass walks the chars once, summing textWidth; a line closes at a newline, at
		// overflow or at the last char, breaking at the last recorded whitespace when it can. With
		// width 100, letters 20 wide and a space 10 wide, "aaa bbb" overflows at the second b
		// (110), breaks back at the space, and gives "aaa" (60), then "bbb" (60) once the leading
		// space is skipped.
		if (noWrap || ch == null || CharBufferUtils.isEmpty(ch) || width <= 0) {
			initEmptyLayout(noWrap || collapseWhenEmpty);
			return;
		}

		final int chLen = ch.sizeCopied;
		float[] charWidths = this.charWidths;

		if (charWidths == null || charWidths.length < chLen) {
			final float[] result = new float[chLen];

			if (charWidths != null) { // Copy old values
				System.arraycopy(charWidths, 0, result, 0, charWidths.length < chLen ? charWidths.length : chLen);
			}
			charWidths = this.charWidths = result;
		}
		final char[] chars = ch.data;
		// May return less widths than requested
		final int lengthToProcess = textPaint.getTextWidths(chars, 0, ch.sizeCopied, charWidths);

		// Chars past the returned count have no width, so the buffer is cut to that count; a
		// negative count leaves it as it is.
		if (lengthToProcess >= 0 && lengthToProcess != ch.sizeCopied) {
			ch.sizeCopied = lengthToProcess;
		}

		final int maxLines = this.maxLines;
		// This local means maxLines is 1 and differs from the singleLine field: a single allowed
		// line still wraps on overflow and then gets ellipsized.
		final boolean singleLine = maxLines == 1;
		final float spaceWidth = this.spaceWidth;

		float textWidth = 0;
		// Top of the next line and the widest line
		float width2 = 0, width3 = 0;
		int fragmentStart = 0, fragmentLength = 0, lineNumber = 0;
		// Last word boundary (whitespace) in the current line
		int startHyphenReplacementCharIndex = -1;
		float startHyphenReplacementTextWidth = 0;
		boolean waitingForWordEnd = false;
		boolean allowBreakOnWhitespace = true;

		int strIdx = 0;

		while (strIdx < lengthToProcess) {
			char c = chars[strIdx];
			float chw = charWidths[strIdx];
			boolean newline = false;

			// Newlines break lines unless either single-line setting holds, in which case they are
			// measured as a space.
			if (c == '\n') {
				if (!singleLine && !this.singleLine) {
					newline = true;
				} else {
					c = ' ';
					chw = spaceWidth;
				}
			}

			if (fragmentLength == 0 && lineNumber > 0) {
				// Skip leading whitespace of a wrapped line
				while (strIdx < lengthToProcess - 1 && (c == ' ' || c == '\t' || singleLine && c == '\n')) {
					strIdx++;
					c = chars[strIdx];
					chw = charWidths[strIdx];
					fragmentStart = strIdx;
				}
				if (strIdx == lengthToProcess) {
					initLine(lineNumber, width2);
					lineNumber++;
					width2 += lineHeight;
					break;
				}
			}

			textWidth += chw;
			fragmentLength++;

			// The width is rounded to the nearest pixel before comparing; the singleLine field
			// disables overflow, so a flattened line may be wider than width.
			final boolean isOverflow = !this.singleLine && (int)(0.5f + textWidth) > width;
			final boolean isTheLastChar = strIdx == lengthToProcess - 1;
			int lineEnd = strIdx;
			int nextSegmentStart = fragmentStart;

			// Inside a line, non-space chars mark a word in progress, and a space after a word
			// records the break candidate and the width before the space. A space as the
			// fragment's first char disables whitespace breaking until the next non-space char.
			if (!isOverflow && !newline && !isTheLastChar) {
				if (!singleLine) {
					if (!Character.isSpace(c)) {
						waitingForWordEnd = true;
						allowBreakOnWhitespace = true;
					} else {
						if (fragmentLength == 1) {
							allowBreakOnWhitespace = false;
						}
						// Only the first space after each word updates the candidate; e.g. "ab
						// cd" keeps the candidate at the first of the two spaces.
						if (startHyphenReplacementCharIndex == -1 || waitingForWordEnd) {
							startHyphenReplacementTextWidth = textWidth - chw;
							waitingForWordEnd = false;
							startHyphenReplacementCharIndex = strIdx;
						}
					}
				}
			} else {
				// The newline itself is left out of the line, and the next line starts after it.
				if (newline) {
					fragmentLength--;
					nextSegmentStart = strIdx + 1;
					if (chw > 0) {
						textWidth -= chw;
						if (textWidth > width) {
							textWidth = width;
						}
					}
				} else if (isOverflow && fragmentLength == 1) {
					// Single char is broader than the whole width
					textWidth = width;
					// The char stays on this line, counted as exactly the width; a high surrogate
					// takes its low surrogate along so the pair is not split.
					nextSegmentStart = strIdx + 1;
					if (Character.isHighSurrogate(c) && strIdx < lengthToProcess - 1) {
						nextSegmentStart++;
						strIdx++;
						fragmentLength++;
						lineEnd = strIdx;
					}
				} else if (isOverflow) {
					// Overflow on a space breaks right there; overflow on another char breaks at
					// the recorded candidate, if any.
					if (Character.isSpace(c)) {
						startHyphenReplacementTextWidth = textWidth - chw;
						nextSegmentStart = strIdx;
					} else {
						nextSegmentStart = startHyphenReplacementCharIndex;
					}
					// E.g. width 100 with "aaa b…": the candidate is index 3 with width 60, so the
					// line holds chars 0..2 and the next line starts at the space, which is then
					// skipped.
					if (nextSegmentStart != -1 && allowBreakOnWhitespace) {
						// Break on the last word boundary
						fragmentLength = nextSegmentStart - fragmentStart;
						lineEnd = nextSegmentStart - 1;
						textWidth = startHyphenReplacementTextWidth;
					} else if (textWidth > width) {
						// Break the line in the middle of the word
						fragmentLength--;
						lineEnd = strIdx - 1;
						nextSegmentStart = strIdx;
						textWidth -= chw;
					} else {
						nextSegmentStart = strIdx + 1;
					}
				} else {
					// Last char reached without overflow or newline: the line ends with it and the
					// loop then stops.
					nextSegmentStart = strIdx;
				}

				// Spacing goes between lines, never above the first one.
				if (lineNumber > 0) {
					width2 += lineSpacing;
				}
				// width2 is the running top of the next line, width3 the widest line so far.
				final LayoutLine line = obtainLine(lineNumber, width2);
				line.start = fragmentStart;
				line.length = fragmentLength;
				line.left = 0;
				line.right = textWidth;
				line.lineWidth = textWidth;
				line.ellipsized = false;

				width2 += lineHeight;

				if (textWidth > width3) width3 = textWidth;

				lineNumber++;

				// On reaching maxLines, layout stops; with ellipsize mode 3 and chars left after
				// lineEnd, the line gets an end ellipsis.
				if (lineNumber >= maxLines) {
					if (ellipsizeMode == 3 && lineEnd < lengthToProcess - 1) {
						line.ellipsized = true;

						// Three cases: the ellipsis fits after the text; the width can't hold even
						// the ellipsis, so it is shown alone at 0; or trailing chars are dropped
						// until it fits.
						if (textWidth <= width - ellipsisWidth) {
							line.ellipsisLeft = textWidth;
						} else if (width <= ellipsisWidth) {
							line.length = 0;
							line.ellipsisLeft = 0;
						} else {
							// Drop chars from the end until the ellipsis fits
							float lineWidth = width - textWidth;
							// E.g. width 100, textWidth 95, ellipsis 15: free space starts at 5,
							// dropping a 20-wide last char gives 25, so the length shrinks by one
							// and ellipsisLeft = 100 - 25 = 75.
							for (; lineEnd >= line.start; lineEnd--) {
								lineWidth += charWidths[lineEnd];
								if (lineWidth >= ellipsisWidth) {
									break;
								}
							}
							line.length = lineEnd - line.start;
							line.ellipsisLeft = width - lineWidth;
						}
						// The line's right edge moves to the end of the ellipsis, clamped to
						// width, so gravity positions text and ellipsis together.
						float lineRight = line.ellipsisLeft + ellipsisWidth;
						if (lineRight > width) {
							lineRight = width;
						}
						line.right = lineRight;
						line.lineWidth = lineRight;
					}
					break;
				}

				// Per-line accumulators are reset for the next line.
				fragmentLength = 0;
				textWidth = 0;
				startHyphenReplacementCharIndex = -1;
				startHyphenReplacementTextWidth = 0;
				waitingForWordEnd = false;
				if (newline && lineEnd == lengthToProcess - 1) {
					// Trailing new line character adds an empty line
					initLine(lineNumber, width2);
					width2 += lineHeight;
					lineNumber++;
					if (lineNumber >= maxLines) {
						break;
					}
				}
				allowBreakOnWhitespace = true;
			}

			// Continues after the line's last char; after a break at a whitespace candidate, this
			// reads chars already measured again, now counted on the new line.
			strIdx = lineEnd + 1;
			fragmentStart = nextSegmentStart;
		}

		if (lineNumber > 0) {
			lineCount = lineNumber;
			maxLineWidth = (int)(0.5f + width3);
			contentHeight = (int)(0.5f + width2);
			return;
		}
		// No line was produced, so a one-line empty layout keeps drawing valid.
		initEmptyLayout(false);
	}

	/**
	 * M: Set text paint flags
	 */
	public final void setPaintFlags(final int flags) {
		textPaint.setFlags(flags);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing clears pendingRemeasure, so onLayout does not invalidate again.
		pendingRemeasure = false;

		final LayoutLine[] lines = this.lines;
		if (lines == null) return;
		final int lineCount = this.lineCount;
		if (lineCount == 0) return;

		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		final int height = getHeight();
		final int width = getWidth();

		// Every translation below is undone by the restore at the end.
		final int count = canvas.save();

		final TextStyle currentStyle = this.currentStyle;
		final Drawable lineBackground = this.lineBackground;
		/** Target text alpha, 0-255, used for both compound/text fading and inter-color fading */
		int textAlpha = 255, invTextAlpha = 0;
		// fadeProgress 0.5 gives invTextAlpha 128 and textAlpha 127: scene targets draw at
		// invTextAlpha, current drawables at textAlpha.
		if (currentStyle != null) {
			invTextAlpha = (int)(255f * fadeProgress + 0.5f);
			textAlpha = 0xff - invTextAlpha;

			final Drawable background = textBackground;
			final Drawable backgroundDrawable = this.backgroundDrawable;
			if (background == EMPTY_DRAWABLE) { // Background is not changed by the scene
				if (backgroundDrawable != null && backgroundDrawable.getAlpha() != 255) {
					updatingDrawables = true;
					backgroundDrawable.setAlpha(255);
					updatingDrawables = false;
				}

			} else {
				// The target background is drawn under the current one, which fades out; its
				// bounds are reset to the view size after a size change.
				if (background != null) {
					updatingDrawables = true;
					background.setAlpha(invTextAlpha);
					if (sizeChanged) {
						sizeChanged = false;
						background.setBounds(0, 0, width, height);
					}
					updatingDrawables = false;
					background.draw(canvas);
				}
				if (backgroundDrawable != null) {
					updatingDrawables = true;
					backgroundDrawable.setAlpha(textAlpha);
					updatingDrawables = false;
				}
			}
		}

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();

		final Drawable drawable = this.compoundDrawable;
		int translateX, translateY;
		if (drawable != null) {
			final int compoundMargin = this.compoundMargin;

			// The canvas moves to the drawable's origin, and translateX/Y give the step from there
			// to the text area; e.g. for left gravity, compoundMargin plus (drawableSpacingX -
			// compoundMargin) puts the text at drawableSpacingX.
			switch (compoundGravity) {
				case -1:
					translateX = 0;
					translateY = textTop - paddingTop;
					break;
				case 0: { // Left
					final int top = (height - compoundHeight) / 2;
					canvas.translate(compoundMargin, top);
					translateX = drawableSpacingX - compoundMargin;
					translateY = textTop - top - paddingTop;
					break;
				}
				case 1: { // Top
					final int left = (width - compoundWidth) / 2;
					canvas.translate(left, compoundMargin);
					translateX = -left;
					translateY = compoundHeight + drawablePadding + textTop - paddingTop;
					break;
				}
				case 2: { // Right
					final int top = (height - compoundHeight) / 2;
					final int left = width - compoundWidth - compoundMargin;
					canvas.translate(left, top);
					translateX = -left;
					translateY = textTop - top - paddingTop;
					break;
				}
				default:
					// Only gravities -1 to 2 are handled.
					throw new AssertionError();
			}

			if (currentStyle != null) {
				final Drawable crossfade = crossfadeDrawable;
				if (crossfade != null) { // Need to draw crossfading
					updatingDrawables = true;
					crossfade.setAlpha(invTextAlpha);
					drawable.setAlpha(textAlpha);
					updatingDrawables = false;
					crossfade.draw(canvas);
				}
			}
			drawable.draw(canvas);
		} else { // No compound drawable
			translateX = 0;
			translateY = textTop - paddingTop;
		}

		canvas.translate(translateX, translateY);

		final int paddingX = paddingLeft + paddingRight;
		final int paddingY = paddingBottom + paddingTop;

		// Line background
		updatingDrawables = true;
		if (currentStyle != null) {
			final Drawable crossfade = currentStyle.lineBackground;

			if (currentStyle.lineBackgroundState == lineBackgroundState) {
				// Same line background, no crossfading
				textAlpha = 255;
			} else if (crossfade != null) {
				// The target line background fades in under each line that has text or an
				// ellipsis, and the current one is drawn over it with the fading alpha.
				crossfade.setAlpha(invTextAlpha);
				for (int i = 0; i < lineCount; i++) {
					if (lines[i].length > 0 || lines[i].ellipsized) { // Don't draw empty lines at all
						drawLine(canvas, lines[i], crossfade, paddingX, paddingY);
					}
				}
			}
			if (lineBackground != null) {
				lineBackground.setAlpha(textAlpha);
			}
		}
		// Drawn in text-area coordinates before the padding translation, so each rectangle spans
		// the padding too.
		if (lineBackground != null) {
			for (int i = 0; i < lineCount; i++) {
				final LayoutLine line = lines[i];
				if (line.length > 0 || line.ellipsized) { // Don't draw empty lines at all
					drawLine(canvas, line, lineBackground, paddingX, paddingY);
				}
			}
		}

		final CharArrayBuffer text = textBuffer;
		// Text is drawn only when laid out, so a draw between a text change and the next measure
		// shows only backgrounds and the drawable.
		if (text != null && text.sizeCopied > 0 && textLaidOut) {
			final Paint textPaint = this.textPaint;

			if (currentStyle != null && currentStyle.textColor != null) {
				final int textColorOrigin = this.textColorOrigin;
				final int textColorTarget = this.textColorTarget;
				if (textColorOrigin != textColorTarget) {
					// Interpolate the color by the fade progress
					int colBlue = textColorOrigin & 0xff, colGreen = (textColorOrigin >>> 8) & 0xff, colRed = (textColorOrigin >>> 16) & 0xff, colAlpha = (textColorOrigin >>> 24);

					// Each channel moves linearly; e.g. red 0 to 255 at invTextAlpha 128 gives 0 +
					// 255 * 128 / 255 = 128.
					int red = colRed + (((textColorTarget >>> 16) & 0xff) - colRed) * invTextAlpha / 0xff;
					int green = colGreen + (((textColorTarget >>> 8) & 0xff) - colGreen) * invTextAlpha / 0xff;
					int blue = colBlue + ((textColorTarget & 0xff) - colBlue) * invTextAlpha / 0xff;
					int alpha = colAlpha + ((textColorTarget >>> 24) - colAlpha) * invTextAlpha / 0xff;

					textPaint.setColor(((alpha & 0xff) << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff));
				}
			}

			// Moves to the padded origin that the line coordinates are relative to.
			canvas.translate(paddingLeft, paddingTop);

			drawLines(canvas, lines, lineCount, text, textPaint);
		}

		canvas.restoreToCount(count);
		updatingDrawables = false;
	}

	protected void drawLines(Canvas canvas, LayoutLine[] lines, int lineCount, CharArrayBuffer text, Paint textPaint) {
		// Overridable; each line draws its buffer range at its left and baseline, and the ellipsis
		// separately at ellipsisLeft.
		for (int i = 0; i < lineCount; i++) {
			final LayoutLine line = lines[i];
			if (line.length > 0) {
				canvas.drawText(text.data, line.start, line.length, line.left, line.baseline, textPaint);
			}
			if (line.ellipsized) {
				canvas.drawText("\u2026", 0, 1, line.ellipsisLeft, line.baseline, textPaint);
			}
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		// Before API 23 the class name is set on the node explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			info.setClassName(getAccessibilityClassName());
		}

		final CharSequence text = getTextValue();
		info.setText(text);
		// Text movement actions are offered only for non-blank text.
		if (!Utils.isBlank(text)) {
			info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
			info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
			info.setMovementGranularities(AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD |
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH |
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE);
		}
		if (maxLines > 1) {
			info.setMultiLine(true);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// A measure pass may have laid the text out again, so one invalidation follows here.
		if (pendingRemeasure) {
			invalidate();
			pendingRemeasure = false;
		}

		// Compound size and 0-origin bounds are refreshed when the view bounds change.
		if (changed) {
			updateCompoundSize();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int minWidth = this.minWidth;
		final int minHeight = this.minHeight;

		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

		// UNSPECIFIED becomes Integer.MAX_VALUE, so layoutText wraps at no practical width; other
		// modes are raised to the minimum size.
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = Integer.MAX_VALUE;
		} else if (height < minHeight) {
			height = minHeight;
		}
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = Integer.MAX_VALUE;
		} else if (width < minWidth) {
			width = minWidth;
		}

		// Skip repeated measuring with the same exact size
		if (textLaidOut && widthMode == MeasureSpec.EXACTLY && width == measuredWidth
				&& heightMode == MeasureSpec.EXACTLY && height == measuredHeight) {
			setMeasuredDimension(measuredWidth, measuredHeight);
			return;
		}

		final int paddingLeft = getPaddingLeft(), paddingRight = getPaddingRight();
		int maxWidth = width - paddingLeft - paddingRight;
		final int paddingBottom = getPaddingBottom(), paddingTop = getPaddingTop();

		final Drawable d = this.compoundDrawable;
		final int compoundWidth = this.compoundWidth;
		int textMarginLeft;
		if (d != null) {
			// Space taken by a compound drawable: margin, drawable width and padding; only left
			// and right gravities take it from the wrapping width.
			textMarginLeft = compoundMargin + compoundWidth + drawablePadding;

			if (compoundGravity == 0 || compoundGravity == 2) {
				maxWidth -= textMarginLeft;
			}
		} else {
			textMarginLeft = 0;
		}
		// Tells onLayout to invalidate, since the text is laid out again below.
		pendingRemeasure = true;

		// Saved so setTextBuffer can lay out again in place with mode 1 without a new measure.
		spare = maxWidth;

		// Layout the text
		layoutText(maxWidth);

		int textMarginTop = 0;
		int textWidth, textHeight;
		if (d != null) {
			final int compoundHeight = this.compoundHeight;

			// Content size per gravity: -1 overlays drawable and text, left and right add the
			// drawable's horizontal space, top stacks the drawable above the text.
			switch (compoundGravity) {
				case -1:
					textMarginLeft = 0;
					textWidth = Math.max(maxLineWidth, compoundWidth);
					textHeight = Math.max(contentHeight, compoundHeight);
					break;
				case 0:
				case 2:
					textHeight = Math.max(contentHeight, compoundHeight);
					textWidth = maxLineWidth + textMarginLeft;
					if (maxLineWidth == 0) {
						// Without any text width, emptyMinWidth gives a left or right compound
						// extra room.
						textWidth += emptyMinWidth;
					}
					break;
				case 1:
					textMarginLeft = 0;
					textMarginTop = drawablePadding + compoundHeight + compoundMargin;
					textHeight = contentHeight + textMarginTop;
					textWidth = Math.max(maxLineWidth, compoundWidth);
					break;
				default:
					throw new AssertionError(compoundGravity);
			}
		} else {
			textWidth = maxLineWidth;
			textHeight = contentHeight;
		}
		// Stored for updateTextPosition, onDraw and getTextLeft.
		drawableSpacingX = textMarginLeft;
		iconVerticalOffset = textMarginTop;

		// Non-exact modes wrap the content, capped by the spec size; e.g. AT_MOST 300 with 120 of
		// content and 16 of padding gives 136.
		width = widthMode != MeasureSpec.EXACTLY ? Math.min(width, textWidth + paddingLeft + paddingRight) : width;
		// Collapses to 0 only with collapseWhenEmpty and no content height; minHeight below can
		// still raise it.
		height = heightMode != MeasureSpec.EXACTLY ? (textHeight == 0 && collapseWhenEmpty ? 0 : textHeight + paddingTop + paddingBottom) : height;

		width = width >= minWidth ? width : minWidth;
		height = height >= minHeight ? height : minHeight;

		measuredWidth = width;
		measuredHeight = height;

		setMeasuredDimension(width, height);

		updateTextPosition(width, height);
	}

	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);

		final CharSequence text = getTextValue();
		if (text != null) {
			event.getText().add(text);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Lets onDraw resize the scene background before its next draw.
		sizeChanged = true;

		updateCompoundBounds();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// The sentinel is rejected, so it never drives this view's invalidation; the three
		// drawables owned here are accepted.
		return who != EMPTY_DRAWABLE && (who == compoundDrawable || who == crossfadeDrawable || who == textBackground)
				|| super.verifyDrawable(who);
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Drawables count as visible only when both the changed view and this view are VISIBLE.
		final boolean visible = visibility == VISIBLE && getVisibility() == VISIBLE;

		final Drawable d = this.compoundDrawable;
		if (d != null) {
			d.setVisible(visible, false);
		}
		final Drawable cd = this.crossfadeDrawable;
		if (cd != null) {
			cd.setVisible(visible, false);
		}
		final Drawable b = this.textBackground;
		if (b != null) {
			b.setVisible(visible, false);
		}
	}

	@Override
	public void requestLayout() {
		// Clearing textLaidOut makes the next onMeasure lay out again instead of taking the
		// exact-size shortcut; while suppressed, the request is dropped entirely.
		if (!suppressRequestLayout) {
			textLaidOut = false;
			super.requestLayout();
		}
	}

	@Override
	public void setAlpha(float alpha) {
		// Clamped and stored; the applied alpha is alpha * enabledAlpha, e.g. 0.8 while disabled
		// at 0.7 gives 0.56. A first call before construction ends only records the value.
		this.alpha = alpha = Utils.clamp(alpha, 0f, 1f);
		if (alphaSet) {
			applyAlpha(alpha * enabledAlpha);
		} else {
			alphaSet = true;
		}
	}

	@Override
	public void setBackground(final Drawable background) {
		// The background is tracked so scenes can fade it against their target.
		super.setBackgroundDrawable(background);
		backgroundDrawable = background;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled) {
			// A disabled view is not left pressed.
			setPressed(false);
		}

		final float targetAlpha = enabled ? 1f : disabledAlpha;
		final AlphaAnimator alphaAnimator = this.alphaAnimator;

		// When shown, enabledAlpha animates over 250 ms from its current value, so a reversal
		// mid-animation starts where it stopped, e.g. 0.85 back to 1; when not shown it jumps to
		// the target.
		if (enabledAlpha != targetAlpha) {
			if (isShown()) {
				final AlphaAnimator animator;
				if (alphaAnimator == null) {
					this.alphaAnimator = animator = new AlphaAnimator();
				} else {
					animator = alphaAnimator;
					animator.cancelAnimation();
				}
				animator.targetAlpha = targetAlpha;
				animator.startAlpha = enabledAlpha;
				animator.alphaDelta = targetAlpha - enabledAlpha;
				animator.startAnimation(250L, true);
			} else {
				if (alphaAnimator != null) {
					alphaAnimator.cancelAnimation();
				}
				enabledAlpha = targetAlpha;
				setAlpha(alpha);
			}
		} else {
			if (alphaAnimator != null) {
				alphaAnimator.cancelAnimation();
			}
		}

		super.setEnabled(enabled);
	}

	@Override
	public String toString() {
		return super.toString() + " text=" + CharBufferUtils.toText(textBuffer);
	}

	public final void setCompoundDrawableRes(int resId) {
		// Unlike setCompoundDrawableResource, it leaves state, level and layout untouched when the
		// id is unchanged.
		if (drawableResId != resId) {
			if (resId != 0) {
				setCompoundDrawableInternal(getContext().getDrawable(resId));
			} else {
				setCompoundDrawableInternal(null);
			}
			drawableResId = resId;
		}
	}

	protected final float getBaseAlpha() {
		return super.getAlpha();
	}

	public final Drawable getCompoundDrawable() {
		return compoundDrawable;
	}

	/** TextView-compatible, returns the text or null if empty */
	public CharSequence getTextValue() {
		final CharArrayBuffer textBuffer = this.textBuffer;
		// An empty buffer yields null, as with a TextView without text.
		return textBuffer != null && textBuffer.sizeCopied > 0 ? CharBufferUtils.toText(this.textBuffer) : null;
	}

	public final String getTextString() {
		return CharBufferUtils.toText(textBuffer);
	}

	public final int getTextLeft() {
		// Left edge of the text area in view coordinates.
		return compoundDrawable != null ? drawableSpacingX + getPaddingLeft() : getPaddingLeft();
	}

	public final void setCompoundDrawable(Drawable drawable) {
		setCompoundDrawableInternal(drawable);
		// Reset so that a later resource setter reloads for any nonzero id.
		drawableResId = 0;
	}

	/**
	 * M: Set compound drawable level, with fade durations for drawable containers
	 */
	public final void setCompoundDrawableLevel(int level, int enterFadeDuration, int exitFadeDuration) {
		final Drawable drawable = compoundDrawable;
		if (drawable != null) {
			// The fade durations apply only to drawable containers; the crossfade layer gets the
			// same level so both layers match during a scene.
			if (drawable instanceof DrawableContainer) {
				final DrawableContainer dc = (DrawableContainer)drawable;
				dc.setEnterFadeDuration(enterFadeDuration);
				dc.setExitFadeDuration(exitFadeDuration);
			}
			drawable.setLevel(level);

			final Drawable crossfade = crossfadeDrawable;
			if (crossfade != null) {
				crossfade.setLevel(level);
			}
		}
	}

	public final void setTextFromResource(int resId) {
		setTextValue(getResources().getString(resId));
	}

	public final void setTextValue(String string) {
		if (string == null) {
			setTextBuffer(null, 0);
			return;
		}

		if (allCaps) {
			string = string.toUpperCase(locale);
		}

		// The buffer is refilled in place when one exists.
		if (textBuffer != null) {
			CharBufferUtils.fill(string, textBuffer);
		} else {
			textBuffer = CharBufferUtils.fromString(string);
		}
		setTextBuffer(textBuffer, 0);
	}

	public final void setText(CharSequence text) {
		if (text != null) {
			setTextValue(text.toString());
		} else {
			setTextValue((String)null);
		}
	}

	/**
	 * M: Set text from a builder, reusing the current text buffer
	 */
	public final void setTextBuilder(StringBuilder b) {
		CharArrayBuffer result;
		if (b == null) {
			setTextBuffer(null, 0);
		} else {
			// fromBuilder may reuse the current buffer; its result is stored before conversion.
			result = textBuffer = CharBufferUtils.fromBuilder(b, textBuffer);

			// allCaps conversion
			if (allCaps && result != null) {
				// Upper-cases char by char in place, without the locale used by the String
				// setters.
				for (int i = 0; i < result.sizeCopied; i++) {
					final char origin = result.data[i];
					if (Character.isLowerCase(origin)) {
						result.data[i] = Character.toUpperCase(origin);
					}
				}
			}
			setTextBuffer(result, 0);
		}
	}

	/**
	 * Set text buffer directly.
	 *
	 * @param textBuffer text buffer of text to view
	 * @param selMode    1 = relayout text in the current size, 0 = request layout
	 * @see #requestLayout()
	 * @see #invalidate()
	 */
	public void setTextBuffer(CharArrayBuffer textBuffer, int selMode) {
		// A buffer with no array, or an empty array and no chars, is treated as no text.
		if (textBuffer != null && (textBuffer.data == null || textBuffer.data.length == 0 && textBuffer.sizeCopied <= 0)) {
			textBuffer = null;
		}
		this.textBuffer = textBuffer;
		textLaidOut = false;

		// Empty only with neither buffer nor compound drawable; a non-null buffer counts as text
		// even with size 0.
		emptyText = textBuffer == null && compoundDrawable == null;

		// Mode 1 lays out with the width from the last measure and reuses its size without
		// requesting layout; modes other than 0 and 1 only invalidate.
		if (selMode == 0) {
			requestLayout();
		} else if (selMode == 1) {
			layoutText(spare);
			updateTextPosition(measuredWidth, measuredHeight);
		}
		invalidate();
	}

	/**
	 * M: Set crossfading progress and invalidate if colors change is needed
	 */
	@Override
	public final void setFadeProgress(float progress) {
		if (currentStyle != null) { // Block calls outside of scene application
			// Clamped to 0..1; e.g. 1.3 becomes 1.
			if (progress > 1) {
				progress = 1f;
			} else if (progress < 0) {
				progress = 0;
			}
			fadeProgress = progress;
			// Redraws only when applyScene found something to crossfade.
			if (colorAnimating) {
				invalidate();
			}
		}
	}

	// Scene support

	@Override
	public void finishScene(SceneParams.SceneViewParams params, boolean inStage, int targetStage, int disappearState) {
		final TextStyle currentStyle = this.currentStyle;
		if (currentStyle != null) {
			// inStage commits the style, so ellipsis, line background, color, compound drawable,
			// tint and background take their target values; otherwise the values saved by
			// applyScene return and target drawables are detached.
			updatingDrawables = true;

			final Drawable crossfade = crossfadeDrawable;
			final Drawable previousDrawable = compoundDrawable;
			final Drawable targetBg = textBackground;

			if (inStage) {
				// The style ellipsize is committed here only for flag values other than 1;
				// applyScene applies it up front for value 1.
				if (currentStyle.ellipsize != -1 && (params.flags & 7) != 1 && ellipsizeMode != currentStyle.ellipsize) {
					ellipsizeMode = currentStyle.ellipsize;
				}
				lineBackground = currentStyle.lineBackground;
				lineBackgroundState = currentStyle.lineBackgroundState;

				if (lineBackground != null) {
					lineBackground.setAlpha(255);
				}
				if (currentStyle.textColor != null) {
					textColorList = currentStyle.textColor;
					updateTextColor();
				}

				if (previousDrawable != null) {
					// The crossfade target replaces the compound drawable when it is a real
					// drawable different from the current one.
					final Drawable dest = crossfade != null && crossfade != Utils.EMPTY_DRAWABLE && crossfade != previousDrawable ?
							crossfade : previousDrawable;

					if (dest != previousDrawable) {
						previousDrawable.setCallback(null);
						dest.setAlpha(255);
						compoundDrawable = dest;
						drawableStateHash = currentStyle.drawableStateHash;
					}
					dest.setAlpha(255);
				}
				compoundTintList = currentStyle.tintList;

				// Padding is saved and restored around the background swap, since setting a
				// background can change it, and layout requests are suppressed meanwhile.
				if (targetBg != EMPTY_DRAWABLE) {
					suppressRequestLayout = true;
					final int paddingLeft = getPaddingLeft();
					final int paddingTop = getPaddingTop();
					final int paddingBottom = getPaddingBottom();
					final int paddingRight = getPaddingRight();

					super.setBackground(targetBg);
					backgroundDrawable = targetBg;

					setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

					suppressRequestLayout = false;
					if (targetBg != null && targetBg.getAlpha() != 255) {
						targetBg.setAlpha(255);
					}
				}

			} else {
				// Restore the original state
				maxLines = maxLinesLimit;
				if (ellipsizeMode != savedEllipsize) {
					ellipsizeMode = savedEllipsize;
				}

				if (crossfade != null && crossfade != compoundDrawable) {
					crossfade.setCallback(null);
				}
				// Restore alphas
				if (backgroundDrawable != null) {
					backgroundDrawable.setAlpha(255);
				}
				if (previousDrawable != null) {
					previousDrawable.setAlpha(255);
				}
				if (lineBackground != null) {
					lineBackground.setAlpha(255);
				}
				if (targetBg != null && targetBg != EMPTY_DRAWABLE) {
					targetBg.setCallback(null);
				}
				// The text color returns to the one applyScene captured as the origin.
				textPaint.setColor(textColorOrigin);
			}
			updatingDrawables = false;

			// Scene state is cleared, so onDraw and setFadeProgress stop crossfading.
			this.crossfadeDrawable = null;
			this.textBackground = null;
			this.currentStyle = null;
		}
	}

	@Override
	public final void readSceneAttributes(SceneParams.SceneViewParams target, AttributeSet set, int defStyleAttr, int defStyleRes, SceneParams.SceneViewParams parent) {
		final Context context = getContext();
		final TypedArray ta = context.obtainStyledAttributes(set, R.styleable.FastTextViewScene, defStyleAttr, defStyleRes);

		// The first call records the view's current look as the default style, so scenes can
		// return to it.
		final SceneParams.SceneViewParams defaultParams = target.defaultParams;

		if ((TextStyle)defaultParams.extra == null) {
			final TextStyle defaultStyle = new TextStyle();

			defaultStyle.lineBackground = lineBackground;
			defaultStyle.lineBackgroundState = lineBackgroundState;
			defaultStyle.textColor = textColorList;
			defaultStyle.maxLines = maxLines;
			defaultStyle.backgroundDrawable = backgroundDrawable;
			defaultStyle.tintList = compoundTintList;
			defaultStyle.drawable = compoundDrawable;
			defaultStyle.drawableStateHash = drawableStateHash;
			defaultStyle.ellipsize = ellipsizeMode;
			defaultParams.extra = defaultStyle;
		}
		final TextStyle currentStyle = new TextStyle();

		// A style starts from its parent scene's style, then overrides only the attributes present
		// here.
		if (parent != null) {
			final TextStyle parentStyle = (TextStyle)parent.extra;

			if (parentStyle != null) {
				currentStyle.lineBackground = parentStyle.lineBackground;
				currentStyle.lineBackgroundState = parentStyle.lineBackgroundState;
				currentStyle.textColor = parentStyle.textColor;
				currentStyle.maxLines = parentStyle.maxLines;
				currentStyle.backgroundDrawable = parentStyle.backgroundDrawable;
				currentStyle.tintList = parentStyle.tintList;
				currentStyle.drawable = parentStyle.drawable;
				currentStyle.drawableStateHash = parentStyle.drawableStateHash;
				currentStyle.ellipsize = parentStyle.ellipsize;
			}
		}
		target.extra = currentStyle;

		if (ta.hasValue(5)) {
			currentStyle.lineBackground = ta.getDrawable(5);
			if (currentStyle.lineBackground != null) {
				currentStyle.lineBackgroundState = currentStyle.lineBackground.getConstantState();
			}
		}
		if (ta.hasValue(0)) {
			currentStyle.textColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? ta.getColorStateList(0) :
					ColorStateCompat.readColorList(context, ta, 0);
		}

		// Missing values keep the inherited ones, which start at NOT_SPECIFIED.
		currentStyle.maxLines = ta.getInteger(3, currentStyle.maxLines);
		currentStyle.ellipsize = ta.getInteger(1, currentStyle.ellipsize);

		// Integer 0 or an empty value clears the background, no value keeps it
		int indexedType = ta.getType(2);

		// Integer 0 clears; any other typed value loads a drawable; on API 22 and later an
		// explicit empty value clears; otherwise the inherited value stays, with null turned into
		// the not-changed sentinel.
		if (indexedType >= TypedValue.TYPE_FIRST_INT && indexedType <= TypedValue.TYPE_LAST_INT &&
				ta.getInteger(2, 0) == 0) {
			currentStyle.backgroundDrawable = null;
		} else if (indexedType != TypedValue.TYPE_NULL) {
			currentStyle.backgroundDrawable = ta.getDrawable(2);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ta.hasValueOrEmpty(2)) {
			currentStyle.backgroundDrawable = null;
		} else if (currentStyle.backgroundDrawable == null) {
			currentStyle.backgroundDrawable = EMPTY_DRAWABLE;
		}

		// Same for the compound drawable
		indexedType = ta.getType(4);
		if (indexedType >= TypedValue.TYPE_FIRST_INT && indexedType <= TypedValue.TYPE_LAST_INT &&
				ta.getInteger(4, 0) == 0) {
			currentStyle.drawable = null;
		} else if (indexedType != TypedValue.TYPE_NULL) {
			final Drawable specDrawable = ta.getDrawable(4);
			currentStyle.drawable = specDrawable;
			if (specDrawable != null) {
				final Drawable.ConstantState state = specDrawable.getConstantState();
				currentStyle.drawableStateHash = state != null ? state.hashCode() : 0;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ta.hasValueOrEmpty(4)) {
			currentStyle.drawable = null;
		} else if (currentStyle.drawable == null) {
			currentStyle.drawable = EMPTY_DRAWABLE;
		}
		if (ta.hasValue(6)) {
			currentStyle.tintList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ta.getColorStateList(6) :
					ColorStateCompat.readColorList(context, ta, 6);
		}
		ta.recycle();
	}

	/**
	 * M: Start applying a scene style to the view
	 */
	@Override
	public void applyScene(SceneParams.SceneViewParams toStyle, int animationTime, boolean enter) {
		final TextStyle style = (TextStyle)toStyle.extra;

		if (style != null) {
			updatingDrawables = true;
			// From here currentStyle enables crossfading in onDraw, and replacement collects
			// whether anything will visibly change.
			this.currentStyle = style;
			final int[] drawableState = getDrawableState();
			boolean replacement = false;

			final ColorStateList textColor = style.textColor;
			// The target text color is computed only when not entering, with the current paint
			// color as the origin.
			if (!enter && textColor != null) {
				textColorOrigin = textPaint.getColor();
				textColorTarget = textColor.getColorForState(getDrawableState(), 0);

				replacement = textColorOrigin != textColorTarget;
			}

			// Both line backgrounds are mutated so the alpha changes in onDraw do not reach
			// drawables sharing their state.
			if (lineBackground != null) {
				lineBackground.mutate();
			}
			final Drawable lineBack = style.lineBackground;
			if (lineBack != null) {
				lineBack.mutate();
			}
			final Drawable backgroundDrawable = this.backgroundDrawable;
			Drawable backgroundDrawableTarget = style.backgroundDrawable;
			// A new target background is one that is not the sentinel, not the same object, and
			// differs in nullness or constant state.
			if (backgroundDrawableTarget != EMPTY_DRAWABLE && backgroundDrawableTarget != backgroundDrawable
					&& (backgroundDrawableTarget == null || backgroundDrawable == null ||
					backgroundDrawableTarget.getConstantState() != backgroundDrawable.getConstantState())) {

				this.textBackground = backgroundDrawableTarget;

				if (backgroundDrawableTarget != null) {
					backgroundDrawableTarget.mutate();
					backgroundDrawableTarget.setState(drawableState);
					Utils.resetDrawable(backgroundDrawableTarget);
					backgroundDrawableTarget.setCallback(this);
				}
				replacement = true;
			} else {
				backgroundDrawableTarget = EMPTY_DRAWABLE;
				this.textBackground = backgroundDrawableTarget;
			}
			// The current background gets full alpha and its own mutable state before fading
			// starts.
			if (backgroundDrawable != null) { // Reset alpha temporary
				if (backgroundDrawable.getAlpha() != 255) {
					backgroundDrawable.mutate().setAlpha(255);
				} else if (backgroundDrawableTarget != Utils.EMPTY_DRAWABLE) {
					backgroundDrawable.mutate();
				}
			}

			Drawable crossfade = this.crossfadeDrawable;
			// A crossfade left over from an earlier scene is detached first.
			if (crossfade != null) {
				crossfade.setCallback(null);
				crossfade = null;
			}
			final Drawable previousDrawable = this.compoundDrawable;
			final Drawable nextDrawable = style.drawable;
			if (previousDrawable != null) {
				if (nextDrawable != Utils.EMPTY_DRAWABLE && nextDrawable != null) {
					final ColorStateList tintList = style.tintList != null ? style.tintList : compoundTintList;

					// Same tint and same source hash leave nothing to crossfade.
					if (tintList == compoundTintList && drawableStateHash == style.drawableStateHash) {
						crossfade = null;
					} else {
						final int stateHash;
						// With a tint the target is tinted: entering uses the target itself, and
						// the same object as the current drawable is copied so both can show
						// different tints. stateHash -1 keeps the crossfade below unless the
						// current hash is also -1.
						if (tintList != null) {
							if (enter) {
								nextDrawable.mutate();
								crossfade = nextDrawable;
							} else if (nextDrawable == previousDrawable) {
								crossfade = nextDrawable.getConstantState().newDrawable(getResources()).mutate();
							} else {
								crossfade = nextDrawable;
							}
							crossfade.setTintList(style.tintList);
							stateHash = -1;
						} else {
							stateHash = style.drawableStateHash;
							crossfade = nextDrawable;
						}

						// The crossfade layer takes the current state, bounds and this view as
						// callback, and the current drawable is mutated so its alpha can drop on
						// its own.
						if (stateHash != drawableStateHash) {
							crossfade.setState(drawableState);
							Utils.resetDrawable(crossfade);
							crossfade.setBounds(previousDrawable.getBounds());
							crossfade.setCallback(this);
							previousDrawable.mutate();
						} else {
							crossfade = null;
						}
						replacement = true;
					}
				} else if (style.tintList != null && style.tintList != compoundTintList) {
					// Same drawable with another tint
					if (enter) {
						// Same drawable, new tint: the crossfade layer is a tinted drawable with
						// the current bounds and state; on entering it is the current drawable
						// itself.
						crossfade = previousDrawable.mutate();
					} else {
						crossfade = previousDrawable.getConstantState().newDrawable(getResources()).mutate();
						previousDrawable.mutate();
					}
					crossfade.setBounds(previousDrawable.getBounds());
					crossfade.setTintList(style.tintList);
					crossfade.setState(drawableState);
					Utils.resetDrawable(crossfade);
					crossfade.setCallback(this);

					replacement = true;
				}
			}
			this.crossfadeDrawable = crossfade;
			this.fadeProgress = 0;

			// Current maxLines and ellipsizeMode are saved for finishScene to restore.
			maxLinesLimit = maxLines;
			if (style.maxLines != -1) {
				maxLines = style.maxLines;
			}
			savedEllipsize = ellipsizeMode;
			// The style ellipsize is applied here only for flag value 1; other values receive it
			// in finishScene.
			if (style.ellipsize != -1 && (toStyle.flags & 7) == 1 && ellipsizeMode != style.ellipsize) {
				ellipsizeMode = style.ellipsize;
			}
			updatingDrawables = false;

			colorAnimating = replacement;
		}
	}

	@Override
	public void setEnabled(boolean enabled, boolean animate) {
		// Without animation, the enabled factor is set directly and applied through setAlpha.
		if (animate) {
			setEnabled(enabled);
		} else {
			enabledAlpha = enabled ? 1f : disabledAlpha;
			setAlpha(alpha);
		}
		super.setEnabled(enabled);
	}

	@Override
	public final boolean isEmpty() {
		return emptyText;
	}

	/**
	 * Apply alpha to the view itself
	 */
	protected void applyAlpha(final float value) {
		// Sets the real view alpha; setAlpha and the animator route through this.
		super.setAlpha(value);
	}

	public final class AlphaAnimator extends ValueAnimatorBase {
		private FastTextView owner = FastTextView.this;
		public float targetAlpha;
		public double startAlpha;
		public double alphaDelta;

		protected AlphaAnimator() {
		}

		@Override
		public final void onAnimationUpdate(double progress) {
			// Progress runs from 0 to 1; e.g. going from 1 to 0.7, progress 0.5 gives enabledAlpha
			// 0.85 and a view alpha of alpha * 0.85.
			owner.enabledAlpha = (float)(startAlpha + alphaDelta * progress);
			owner.setAlpha(owner.alpha);
		}

		@Override
		public final void onAnimationEnd(boolean canceled) {
			super.onAnimationEnd(canceled);
			// Ends exactly on targetAlpha.
			owner.enabledAlpha = targetAlpha;
			owner.setAlpha(owner.alpha);
		}
	}

	static final class TextStyle {
		/**
		 * Marks maxLines or ellipsize as not given, so applyScene keeps the current value.
		 */
		public static final int NOT_SPECIFIED = -1;

		public ColorStateList tintList;
		public int drawableStateHash;

		public int maxLines = NOT_SPECIFIED, ellipsize = NOT_SPECIFIED;

		/**
		 * drawable and backgroundDrawable use EMPTY_DRAWABLE for unchanged and null for cleared.
		 */
		public Drawable drawable, backgroundDrawable, lineBackground;
		public Drawable.ConstantState lineBackgroundState;
		public ColorStateList textColor;

		@Override
		public final String toString() {
			return super.toString() + " lineBackground=" + lineBackground + " textColor=" + textColor + " drawableTint=" + tintList + " maxLines=" + maxLines +
					" background=" + backgroundDrawable + " drawable=" + drawable + " ellipsize=" + ellipsize;
		}
	}

	public static final class LayoutLine {
		/**
		 * start and length index the text buffer; top, bottom and baseline are relative to the
		 * text area top; left and right include gravity, while lineWidth is the width of text plus
		 * any ellipsis.
		 */
		int start, length;
		float top, bottom;
		float left, right;
		float baseline, ellipsisLeft;
		float lineWidth;
		boolean ellipsized;

		protected LayoutLine() {
		}

		@Override
		public final String toString() {
			return "LayoutLine@" + hashCode() + " l=" + left + " t=" + top + " r=" + right + " b=" + bottom + " w=" + (right - left) + " h=" + (bottom - top) + " baseline=" + baseline + " start=" + start + " len=" + length +
					" lineWidth=" + lineWidth + " ellipsis=" + ellipsized + " ellipsisLeft=" + ellipsisLeft;
		}
	}
}
