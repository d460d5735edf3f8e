/*
 * Measures and positions child views, placing each from margins, gravity, sibling anchors, window
 * insets, fractions of the free space, flex weights and optional flow or wrap. onMeasure handles
 * the children registered as flex children first: non-weighted ones advance a cursor and weighted
 * ones split what is left. It then places every remaining child through layoutChildRecursive,
 * which lays out an anchor sibling before the child that depends on it. The resolved bounds are
 * stored in each child's FastLayoutParams, and onLayout only applies them. The cursor, bound and
 * available-size fields are shared state that onMeasure resets and that flow flags advance, so
 * child order matters; the layoutPass counter marks which children are already placed in the
 * current pass.
 */
package com.lanvobex.widget.base;

import app.activity.Behaviors;
import app.activity.DrawDecorator;
import app.activity.InsetsProvider;
import app.activity.LayoutHooks;
import app.activity.ScrollExtentAdjuster;
import app.activity.ScrollListener;
import app.activity.TouchInterceptor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

import java.util.ArrayList;

/**
	ViewGroup which positions children by margins, gravity, anchors to sibling views or insets, fractions of the available space,
	flex weights and optional flow/wrap.
	<p>
	Also provides scroll ranges, touch interception and draw decoration hooks.
	 */
public class FastLayout extends ViewGroup implements LayoutHooks.LayoutListener, TouchInterceptor.Host, InsetsProvider {
	/** Last layout pass, gets incremented each time either requestLayout() or forceLayout() is called. Child views can use it to force re-layouts  */
	protected int layoutPass = 1;
	
	/**
	 * Lowest bottom edge, plus bottom margin, reached by a child with the wrap flag 0x800000 since
	 * onMeasure reset it to the top padding; a child that wraps starts its new line here.
	 */
	private int lineBottom;
	/**
	 * Value of layoutPass when onMeasure last finished; while it equals layoutPass, no layout was
	 * requested and onMeasure may return its cached size.
	 */
	private int lastLayoutPass = -1;
	
	/**
	 * Start point for the next child: a child without a fixed left or top edge starts here, and
	 * flow flags move it as children are placed.
	 */
	protected int cursorX;
	protected int cursorY;
	/** current right boundary, may be Integer.MIN_VALUE if the width is unspecified */
	protected int rightBound;
	/**
	 * Bound as set at the start of onMeasure; flow flags copy it back into rightBound to start a
	 * new line from the right side.
	 */
	protected int rightBoundCopy;
	/** current bottom boundary, may be Integer.MIN_VALUE if the height is unspecified */
	protected int bottomBound;
	protected int bottomBoundCopy;
	/**
	 * Content width, meaning spec size minus horizontal padding (0 when the width spec is
	 * UNSPECIFIED); inset flags shrink a local copy, and flow flag 0x80000000 shrinks this field.
	 */
	protected int availableWidth;
	protected int availableHeight;
	/**
	 * Copy of the padding taken in onMeasure, so layoutChildRecursive can reset the cursors to the
	 * content start.
	 */
	protected int paddingLeft;
	protected int paddingTop;
	/**
	 * Content height so far: it starts at the suggested minimum height minus bottom padding and
	 * grows with each child's bottom edge plus margin. Bottom padding is added at the end of
	 * onMeasure, and the value is then used as the vertical scroll range.
	 */
	protected int maxHeight;
	/** max content width, used as the horizontal scroll range */
	protected int maxWidth;
	
	/**
	 * Specs and the resolved sizes of the last measure, compared at the top of onMeasure to reuse
	 * that result.
	 */
	private int lastWidthSpec;
	private int lastHeightSpec;
	private int cachedHeight;
	private int cachedWidth;
	/**
	 * Insets read lazily through getInsets during one measure and reused for later children;
	 * onMeasure clears it, and a non-null value tells onApplyWindowInsets that the last measure
	 * depended on insets.
	 */
	private WindowInsets cachedInsets;
	
	/**
	 * -1 has every bit set, so getMode yields exactly the mode bits of a MeasureSpec; combineSpec
	 * uses this mask to split size bits from mode bits.
	 */
	private static final int MODE_MASK = MeasureSpec.getMode(-1);

	/**
	 * Children whose params carried a flex direction bit (0xc00) when added, in add order; created
	 * on the first such child and null until then.
	 */
	private ArrayList<View> flexChildren;
	/**
	 * Optional; when set, it rewrites the scroll extents reported to the framework.
	 */
	public ScrollExtentAdjuster scrollAdjuster;
	TouchInterceptor touchInterceptor;
	DrawDecorator drawDecorator;
	public ScrollListener scrollListener;
	
	public FastLayout(Context context){
		this(context, null, 0, 0);
	}
	
	public FastLayout(Context context, AttributeSet attrs){
		this(context, attrs, 0, 0);
	}
	
	/**
	 * Adds no state beyond the field defaults; each child's options come from its
	 * FastLayoutParams.
	 */
	public FastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Returns resultant size combined with the mode
	 */
	private static int getChildHeightSpec(View childView, FastLayoutParams lp, int totalHeight, int heightMode, int padding, 
			int flags, int extraFlags, int cursor, int maxHeight){
		// Chooses the size in this priority: the height-fraction flag 0x20, an explicit pixel
		// height, match_parent (-1), then wrap_content (-2); any other value throws. Example:
		// totalHeight 1000, heightFraction 0.25, vertical margins 16 and no extra flag 0x400000
		// give (int)(250 + 0.5) = 250, minus 16 = 234, EXACTLY.
		int height;
		if( (flags & 0x20) != 0 ){
			height = (int)(totalHeight * lp.heightFraction + 0.5f);
			if( (extraFlags & 0x400000) == 0 ){
				height -= padding;
			}
			// Fraction sizing is exact whatever mode the caller passed in.
			heightMode = MeasureSpec.EXACTLY;
		}else if( lp.height >= 0 ){
			height = lp.height;
			heightMode = MeasureSpec.EXACTLY;
		}else if( lp.height == -1 ){
			// The maxHeight argument receives the bottom bound. When that bound is known,
			// match_parent fills exactly from the cursor down to it; when it is not, the child
			// gets the whole total and keeps the incoming mode.
			if( maxHeight != Integer.MIN_VALUE ){
				height = maxHeight - cursor - padding; // remaining space for 'match_parent'
				heightMode = MeasureSpec.EXACTLY;
			}else{
				height = totalHeight - padding;
			}
		}else{
			if( lp.height != -2 ){
				throw new RuntimeException("bad height=" + lp.height + " for child=" + childView);
			}
			// wrap_content is limited to the room left below the cursor, and flag 0x40 leaves the
			// margins out of that subtraction. With no bound, the limit is (1<<30)-1, the largest
			// value that fits in the size bits.
			if( maxHeight != Integer.MIN_VALUE && cursor != Integer.MIN_VALUE ){
				height = maxHeight - cursor - ((flags & 0x40) != 0 ? 0 : padding);
			}else{
				height = (1<<30) - 1;
			}
			// Flag 0x8000 measures wrap_content as UNSPECIFIED, so the child may report any height
			// while still receiving the size as a hint.
			if( (flags & 0x8000) != 0 ){
				heightMode = MeasureSpec.UNSPECIFIED;
			}
		}
		
		// Clamps to lp.maxHeight, then to lp.minHeight. A negative height that is not below
		// minHeight matches none of the branches and leaves size at 0.
		int size = 0;
		if( height > lp.maxHeight ){
			size = lp.maxHeight;
		}else if( height < lp.minHeight ){
			size = lp.minHeight;
		}else if( height >= 0 ){
			size = height;
		}
		
		return combineSpec(size, heightMode);
	}
	
	/**
	 * Returns child top, accounting for vertical gravity and top/bottom margins 
	 */
	private static int getChildOffsetY(FastLayoutParams lp, int gravity, int childHeight, int nextStartY, int selfHeight,
			boolean addTopMargin, boolean inverse, boolean ignoreMargin){
		// Returns an absolute top coordinate. selfHeight is the bottom bound, not a height, which
		// is why BOTTOM ignores nextStartY. Example: CENTER_VERTICAL, nextStartY 0, selfHeight
		// 100, childHeight 40, topMargin 10 and bottomMargin 0 give 0 + (100 - 0 - 40) / 2 + 10 =
		// 40. When addTopMargin is false (a skipped child), the child height and margins play no
		// part.
		int offset = nextStartY;
		int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		
		// In relative-scale mode the spec was scaled by inverseRatio, so the space the child
		// occupies is its measured height times ratio.
		if( inverse ){
			childHeight = (int)(childHeight * lp.ratio + 0.5f);
		}

		switch(verticalGravity){
			case Gravity.CENTER_VERTICAL:
				if( addTopMargin ){
					offset += (selfHeight - nextStartY - childHeight) / 2;

					if( !ignoreMargin ){
						offset += lp.topMargin - lp.bottomMargin;
					}
				}else{
					offset += (selfHeight - nextStartY) / 2;
				}
				break;
			// The child's bottom sits at the bound minus bottom margin, unless the margin is
			// ignored or the child is skipped.
			case Gravity.BOTTOM:
				if( addTopMargin ){
					offset = selfHeight - childHeight;

					if( !ignoreMargin ){
						offset -= lp.bottomMargin;
					}
				}else{
					offset = selfHeight;
				}
				break;
			default:
				if( addTopMargin && !ignoreMargin ){
					offset += lp.topMargin;
				}
				break;
		}
		
		return offset;
	}
	
	/**
	 * An EmptyAware child decides for itself, and a TextView counts as empty when it has no text;
	 * other views never count as empty. Callers consult this only for children whose flags carry
	 * 0x80.
	 */
	private static boolean isEmptyView(View child){
		boolean empty = false;
		if( child instanceof EmptyAware ){
			empty = ((EmptyAware)child).isEmpty();
		}else if( child instanceof TextView && ((TextView)child).length() == 0 ){
			empty = true;
		}
		return empty;
	}
	
	/**
	 * Keeps the size bits and replaces the mode bits. Example: size 300 with EXACTLY becomes 300 |
	 * 0x40000000; size bits that reach into the mode range are dropped.
	 */
	private static int combineSpec(int sizeIn, int mode){
		return (sizeIn & ~MODE_MASK) | (mode & MODE_MASK);
	}
	
	/**
	 * Returns resultant size combined with the mode
	 */
	private static int getChildWidthSpec(View childView, FastLayoutParams lp, int totalWidth, int widthMode, int hPadding, 
			int flags, int extraFlags, int cursor, int maxWidth){
		// Follows the same priority as getChildHeightSpec, and the start value (1<<30)-1 remains
		// for a wrap_content child that has nothing else to go on. Extra flag 0x200000 keeps the
		// margins inside the fraction instead of subtracting them.
		int width = (1 << 30) - 1;
		if( (flags & 0x10) != 0 ){
			int fractionWidth = (int)(totalWidth * lp.widthFraction + 0.5f);
			widthMode = MeasureSpec.EXACTLY;
			width = (extraFlags & 0x200000) == 0 ? fractionWidth - hPadding : fractionWidth;
		}else if( lp.width >= 0 ){
			width = lp.width;
			widthMode = MeasureSpec.EXACTLY;
		}else if( lp.width == -1 ){
			if( maxWidth != Integer.MIN_VALUE ){
				widthMode = MeasureSpec.EXACTLY;
				width = maxWidth - cursor - hPadding; // remaining space for 'match_parent'
			}else{
				width = totalWidth - hPadding;
			}
		}else{
			if( lp.width != -2 ){
				throw new RuntimeException("bad width=" + lp.width + " for child=" + childView);
			}
			// Flag 0x40 leaves the margins out of the remaining-space computations below.
			if( (flags & 0x40) != 0 ){
				hPadding = 0;
			}
			// A child with the wrap flag 0x800000 is measured against the whole available width
			// rather than the rest of the line, so the wrap check in layoutChildRecursive can see
			// that it does not fit and move it to a new line.
			if( (flags & 0x8000) == 0 ){
				if( (flags & 0x800000) != 0 ){
					width = totalWidth - hPadding;
				}else if( maxWidth != Integer.MIN_VALUE && cursor != Integer.MIN_VALUE ){
					width = maxWidth - cursor - hPadding; // remaining space for 'wrap_content'
				}
			}else if( maxWidth != Integer.MIN_VALUE && cursor != Integer.MIN_VALUE ){
				widthMode = MeasureSpec.UNSPECIFIED;
				width = maxWidth - cursor - hPadding;
			}else{
				widthMode = MeasureSpec.UNSPECIFIED;
			}
		}
		
		// Clamps to maxWidth first; a minWidth larger than maxWidth wins.
		if( width > lp.maxWidth ){
			width = lp.maxWidth;
		}
		
		return combineSpec(width < lp.minWidth ? lp.minWidth : width, widthMode);
	}

	
	/**
	 * Returns child left, accounting for horizontal gravity and left/right margins 
	 */
	private static int getChildOffsetX(FastLayoutParams lp, int gravity, int childWidth, int nextStartX, int selfWidth,
			boolean addLeftMargin, boolean inverse, boolean ignoreMargin){
		// Horizontal counterpart of getChildOffsetY, returning an absolute left coordinate.
		// Example: RIGHT gravity, selfWidth (the right bound) 500, childWidth 100 and rightMargin
		// 8 give 500 - 100 - 8 = 392. A skipped child gets the bound itself for RIGHT and the
		// midpoint of the remaining space for CENTER_HORIZONTAL.
		int offset = nextStartX;
		int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		
		if( inverse ){
			childWidth = (int)(childWidth * lp.ratio + 0.5f);
		}

		switch(horizontalGravity & Gravity.HORIZONTAL_GRAVITY_MASK){
			case Gravity.CENTER_HORIZONTAL:
				if( addLeftMargin ){
					offset += (selfWidth - nextStartX - childWidth) / 2;

					if( !ignoreMargin ){
						offset += lp.leftMargin - lp.rightMargin;
					}
				}else{
					offset += (selfWidth - nextStartX) / 2;
				}
				break;
			case Gravity.RIGHT:
				if( addLeftMargin ){
					offset = selfWidth - childWidth;

					if( !ignoreMargin ){
						offset -= lp.rightMargin;
					}
				}else{
					offset = selfWidth;
				}
				break;
			default:
				if( addLeftMargin && !ignoreMargin ){
					offset += lp.leftMargin;
				}
				break;
		}
		
		return offset;
	}
	
	
	/** Measures a non-weighted flex child and advances the cursor along its flex direction */
	private void layoutChild(View child, FastLayoutParams lp, int widthSize, int widthMode, int heightSize, int heightMode){
		// Shares its skip rule and size helpers with layoutChildRecursive, but only advances the
		// shared cursor in the child's flex direction; final coordinates come later from the
		// positioning loop in onMeasure.
		int leftMargin;
		int topMargin;
		int bottomMargin;
		int rightMargin;
		boolean measured;
		
		// The skip flag 0x2000 is cleared before the checks, so a child that became visible or
		// non-empty since the last pass is measured again.
		int flags = lp.flags & ~0x2000;
		lp.flags = flags;
		
		// A GONE child, or an empty child with flag 0x80, is skipped: size 0, margins 0, and flag
		// 0x2000 set, so the positioning loop gives it no margins and onLayout leaves it alone.
		if( child.getVisibility() != View.GONE && ((lp.flags & 0x80) == 0 || !isEmptyView(child)) ){
			measured = true;
			
			leftMargin = lp.leftMargin;
			topMargin = lp.topMargin;
			bottomMargin = lp.bottomMargin;
			rightMargin = lp.rightMargin;
		}else{
			measured = false;
			
			lp.flags = flags = flags | 0x2000;
			
			leftMargin = rightMargin = topMargin = bottomMargin = 0;
		}
			
		// Snapshots of the shared state, passed to the spec helpers so match_parent and
		// wrap_content fill only the space from the cursor to the bound.
		int cursorXLocal = cursorX;
		int cursorYLocal = cursorY;
		int rightBoundLocal = rightBound;
		int bottomBoundLocal = bottomBound;

		int childWidth, childHeight;
		if( measured ){
			int extraFlags = lp.extraFlags;
			measureChild(child, lp, flags, widthSize, 
				getChildWidthSpec(child, lp, widthSize, widthMode, leftMargin + rightMargin, flags, extraFlags, cursorXLocal, rightBoundLocal), 
				heightSize, 
				getChildHeightSpec(child, lp, heightSize, heightMode, topMargin + bottomMargin, flags, extraFlags, cursorYLocal, bottomBoundLocal) 
			);

			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
		}else{
			childHeight = childWidth = 0;
		}
		
		// Holds sizes for now; the positioning loop in onMeasure later overwrites these two fields
		// with the right and bottom coordinates.
		lp.measuredWidth = childWidth;
		lp.measuredHeight = childHeight;
		
		int childWidthWithMargins = childWidth + leftMargin + rightMargin;
		// A horizontal-flex child (0x400) advances cursorX by its width plus margins; example:
		// cursor 16, width 100, margins 4 and 4 give a cursor of 124. A child in the other
		// direction only widens the content width.
		if( (flags & 0x400) != 0 ){
			cursorX += childWidthWithMargins;
		}else{
			int childWidthWithMarginsPlusPadding = childWidthWithMargins + paddingLeft;
			if( childWidthWithMarginsPlusPadding > maxWidth ){
				maxWidth = childWidthWithMarginsPlusPadding;
			}
		}
		
		int childHeightWithMargins = topMargin + childHeight + bottomMargin;
		if( (flags & 0x800) != 0 ){
			cursorY += childHeightWithMargins;
		}else{
			int childHeightWithMarginsPlusPadding = childHeightWithMargins + paddingTop;
			if( childHeightWithMarginsPlusPadding > maxHeight ){
				maxHeight = childHeightWithMarginsPlusPadding;
			}
		}
	}


	/** Measures the child, optionally deriving its height from its exact width or its width from its exact height */
	private static void measureChild(View child, FastLayoutParams lp, int flags, int totalWidth, int widthSpec, int totalHeight, int heightSpec ){
		// Bits 0x300000 make a square-like child: 0x200000 derives the height from an exact width,
		// otherwise 0x100000 derives the width from an exact height. Example: an exact width of
		// 200 with no vertical child padding gives a height of 200, clamped by lp min/max and by
		// the total height minus vertical margins, then made EXACTLY.
		if( (flags & 0x300000) != 0 ){
			if( (flags & 0x200000) != 0 ){
				if( MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY ){
					int height = MeasureSpec.getSize(widthSpec) + child.getPaddingTop() + child.getPaddingBottom();
					if( height > lp.maxHeight ){
						height = lp.maxHeight;
					}else if( height < lp.minHeight ){
						height = lp.minHeight;
					}
					int maxHeight = totalHeight - lp.topMargin - lp.bottomMargin;
					heightSpec = (height > maxHeight ? maxHeight : height) | MeasureSpec.EXACTLY;
				}
			}else if( MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ){
				int width = MeasureSpec.getSize(heightSpec) + child.getPaddingLeft() + child.getPaddingRight();
				if( width > lp.maxWidth ){
					width = lp.maxWidth;
				}else if( width < lp.minWidth ){
					width = lp.minWidth;
				}
				int maxWidth = totalWidth - lp.leftMargin - lp.rightMargin;
				widthSpec = (width > maxWidth ? maxWidth : width) | MeasureSpec.EXACTLY;
			}
		}
		
		child.measure(widthSpec, heightSpec);
	}

	
	/**
	 * Lets a child report that it has nothing to show; FastLayout consults it only for children
	 * whose params carry flag 0x80, and then skips an empty child.
	 */
	public interface EmptyAware {
		public boolean isEmpty();
	}
	
	/**
	 * Linear search over direct children that returns the first id match, or null; used to resolve
	 * anchors, baseline views and flex targets by id.
	 */
	public final View findChildView(int id){
		final int childCount = getChildCount();
		for( int i = 0; i < childCount; i++ ){
			final View v = getChildAt(i);
			if( v.getId() == id ){
				return v;
			}
		}

		return null;
	}
	
	/** 
	 * Returns content height calculated by the last measurement
	 */
	@Override
	public final int getMaxHeight(){
		// Includes the bottom padding once onMeasure has finished.
		return maxHeight;
	}
	
	/** Convenience method provided to avoid tedious findViewById() returning just View and methods requiring exact View clazz. Use with care! */
	public final <T extends View> T findChildOrThrow(int id){
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
		// assigns the result; an absent id throws an AssertionError carrying the id in hex.
		final int childCount = getChildCount();
		for( int i = 0; i < childCount; i++ ){
			final View v = getChildAt(i);
			if( v.getId() == id ){
				@SuppressWarnings("unchecked")
				T t =(T)v;
				return t;
			}
		}
		
		throw new AssertionError("0x" + Integer.toHexString(id));
	}
	
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Params of any other type fail this check, and ViewGroup then converts them through
		// generateLayoutParams(LayoutParams).
		return p instanceof FastLayoutParams;
	}

	@Override
	protected int computeHorizontalScrollExtent(){
		// Starts from the View default extent and lets scrollAdjuster rewrite it when one is set.
		return scrollAdjuster != null? scrollAdjuster.adjustHorizontalExtent(super.computeHorizontalScrollExtent()) : super.computeHorizontalScrollExtent();
	}

	@Override
	protected int computeHorizontalScrollOffset(){
		final int scrollX = getScrollX();
		// Negative scroll values are reported as 0.
		return scrollX < 0? 0 : scrollX;
	}

	@Override
	public int computeHorizontalScrollRange(){
		// Content width from the last measure, padding included.
		return maxWidth;
	}
	
	@Override
	protected int computeVerticalScrollExtent(){
		return scrollAdjuster != null? scrollAdjuster.adjustVerticalExtent(super.computeVerticalScrollExtent()) : super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeVerticalScrollOffset(){
		final int scrollY = getScrollY();
		return scrollY < 0? 0 : scrollY;
	}

	@Override
	public int computeVerticalScrollRange(){
		return maxHeight;
	}
	

	@Override
	protected void dispatchDraw(Canvas canvas){
		// Decorations are drawn after the children, so they appear on top of them.
		super.dispatchDraw(canvas);
		
		if( drawDecorator != null ){
			drawDecorator.drawDecorations(canvas);
		}
	}
	

	@Override
	public void forceLayout(){
		// Bumping the counter defeats the onMeasure cache and makes every child's stored pass
		// stale, so each child is measured and placed again.
		layoutPass++;
		
		super.forceLayout();
	}

	public FastLayoutParams createLayoutParams(AttributeSet attrs){
		// Reads the child attributes with no default style attribute or resource.
		return new FastLayoutParams(getContext(), attrs, 0, 0);
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs){
		return createLayoutParams(attrs);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Goes through the ViewGroup.LayoutParams constructor, so the new params take the width
		// and height from p while every FastLayout option keeps its field default.
		return new FastLayoutParams(p);
	}

	@Override
	public void getDrawingRect(Rect rect){
		super.getDrawingRect(rect);

		// include the current translation
		rect.offset( (int)getTranslationX(), (int)getTranslationY() );
	}
	
	@Override
	public boolean hasOverlappingRendering(){
		// Returning false lets the framework apply alpha directly when drawing, without an
		// offscreen layer.
		return false;
	}

	@Override
	public final int getMaxWidth(){
		return maxWidth;
	}
	
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets){
		// insets were used by the last measurement, so measure again
		if( cachedInsets != null ){
			// A previous measure depended on insets, so new insets must reach the next measure.
			forceLayout();
		}
		
		return super.onApplyWindowInsets(insets);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// Without an interceptor, touches are never intercepted.
		return touchInterceptor != null? touchInterceptor.onInterceptTouch(ev) : false;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
		// Applies the bounds computed in onMeasure and ignores l, t, r and b. Here
		// lp.measuredWidth and lp.measuredHeight hold the right and bottom coordinates, not sizes.
		final int childCount = getChildCount();
		for( int i = 0; i < childCount; i++ ){
			View child = getChildAt(i);
			FastLayoutParams lp = (FastLayoutParams)child.getLayoutParams();
			// A skipped child (flag 0x2000) is not laid out and keeps its previous frame.
			if( (lp.flags & 0x2000) == 0 ){
				child.layout(lp.childLeft, lp.childTop, lp.measuredWidth, lp.measuredHeight);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		// if nothing requested a new layout, reuse the last result for the same or matching exact specs
		if( layoutPass == lastLayoutPass ){
			if( (widthMeasureSpec == lastWidthSpec && heightMeasureSpec == lastHeightSpec) ||
				(widthSpecMode == MeasureSpec.EXACTLY && widthSize == cachedWidth && heightSpecMode == MeasureSpec.EXACTLY && heightSize == cachedHeight) ){
				setMeasuredDimension(cachedWidth, cachedHeight);
				return;
			}
			// The specs changed within the same pass, so the counter moves on and children placed
			// under the old specs are placed again.
			layoutPass++;
		}
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();

		int width;
		int widthMode;
		// Children are given AT_MOST even under an EXACTLY parent spec, and 0 with UNSPECIFIED
		// when the parent is unbounded. Example: widthSize 400 with padding 16 and 16 gives 368
		// AT_MOST.
		if( widthSpecMode == MeasureSpec.UNSPECIFIED ){
			widthMode = MeasureSpec.UNSPECIFIED;
			width = 0;
		}else{
			widthMode = MeasureSpec.AT_MOST;
			width = widthSize - paddingLeft - paddingRight;
			if( width < 0 ){
				width = 0;
			}
		}
		int height;
		int heightMode;
		if( heightSpecMode == MeasureSpec.UNSPECIFIED ){
			heightMode = MeasureSpec.UNSPECIFIED;
			height = 0;
		}else{
			heightMode = MeasureSpec.AT_MOST;
			height = heightSize - paddingTop - paddingBottom;
			if( height < 0 ){
				height = 0;
			}
		}
		int rightBound, bottomBound;
		// Bounds are absolute coordinates of the content's right and bottom edges, and
		// Integer.MIN_VALUE marks an unbounded axis. Example: 400 - 16 = 384, never less than the
		// left padding.
		if( widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.EXACTLY ){
			rightBound = widthSize - paddingRight;
			if( rightBound < paddingLeft ){
				rightBound = paddingLeft;
			}
		}else{
			rightBound = Integer.MIN_VALUE;
		}
		if( heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.EXACTLY ){
			bottomBound = heightSize - paddingBottom;
			if( bottomBound < paddingTop ){
				bottomBound = paddingTop;
			}
		}else{
			bottomBound = Integer.MIN_VALUE;
		}
		
		// Every child placed in this measure is stamped with this value.
		final int layoutPass = this.layoutPass;

		final int suggestedMinimumWidth = getSuggestedMinimumWidth();
		final int suggestedMinimumHeight = getSuggestedMinimumHeight();
	
		// Starts at the suggested minimum without the right padding, because the right padding is
		// added once at the end.
		maxWidth = suggestedMinimumWidth - paddingRight;
		if( maxWidth < 0 ){
			maxWidth = 0;
		}
		maxHeight = suggestedMinimumHeight - paddingBottom;
		if( maxHeight < 0 ){
			maxHeight = 0;
		}
		
		// The first wrapped line starts at the top padding.
		lineBottom = paddingTop;
		
		// With an exact spec, the extents are at least the content size, and the flex positioning
		// loop uses them as the gravity box.
		if( widthSpecMode == MeasureSpec.EXACTLY && width > maxWidth ){ 
			maxWidth = width;
		}
		if( heightSpecMode == MeasureSpec.EXACTLY && height > maxHeight ){
			maxHeight = height;
		}
		
		// Resets the shared state that flex children and layoutChildRecursive read and advance.
		cursorX = paddingLeft;
		cursorY = paddingTop;
		this.rightBound = rightBound;
		this.bottomBound = bottomBound;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.rightBoundCopy = rightBound;
		this.bottomBoundCopy = bottomBound;
		
		this.availableWidth = width;
		this.availableHeight = height;
		
		// Cleared so that the first child needing insets in this measure fetches fresh ones.
		cachedInsets = null;
			
		if( this.flexChildren != null ){
			ArrayList<View> flexChildren = this.flexChildren;
			int childCount = flexChildren.size();
			int vFlexedCount = 0, hFlexedCount = 0;
			
			if( childCount > 0 ){
				// measure fixed children first, in reverse order if the first child asks for it
				if( (((FastLayoutParams)flexChildren.get(0).getLayoutParams()).flags & 0x4000) != 0 ){
					for( int i = childCount - 1; i >= 0; i-- ){
						View child = flexChildren.get(i);
						FastLayoutParams lp = (FastLayoutParams)child.getLayoutParams();
						int flags = lp.flags;
						if( (flags & 0x1000) == 0 ){
							layoutChild(child, lp, width, widthMode, height, heightMode);
						}else if( child.getVisibility() != View.GONE && ((lp.flags & 0x80) == 0 || !isEmptyView(child)) ){
							lp.flags = flags & ~0x2000;
							if( (flags & 0x800) != 0 ){
								vFlexedCount++;
							}
							if( (flags & 0x400) != 0 ){
								hFlexedCount++;
							}
						}else{
							lp.flags = flags | 0x2000;
						}
					}
				}else{
					for( int i = 0; i < childCount; i++ ){
						View child = flexChildren.get(i);
						FastLayoutParams lp = (FastLayoutParams)child.getLayoutParams();
						int flags = lp.flags;
						if( (flags & 0x1000) == 0 ){
							layoutChild(child, lp, width, widthMode, height, heightMode);
						}else if( child.getVisibility() != View.GONE && ((lp.flags & 0x80) == 0 || !isEmptyView(child)) ){
							lp.flags = flags & ~0x2000;
							if( (flags & 0x800) != 0 ){
								vFlexedCount++;
							}
							if( (flags & 0x400) != 0 ){
								hFlexedCount++;
							}
						}else{
							lp.flags = flags | 0x2000;
						}
					}
				}
			}
			
			// measure weighted children now, sharing the rest of the space
			int usedWidth = cursorX - paddingLeft;
			int usedHeight = this.cursorY - paddingTop;
			
			int restWidth = width - usedWidth;
			int restHeight = height - usedHeight;
			
			if( restWidth < 0 ){
				restWidth = 0;
			}
			if( restHeight < 0 ){
				restHeight = 0;
			}
			// A count of at least 1 keeps the divisions below from dividing by zero.
			if( hFlexedCount <= 0 ){
				hFlexedCount = 1;
			}
			if( vFlexedCount <= 0 ){
				vFlexedCount = 1;
			}
			
			float hfOffsetX = (float)restWidth / hFlexedCount;
			float vfOffsetY = (float)restHeight / vFlexedCount;

			if( vFlexedCount > 0 || hFlexedCount > 0 ){
				for( int i = 0; i < childCount; i++ ){
					View child = flexChildren.get(i);
					FastLayoutParams lp = (FastLayoutParams)child.getLayoutParams();
					// Second loop: only weighted children (0x1000) are measured here, against the
					// share computed above.
					if( (lp.flags & 0x1000) != 0 ){
						int flags = lp.flags & ~0x2000;
						lp.flags = flags;
						
						int leftMargin, rightMargin, topMargin, bottomMargin;
						boolean measure;
						if( child.getVisibility() != View.GONE && ((lp.flags & 0x80) == 0 || !isEmptyView(child)) ){
							measure = true;
							
							leftMargin = lp.leftMargin;
							topMargin = lp.topMargin;
							bottomMargin = lp.bottomMargin;
							rightMargin = lp.rightMargin;
						}else{
							measure = false;
							
							lp.flags = flags = flags | 0x2000;
							
							topMargin = leftMargin = bottomMargin = rightMargin = 0;
						}
						
						int cursorXLocal = this.cursorX;
						int cursorYLocal = this.cursorY;
						int rightBoundLocal = this.rightBound;
						int bottomBoundLocal = this.bottomBound;
						
						int childWidth, childHeight;
						if( measure ){
							int extraFlags = lp.extraFlags;
							int widthSpec, heightSpec;
							// Weight sizing applies only when the parent width is bounded and
							// non-zero and the child flexes horizontally. Example: weight 1, share
							// 84, margins 4 and 4 give (int)(84.5) - 8 = 76, clamped to lp
							// min/max, and the incoming parent mode is used for the spec.
							if( widthMode != 0 && width != 0 && (flags & 0x400) != 0 ){
								int resolvedWidth = (int) (lp.flexWeight * hfOffsetX + 0.5f) - leftMargin - rightMargin;
								int limitedWidth = lp.maxWidth;
								if( resolvedWidth <= limitedWidth ){
									if( resolvedWidth < lp.minWidth ){
										limitedWidth = lp.minWidth;
									}else{
										limitedWidth = resolvedWidth;
									}
								}
								widthSpec = combineSpec(limitedWidth, widthSpecMode);
							}else{
								widthSpec = getChildWidthSpec(child, lp, width, widthMode, leftMargin + rightMargin, flags, extraFlags, cursorXLocal, rightBoundLocal);
							}
								
							// Unlike the width, a negative height is raised to 0 rather than to
							// minHeight.
							if( heightMode != 0 && height != 0 && (flags & 0x800) != 0 ){
								int resolvedHeight = (int) (lp.flexWeight * vfOffsetY + 0.5f) - topMargin - bottomMargin;
								int limitedHeight = lp.maxHeight;
								if( resolvedHeight <= limitedHeight ){
									if( resolvedHeight < 0 ){
										limitedHeight = 0;
									}else{
										limitedHeight = resolvedHeight;
									}
								}
								heightSpec = combineSpec(limitedHeight, heightSpecMode);
							}else{
								heightSpec = getChildHeightSpec(child, lp, height, heightMode, topMargin + bottomMargin, flags, extraFlags, cursorYLocal, bottomBoundLocal);
							}
							
							measureChild(child, lp, flags, width, widthSpec, height, heightSpec);
							
							childWidth = child.getMeasuredWidth();
							childHeight = child.getMeasuredHeight();
						}else{
							childHeight = childWidth = 0;
						}
	
						lp.measuredWidth = childWidth;
						lp.measuredHeight = childHeight;
						
						// In the cross direction a weighted child only widens the extents; along
						// the flex direction the extents come from the cursor.
						if( (flags & 0x400) == 0 ){
							int childWidthWithMarginsPlusPadding = childWidth + leftMargin + rightMargin + this.paddingLeft;
							if( childWidthWithMarginsPlusPadding > this.maxWidth ){
								this.maxWidth = childWidthWithMarginsPlusPadding;
							}
						}
						if( (flags & 0x800) == 0 ){
							int childHeightWithMarginsPlusPadding = topMargin + childHeight + bottomMargin + this.paddingTop;
							if( childHeightWithMarginsPlusPadding > maxHeight ){
								maxHeight = childHeightWithMarginsPlusPadding;
							}
						}
					}
				}
			}
			
			// The cursors now sit after the fixed flex children, so they bound the content too.
			if( cursorX > this.maxWidth ){
				this.maxWidth = cursorX;
			}
			if( this.cursorY > maxHeight ){
				maxHeight = this.cursorY;
			}

			// now position the flex children
			cursorX = paddingLeft;
			this.cursorY = paddingTop;
			
			for( int i = 0; i < childCount; i++ ){
				FastLayoutParams lp = (FastLayoutParams)flexChildren.get(i).getLayoutParams();
				final int flags = lp.flags;
				final boolean measured;
				final int leftMargin;
				final int topMargin;
				final int bottomMargin;
				final int rightMargin;
				// A skipped child is placed without margins; onLayout still ignores it because
				// flag 0x2000 stays set.
				if( (flags & 0x2000) != 0 ){
					lp.flags |= 0x2000;
					leftMargin = rightMargin = topMargin = bottomMargin = 0;
					measured = false;
				}else{
					leftMargin = lp.leftMargin;
					topMargin = lp.topMargin;
					bottomMargin = lp.bottomMargin;
					rightMargin = lp.rightMargin;
					measured = true;
				}
				
				int childWidth = lp.measuredWidth;
				int childHeight = lp.measuredHeight;
				
				final int extraFlags = lp.extraFlags;
				final boolean relativeScale = (extraFlags & 0x800000) != 0;
				final boolean ignoreMargin = (extraFlags & 0x8000000) != 0;
				// Along the flex direction, the child starts at the cursor plus its left margin,
				// and measuredWidth becomes its right edge. Example: cursor 16, margin 4, width
				// 100 and right margin 4 give left 20, right 120 and a cursor of 124. Across it,
				// gravity places the child between the padding and the content width.
				if( (flags & 0x400) != 0 ){
					lp.childLeft = leftMargin + cursorX;
					lp.measuredWidth = lp.childLeft + childWidth;
					cursorX = rightMargin + lp.measuredWidth;
				}else{
					lp.childLeft = getChildOffsetX(lp, lp.gravity, childWidth, paddingLeft, this.maxWidth, measured, relativeScale, ignoreMargin);
					lp.measuredWidth = lp.childLeft + childWidth;
				}
				
				if( (flags & 0x800) != 0 ){
					lp.childTop = this.cursorY + topMargin; 
					lp.measuredHeight = lp.childTop + childHeight;
					this.cursorY = lp.measuredHeight + bottomMargin;
				}else{
					lp.childTop = getChildOffsetY(lp, lp.gravity, childHeight, paddingTop, maxHeight, measured, relativeScale, ignoreMargin);
					lp.measuredHeight = lp.childTop + childHeight;
				}
	
				// Marks the child as placed in this pass, so the loop over all children below
				// leaves it alone.
				lp.layoutPass = layoutPass;
				
				if( cursorX > this.maxWidth ){
					this.maxWidth = cursorX;
				}
				
				if( this.cursorY > maxHeight ){
					maxHeight = this.cursorY;
				}
			}

			// Resets the cursors so the remaining children start at the padding.
			cursorX = paddingLeft;
			this.cursorY = paddingTop;
		}

		final int childCount = getChildCount();
		for( int i = 0; i < childCount; i++ ){
			View view = getChildAt(i);
			FastLayoutParams lp = (FastLayoutParams)view.getLayoutParams();

			// Skips children already placed as flex children or as anchors of earlier children in
			// this pass.
			if( lp.layoutPass != layoutPass ){
				try{
					layoutChildRecursive(view, lp, widthMode, heightMode, layoutPass);
				}catch( StackOverflowError e ){
					Log.e("FastLayout", "failed child=" + view + " me=" + this, e);
				}
			}
		}
		
		// Padding is added back now that every child has extended the extents.
		maxWidth += paddingRight;
		maxHeight += paddingBottom;

		// The result is at least the suggested minimum, and resolveSizeAndState applies the parent
		// spec: it caps the result under AT_MOST and takes the spec size under EXACTLY.
		int resultHeight = suggestedMinimumHeight > maxHeight ? suggestedMinimumHeight : maxHeight;
		cachedWidth = resolveSizeAndState(suggestedMinimumWidth > maxWidth ? suggestedMinimumWidth : maxWidth, widthMeasureSpec, 0);
		cachedHeight = resolveSizeAndState(resultHeight, heightMeasureSpec, 0);
		
		// Recorded for the cache check at the top of the next onMeasure.
		lastLayoutPass = layoutPass;
		lastWidthSpec = widthMeasureSpec;
		lastHeightSpec = heightMeasureSpec;
		
		setMeasuredDimension(cachedWidth, cachedHeight);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		
		// The listener is told after the framework has handled the scroll change.
		if( scrollListener != null ){
			scrollListener.onScroll(this, l, t, oldl, oldt);
		}
	}
	
	@Override
	public void onViewAdded(View child){
		LayoutParams lp = child.getLayoutParams(); // may be called during inflating so lps not yet created 
		// Membership is decided from the flags at add time; changing a child's flex flags later
		// does not move it in or out of flexChildren.
		if( lp instanceof FastLayoutParams && (((FastLayoutParams)lp).flags & 0xc00) != 0 ){
			ArrayList<View> flexChildren = this.flexChildren;
			if( flexChildren == null ){
				flexChildren = new ArrayList<View>();
				this.flexChildren = flexChildren;
			}
			flexChildren.add(child);
		}
		
		super.onViewAdded(child);
	}
	
	@Override
	public void onViewRemoved(View child){
		LayoutParams lp = child.getLayoutParams(); // may be called during inflating so lps not yet created
		// Removes the child only when its flags still carry a flex direction bit.
		if( lp instanceof FastLayoutParams && (((FastLayoutParams)lp).flags & 0xc00) != 0 && flexChildren != null ){
			flexChildren.remove(child);
		}
		
		super.onViewRemoved(child);
	}
	
	@Override
	public void requestChildFocus(View child, View focused){
		// When a ScrollingBehavior is found through Behaviors.Finder, the focused view's drawing
		// rectangle, translation included, is asked onto the screen; Utils.tempRect is a shared
		// scratch rectangle.
		if( focused != null ){
			ScrollingBehavior bh = Behaviors.Finder.find(ScrollingBehavior.class, this, R.id.scrollTargetIds);
			if( bh != null ){
				Rect rect = Utils.tempRect;
				focused.getDrawingRect(rect);
				requestChildRectangleOnScreen(focused, rect, false);
			}
		}

		super.requestChildFocus(child, focused);
	}
	
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate){
		// Without a ScrollingBehavior, no scroll happens and false is returned.
		ScrollingBehavior bh = Behaviors.Finder.find(ScrollingBehavior.class, this, R.id.scrollTargetIds);
		return bh != null? bh.requestRectangleOnScreen(child, rectangle, immediate) : false;
	}
	
	@Override
	public void requestLayout(){
		// Same reason as in forceLayout: the new pass value defeats the measure cache and marks
		// every child as stale.
		layoutPass++;

		super.requestLayout();
	}
	
	@Override
	public boolean shouldDelayChildPressedState(){
		// Pressed states of children are shown at once rather than after a delay.
		return false;
	}
	
	/** Returns the direct child with the given id, or null */
	public final <T extends View> T findChildOrNull(int id){
		// Same linear search as findChildOrThrow, but returns null for an absent id; the cast is
		// unchecked.
		final int childCount = getChildCount();
		for( int i = 0; i < childCount; i++ ){
			final View v = getChildAt(i);
			if( v.getId() == id ){
				@SuppressWarnings("unchecked")
				T t = (T)v;
				return t;
			}
		}
		
		return null;
	}
	
	@Override
	public WindowInsets getInsets(){
		// Insets come from a parent InsetsProvider; under any other parent this returns null, and
		// inset-based anchors and offsets fall back to their defaults.
		final ViewParent parent = getParent();
		return parent instanceof InsetsProvider? ((InsetsProvider)parent).getInsets() : null;
	}

	@Override
	public final TouchInterceptor getTouchInterceptor(){
		return touchInterceptor;
	}

	/** Measures and positions the child, laying out its anchor views first when needed */
	protected final void layoutChildRecursive(View child, FastLayoutParams lp, int widthSpecMode, int heightSpecMode, int layoutPass){
		// Works on local copies of the cursor, bounds and available size, so anchors, insets and
		// flex targets shift only this child. edges records which sides are fixed,
		// Integer.MAX_VALUE means "place by gravity", and Integer.MIN_VALUE means "derive from the
		// opposite edge". The child's bounds are written to lp and stamped with layoutPass, and
		// flow flags may move the shared cursors for later children.
		int flags = lp.flags & ~0x2000;
		lp.flags = flags;
		
		final boolean measured;
		final int leftMargin, rightMargin, topMargin, bottomMargin;
		// Same skip rule as in layoutChild: GONE children, or empty children with flag 0x80, get
		// zero size and margins.
		if( child.getVisibility() != View.GONE && ((lp.flags & 0x80) == 0 || !isEmptyView(child)) ){
			measured = true;
			leftMargin = lp.leftMargin;
			topMargin = lp.topMargin;
			bottomMargin = lp.bottomMargin;
			rightMargin = lp.rightMargin;
		}else{
			flags |= 0x2000;
			lp.flags = flags;
			measured = false;
			leftMargin = rightMargin = topMargin = bottomMargin = 0;
		}
		
		// Local copies; later adjustments change these, not the shared fields, except in the flow
		// section at the end.
		int cursorX = this.cursorX;
		int cursorY = this.cursorY;
		int rightBound = this.rightBound;
		int bottomBound = this.bottomBound; 
		int availableWidth = this.availableWidth;
		int availableHeight = this.availableHeight;

		WindowInsets insets = cachedInsets;

		final int extraFlags = lp.extraFlags;
		
		// keep the child out of the requested system window insets
		if( (extraFlags & 0xf0000000) != 0 ){
			// Insets are fetched once per measure and shared by the later children.
			if( insets == null ){
				insets = getInsets();
				cachedInsets = insets;
			}
			if( insets != null ){
				if( (extraFlags & 0x10000000) != 0 ){
					int insetLeft = insets.getSystemWindowInsetLeft();
					cursorX += insetLeft;
					availableWidth -= insetLeft;
				}
				if( (extraFlags & 0x40000000) != 0 ){
					int insetRight = insets.getSystemWindowInsetRight();
					rightBound -= insetRight;
					availableWidth -= insetRight;
				}
				if( (extraFlags & 0x20000000) != 0 ){
					int insetTop = insets.getSystemWindowInsetTop();
					cursorY += insetTop;
					availableHeight -= insetTop;
				}
				if( (extraFlags & 0x80000000) != 0 ){
					int insetBottom = insets.getSystemWindowInsetBottom();
					bottomBound -= insetBottom;
					availableHeight -= insetBottom;
				}
				if( availableWidth < 0 ){
					availableWidth = 0;
				}
				if( availableHeight < 0 ){
					availableHeight = 0;
				}
			}
		}
		
		// resolved edges: 1 - left, 2 - top, 4 - right, 8 - bottom
		int edges = 0;
		
		int leftStart = 0;
		// leftAnchorId -1 means unattached, a positive value is a sibling id, and -2 means the
		// left system inset; any other value leaves the start at cursor plus margin.
		if( lp.leftAnchorId != -1 ){
			edges = 1;
			leftStart = cursorX + leftMargin;
			if( lp.leftAnchorId > 0 ){
				View anchor = lp.leftAnchor;
				// The cached anchor is reused only while it is still this layout's child with the
				// same id; otherwise it is looked up again.
				if( anchor == null || anchor.getParent() != this || anchor.getId() != lp.leftAnchorId ){
					anchor = findChildView(lp.leftAnchorId);
					lp.leftAnchor = anchor;
				}
				if( anchor != null ){
					FastLayoutParams anchoredLp = (FastLayoutParams)anchor.getLayoutParams();
					// The anchor is placed first in this pass, so its bounds below are current.
					if( anchoredLp.layoutPass != layoutPass ){
						layoutChildRecursive(anchor, anchoredLp, widthSpecMode, heightSpecMode, layoutPass);
					}
					
					// Flag 0x10000 aligns the two left edges. Otherwise the child starts after the
					// anchor's right edge and its right margin: anchor right 120, its margin 4 and
					// our margin 8 give 132. For a skipped anchor, flag 0x400000 keeps the cursor
					// start.
					if( (flags & 0x10000) != 0 ){
						leftStart = anchoredLp.childLeft + leftMargin;
					}else if( (anchoredLp.flags & 0x2000) == 0 ){
						leftStart = anchoredLp.measuredWidth + anchoredLp.rightMargin + leftMargin;
					}else if( (flags & 0x400000) == 0 ){
						leftStart = anchoredLp.measuredWidth + leftMargin;
					}
				}
			}else if( lp.leftAnchorId == -2 ){
				// -2 starts at the left system inset; without insets the start stays at cursor
				// plus margin.
				if( insets == null ){
					insets = getInsets();
					cachedInsets = insets;
				}
				if( insets != null ){
					leftStart = insets.getSystemWindowInsetLeft() + leftMargin;
				}
			}
		}else if( (flags & 1) != 0 ){
			leftStart = (int)(availableWidth * lp.leftFraction) + cursorX + leftMargin;
			edges = 1;
		}
		
		int topStart = 0;
		// Top edge, resolved the same way as the left edge: a sibling, the top inset, or a
		// fraction of the available height.
		if( lp.topAnchorId != -1 ){
			edges |= 2;
			topStart = cursorY + topMargin;
			if( lp.topAnchorId > 0 ){
				View anchor = lp.topAnchor;
				if( anchor == null || anchor.getParent() != this || anchor.getId() != lp.topAnchorId ){
					anchor = findChildView(lp.topAnchorId);
					lp.topAnchor = anchor;
				}
				if( anchor != null ){
					FastLayoutParams anchoredLp = (FastLayoutParams)anchor.getLayoutParams();
					if( anchoredLp.layoutPass != layoutPass ){
						layoutChildRecursive(anchor, anchoredLp, widthSpecMode, heightSpecMode, layoutPass);
					}
					
					if( (flags & 0x40000) != 0 ){
						topStart = anchoredLp.childTop + topMargin;
					}else if( (anchoredLp.flags & 0x2000) == 0 ){
						topStart = anchoredLp.measuredHeight + anchoredLp.bottomMargin + topMargin;
					}else if( (flags & 0x400000) == 0 ){
						topStart = anchoredLp.measuredHeight + topMargin;
					}
				}
			}else if( lp.topAnchorId == -2 ){
				if( insets == null ){
					insets = getInsets();
					cachedInsets = insets;
				}
				if( insets != null ){
					topStart = insets.getSystemWindowInsetTop() + topMargin;
				}
			}
		}else if( (flags & 4) != 0 ){
			topStart = (int)(availableHeight * lp.topFraction) + cursorY + topMargin;
			edges |= 2;
		}
		
		int rightEnd;
		// Each resolved case breaks out of the labeled block; the code after the inner if-chain
		// runs only when no anchor case applied.
		if( lp.rightAnchorId != -1 ){
			rightEdge: {
				if( lp.rightAnchorId > 0 ){
					View anchor = lp.rightAnchor;
					if( anchor == null || anchor.getParent() != this || anchor.getId() != lp.rightAnchorId ){
						anchor = findChildView(lp.rightAnchorId);
						lp.rightAnchor = anchor;
					}
					if( anchor != null ){
						FastLayoutParams anchoredLp = (FastLayoutParams)anchor.getLayoutParams();
						if( anchoredLp.layoutPass != layoutPass ){
							layoutChildRecursive(anchor, anchoredLp, widthSpecMode, heightSpecMode, layoutPass);
						}
						
						// Flag 0x20000 aligns the two right edges; the anchor's measuredWidth
						// holds its right coordinate here.
						if( (flags & 0x20000) != 0 ){
							rightEnd = anchoredLp.measuredWidth - rightMargin;
							edges |= 4;
							break rightEdge;
						}
						// Otherwise the child ends before the anchor's left edge, less the
						// anchor's left margin and the child's right margin; for a skipped anchor,
						// flag 0x400000 falls through to the bound.
						if( (anchoredLp.flags & 0x2000) == 0 ){
							rightEnd = anchoredLp.childLeft - anchoredLp.leftMargin - rightMargin;
							edges |= 4;
							break rightEdge;
						}
						if( (flags & 0x400000) == 0 ){
							rightEnd = anchoredLp.childLeft - rightMargin;
							edges |= 4;
							break rightEdge;
						}
					}
				}else if( lp.rightAnchorId == -2 ){
					if( insets == null ){
						insets = getInsets();
						cachedInsets = insets;
					}
					if( insets != null ){
						rightEnd = rightBound - insets.getSystemWindowInsetRight() - rightMargin;
						edges |= 4;
						break rightEdge;
					}
				}else if( lp.rightAnchorId == -3 ){
					rightEnd = this.maxWidth - rightMargin;
					edges |= 4;
					break rightEdge;
				}
				// no usable anchor, use the right bound if there is one
				if( rightBound != Integer.MIN_VALUE ){
					rightEnd = rightBound - rightMargin;
					edges |= 4;
				}else{
					leftStart = cursorX + leftMargin;
					edges |= 1;
					rightEnd = Integer.MIN_VALUE;
				}
			}
			// With the right edge fixed and no left rule, Integer.MIN_VALUE makes the left edge
			// the right edge minus the child width.
			if( lp.leftAnchorId == -1 && (flags & 1) == 0 && (edges & 1) == 0 ){
				leftStart = Integer.MIN_VALUE;
			}
		}else if( (flags & 2) != 0 ){
			rightEnd = (int)(availableWidth * lp.rightFraction) + cursorX - rightMargin;
			edges |= 4;
			if( lp.leftAnchorId == -1 && (flags & 1) == 0 ){
				leftStart = Integer.MIN_VALUE;
			}
		}else{
			if( lp.leftAnchorId == -1 && (flags & 1) == 0 ){
				if( rightBound == Integer.MIN_VALUE && (lp.flexTargetId <= 0 || (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) ){
					leftStart = cursorX + leftMargin;
					edges |= 1;
				}else{
					leftStart = Integer.MAX_VALUE; // position by gravity
				}
			}
			rightEnd = Integer.MIN_VALUE;
		}

		int bottomEnd;
		// Bottom edge, resolved like the right edge with the same labeled-block fallbacks.
		if( lp.bottomAnchorId != -1 ){
			bottomEdge: {
				if( lp.bottomAnchorId > 0 ){
					View anchor = lp.bottomAnchor;
					if( anchor == null || anchor.getParent() != this || anchor.getId() != lp.bottomAnchorId ){
						anchor = findChildView(lp.bottomAnchorId);
						lp.bottomAnchor = anchor;
					}
					if( anchor != null ){
						FastLayoutParams anchoredLp = (FastLayoutParams)anchor.getLayoutParams();
						if( anchoredLp.layoutPass != layoutPass ){
							layoutChildRecursive(anchor, anchoredLp, widthSpecMode, heightSpecMode, layoutPass);
						}

						if( (flags & 0x80000) != 0 ){
							bottomEnd = anchoredLp.measuredHeight - bottomMargin;
							edges |= 8;
							break bottomEdge;
						}
						if( (anchoredLp.flags & 0x2000) == 0 ){
							bottomEnd = anchoredLp.childTop - anchoredLp.topMargin - bottomMargin;
							edges |= 8;
							break bottomEdge;
						}
						if( (flags & 0x400000) == 0 ){
							bottomEnd = anchoredLp.childTop - bottomMargin;
							edges |= 8;
							break bottomEdge;
						}
					}
				}else if( lp.bottomAnchorId == -2 ){
					if( insets == null ){
						insets = getInsets();
						cachedInsets = insets;
					}
					if( insets != null ){
						bottomEnd = bottomBound - insets.getSystemWindowInsetBottom() - bottomMargin;
						edges |= 8;
						break bottomEdge;
					}
				}else if( lp.bottomAnchorId == -3 ){
					bottomEnd = maxHeight - bottomMargin;
					edges |= 8;
					break bottomEdge;
				}
				// no usable anchor, use the bottom bound if there is one
				if( bottomBound != Integer.MIN_VALUE ){
					bottomEnd = bottomBound - bottomMargin;
					edges |= 8;
				}else{
					if( (edges & 2) == 0 ){
						topStart = cursorY + topMargin;
						edges |= 2;
					}
					bottomEnd = Integer.MIN_VALUE;
				}
			}
			// With the bottom fixed and no top rule, the top is derived from the bottom minus the
			// height.
			if( lp.topAnchorId == -1 && (flags & 4) == 0 && (edges & 2) == 0 ){
				topStart = Integer.MIN_VALUE;
			}
		}else if( (flags & 8) != 0 ){
			bottomEnd = (int)(availableHeight * lp.bottomFraction) + cursorY - bottomMargin;
			edges |= 8;
			if( lp.topAnchorId == -1 && (flags & 4) == 0 ){
				topStart = Integer.MIN_VALUE;
			}
		}else if( lp.topAnchorId == -1 && (flags & 4) == 0 ){
			if( bottomBound != Integer.MIN_VALUE || lp.flexTargetId > 0 && (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0 ){
				bottomEnd = Integer.MIN_VALUE;
				topStart = Integer.MAX_VALUE; // position by gravity
			}else{
				topStart = cursorY + topMargin;
				edges |= 2;
				bottomEnd = Integer.MIN_VALUE;
			}
		}else{
			bottomEnd = Integer.MIN_VALUE;
		}
		
		// Set by the constructor when a ratio attribute is read; measured sizes are then scaled by
		// inverseRatio, and their footprint by ratio.
		final boolean relativeScale = (extraFlags & 0x800000) != 0;
		
		int measuredWidth, measuredHeight;
		if( measured ){
			int widthSpec;
			// Both horizontal edges are known, so the span is exact. Example: left 20, right 220
			// give 200. A minWidth above the span wins, and the right edge is dropped so the child
			// keeps its left edge and extends past the right one.
			if( (edges & 5) == 5 ){ // both left and right edges known
				int spanWidth = rightEnd - leftStart;
				int size = lp.maxWidth;
				if( spanWidth <= size ){
					if( spanWidth < lp.minWidth ){
						size = lp.minWidth;
						if( lp.minWidth > 0 ){
							edges &= ~4;
							rightEnd = Integer.MIN_VALUE;
						}
					}else{
						size = spanWidth;
					}
				}
				widthSpec = combineSpec(relativeScale ? (int)(size * lp.inverseRatio + 0.5f) : size, MeasureSpec.EXACTLY);
			}else{
				// One edge or none: the helpers size the child against the inset-adjusted space.
				widthSpec = getChildWidthSpec(child, lp, availableWidth, widthSpecMode, leftMargin + rightMargin, flags, extraFlags, cursorX, rightBound);
			}
			
			int heightSpec;
			if( (edges & 0xa) == 10 ){ // both top and bottom edges known
				int spanHeight = bottomEnd - topStart;
				int size = lp.maxHeight;
				if( spanHeight <= size ){
					if( spanHeight < lp.minHeight ){
						size = lp.minHeight;
						if( lp.minHeight > 0 ){
							edges &= ~8;
							bottomEnd = Integer.MIN_VALUE;
						}
					}else{
						size = spanHeight;
					}
				}
				heightSpec = combineSpec(relativeScale ? (int)(size * lp.inverseRatio + 0.5f) : size, MeasureSpec.EXACTLY);
			}else{
				heightSpec = getChildHeightSpec(child, lp, availableHeight, heightSpecMode, topMargin + bottomMargin, flags, extraFlags, cursorY, bottomBound); 
			}
			
			measureChild(child, lp, flags, availableWidth, widthSpec, availableHeight, heightSpec);
			
			measuredWidth = child.getMeasuredWidth();
			measuredHeight = child.getMeasuredHeight();
			
			// With relative scaling, the scaled measurement replaces the span, so the far edges
			// are recomputed from the real measured size.
			if( relativeScale ){
				if( (edges & 5) == 5 ){
					rightEnd = leftStart + measuredWidth;
				}
				if( (edges & 0xa) == 10 ){
					bottomEnd = topStart + measuredHeight;
				}
			}
		}else{
			measuredHeight = 0;
			measuredWidth = 0;
		}
		
		int gravity = lp.gravity;
		
		int baselineId = lp.baselineId;
		// Only an absent or GONE baseline view changes anything here: edges driven by fractions or
		// anchors are dropped in favor of gravity.
		if( baselineId != -1 ){
			View baselineView = lp.baselineView;
			if( baselineView == null || baselineView.getId() != baselineId || baselineView.getParent() != this ){
				baselineView = findChildView(baselineId);
			}
			// without a visible baseline view, fall back to gravity positioning
			if( baselineView == null || baselineView.getVisibility() == View.GONE ){
				if( (flags & 3) != 0 || lp.leftAnchorId != -1 || lp.rightAnchorId != -1 ){
					leftStart = Integer.MAX_VALUE;
					rightEnd = Integer.MIN_VALUE;
				}
				if( (flags & 0xc) != 0 || lp.topAnchorId != -1 || lp.bottomAnchorId != -1 ){
					bottomEnd = Integer.MIN_VALUE;
					topStart = Integer.MAX_VALUE;
				}
			}
		}
		
		// gravity is applied relative to the flex target's bounds
		if( lp.flexTargetId != 0 && lp.flexTargetId > 0 ){
			View flexTarget = lp.flexTarget;
			if( flexTarget == null || flexTarget.getParent() != this || flexTarget.getId() != lp.flexTargetId ){
				flexTarget = findChildView(lp.flexTargetId);
				lp.flexTarget = flexTarget;
			}
			if( flexTarget != null && flexTarget.getVisibility() != View.GONE ){
				FastLayoutParams targetLp = (FastLayoutParams)flexTarget.getLayoutParams();
				if( targetLp.layoutPass != layoutPass ){
					layoutChildRecursive(flexTarget, targetLp, widthSpecMode, heightSpecMode, layoutPass);
				}
				
				int targetMode = lp.flags & 0x300;
				if( targetMode == 0 || (lp.flags & 0x100) != 0 ){
					cursorX = targetLp.childLeft;
					rightBound = targetLp.measuredWidth;
				}
				if( targetMode == 0 || (lp.flags & 0x200) != 0 ){
					cursorY = targetLp.childTop;
					bottomBound = targetLp.measuredHeight;
				}
			}
		}
		
		final boolean ignoreMargin = (extraFlags & 0x8000000) != 0;
		
		// A child with no fixed edges on either axis is placed entirely by gravity.
		if( leftStart == Integer.MAX_VALUE && topStart == Integer.MAX_VALUE ){
			leftStart = getChildOffsetX(lp, gravity, measuredWidth, cursorX, rightBound, measured, relativeScale, ignoreMargin);
			topStart = getChildOffsetY(lp, gravity, measuredHeight, cursorY, bottomBound, measured, relativeScale, ignoreMargin);
		}else{
			if( leftStart == Integer.MAX_VALUE ){ // gravity
				leftStart = getChildOffsetX(lp, gravity, measuredWidth, cursorX, rightBound, measured, relativeScale, ignoreMargin);
			}else if( leftStart == Integer.MIN_VALUE ){ // from the right edge
				leftStart = rightEnd - (relativeScale ? (int)(measuredWidth * lp.ratio + 0.5f) : measuredWidth);
				rightEnd = leftStart + measuredWidth;
			}
			if( topStart == Integer.MAX_VALUE ){ // gravity
				topStart = getChildOffsetY(lp, gravity, measuredHeight, cursorY, bottomBound, measured, relativeScale, ignoreMargin);
			}else if( topStart == Integer.MIN_VALUE ){ // from the bottom edge
				topStart = bottomEnd - (relativeScale ? (int)(measuredHeight * lp.ratio + 0.5f) : measuredHeight);
				bottomEnd = topStart + measuredHeight;
			}
		}
		
		// An open far edge becomes start plus measured size, so each of the four coordinates is
		// set from here on.
		if( rightEnd == Integer.MIN_VALUE ){
			rightEnd = leftStart + measuredWidth;
		}
		if( bottomEnd == Integer.MIN_VALUE ){
			bottomEnd = topStart + measuredHeight;
		}

		if( measured ){
			// auto wrap to the next line if the child doesn't fit
			if( (flags & 0x800000) != 0 ){
				flags |= 0x1000000;
				
				if( availableWidth > 0 && rightBound - cursorX < measuredWidth ){
					this.cursorX = this.paddingLeft;
					leftStart = this.paddingLeft + leftMargin;
					rightEnd = leftStart + measuredWidth;
					topStart = lineBottom + topMargin;
					bottomEnd = topStart + measuredHeight;
					
					this.cursorY = lineBottom;
				}

				// Tracks the lowest bottom of the current line, which is where the next wrapped
				// line starts.
				int bottomValue = bottomEnd + bottomMargin;
				if( bottomValue > lineBottom ){
					lineBottom = bottomValue;
				}
			}
			
			int rightWithMargin;
			// The extents grow with the child's far edges plus margins.
			if( rightEnd != Integer.MIN_VALUE ){
				rightWithMargin = rightEnd + rightMargin;	
				if( rightWithMargin > maxWidth ){
					maxWidth = rightWithMargin;
				}
			}else{
				rightWithMargin = 0;
			}
			int bottomWithMargin;
			if( bottomEnd != Integer.MIN_VALUE ){
				bottomWithMargin = bottomEnd + bottomMargin;
				if( bottomWithMargin > maxHeight ){
					maxHeight = bottomWithMargin;
				}
			}else{
				bottomWithMargin = 0;
			}

			// flow: move the cursors/bounds for the next children
			if( (flags & ~0x7fffff) != 0 ){
				// A child placed from the left, not right-gravity, flows rightward by moving the
				// cursor; any other child flows leftward by lowering the right bound. The vertical
				// rule works the same way.
				final boolean leftFlow = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT && 
						(lp.leftAnchorId != -1 || (flags & 1) != 0 || lp.rightAnchorId == -1 && (flags & 2) == 0);
				final boolean topFlow = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM && 
						(lp.topAnchorId != -1 || (flags & 4) != 0 || lp.bottomAnchorId == -1 && (flags & 8) == 0);
				
				boolean horizontalFlow = false;
				// 0x10000000 restarts the horizontal flow from both sides, and 0x4000000 from the
				// side the child flows from. 0x1000000 advances the flow past the child, and
				// 0x80000000 then also shrinks availableWidth by the child and its margins.
				if( (flags & 0x10000000) != 0 ){
					this.rightBound = rightBoundCopy;
					this.cursorX = this.paddingLeft;
				}else if( (flags & 0x4000000) != 0 ){
					if( leftFlow ){
						this.cursorX = this.paddingLeft;
					}else{
						this.rightBound = rightBoundCopy;
					}
				}else if( (flags & 0x1000000) != 0 ){
					if( leftFlow ){
						this.cursorX = rightWithMargin;
					}else{
						this.rightBound = leftStart - leftMargin;
					}
					if( (flags & 0x80000000) != 0 ){
						this.availableWidth -= lp.leftMargin + measuredWidth + lp.rightMargin;
						if( this.availableWidth < 0 ){
							this.availableWidth = 0;
						}
					}
					horizontalFlow = true;
				}

				// Vertical counterpart: 0x20000000 resets both sides, 0x8000000 resets the flow
				// side, and 0x2000000 advances past the child.
				if( (flags & 0x20000000) != 0 ){
					this.bottomBound = bottomBoundCopy;
					this.cursorY = this.paddingTop;
				}else if( (flags & 0x8000000) != 0 ){
					if( topFlow ){
						this.cursorY = this.paddingTop;
					}else{
						this.bottomBound = bottomBoundCopy;
					}
				}else if( (flags & 0x2000000) != 0 ){
					if( topFlow ){
						this.cursorY = bottomWithMargin;
					}else{
						this.bottomBound = topStart - topMargin;
					}
					if( (flags & 0x80000000) != 0 ){
						this.availableHeight -= lp.topMargin + measuredHeight + lp.bottomMargin;
						if( this.availableHeight < 0 ){
							this.availableHeight = 0;
						}
					}
				}

				// start a new line/column when the current one is full
				if( (flags & 0x40000000) != 0 ){
					if( horizontalFlow ){
						if( leftFlow ){
							if( this.cursorX >= this.paddingLeft + availableWidth - 2 ){
								this.cursorX = this.paddingLeft;
								if( topFlow ){
									this.cursorY = bottomWithMargin;
								}else{
									this.bottomBound = topStart + topMargin;
								}
							}
						}else if( this.rightBound <= this.cursorX - 2 ){
							this.rightBound = rightBoundCopy;
							if( topFlow ){
								this.cursorY = bottomWithMargin;
							}else{
								this.bottomBound = topStart + topMargin;
							}
						}
					}else if( topFlow ){
						if( this.cursorY >= this.paddingTop + availableHeight - 2 ){
							this.cursorY = this.paddingTop;
							if( leftFlow ){
								this.cursorX = rightWithMargin;
							}else{
								this.rightBound = leftStart + leftMargin;
							}
						}
					}else if( this.bottomBound <= this.cursorY - 2 ){
						this.bottomBound = bottomBoundCopy;
						if( leftFlow ){
							this.cursorX = rightWithMargin;
						}else{
							this.rightBound = leftStart + leftMargin;
						}
					}
				}
			}
		}
		
		// From here on, measuredWidth and measuredHeight hold the right and bottom coordinates;
		// onLayout and children anchored to this one read them that way.
		lp.childLeft = leftStart;
		lp.measuredWidth = rightEnd;
		
		lp.childTop = topStart;
		lp.measuredHeight = bottomEnd;

		// Marks the child as placed, so callers in the same pass do not place it again.
		lp.layoutPass = layoutPass;
	}

	@Override
	public final void setTouchInterceptor(TouchInterceptor tti){
		// Replaces any earlier interceptor; null stops interception.
		this.touchInterceptor = tti;
	}

	/**
	 * Holds the per-child options parsed from XML and the bounds resolved for the child during
	 * measure.
	 */
	public static class FastLayoutParams extends MarginLayoutParams {
		/**
		 * Views resolved from the id fields and cached here; each use checks parent and id before
		 * trusting the cache.
		 */
		protected View leftAnchor, topAnchor, rightAnchor, bottomAnchor, baselineView, flexTarget;
		
		/** Resolved child bounds */
		protected int childLeft, childTop, measuredWidth, measuredHeight;
		/**
		 * Pass in which these bounds were computed; compared with the layout's pass to skip
		 * children already placed.
		 */
		protected int layoutPass;
		
		/** Gravity of the child. If set to -1 in xml, Gravity.TOP|Gravity.LEFT is used */
		public int gravity = 0;
		
		/** ID of view the left/top/right/bottom edge of this view is attached to. -1 means not attached */
 		public int leftAnchorId = -1, topAnchorId = -1, rightAnchorId = -1, bottomAnchorId = -1, baselineId = -1;
 		
 		/**
 		 * Defaults leave the size unconstrained; the constructor clamps negative minimums to 0.
 		 */
 		public int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE, minWidth = 0, minHeight = 0;
 		/**
 		 * Bitfield: 1, 2, 4 and 8 are left, right, top and bottom fractions; 0x400 and 0x800 flex
 		 * direction; 0x1000 weighted; 0x2000 skipped in the current pass; bits above 0x7fffff are
 		 * flow options.
 		 */
 		public int flags;
 		/**
 		 * Set together from one attribute, so inverseRatio is 1 / ratio.
 		 */
 		protected float ratio, inverseRatio;
 		public int extraFlags;
 		public int flexTargetId;
 		public float widthFraction, heightFraction;
 		/**
 		 * This child's share of the free space, in units of the per-weight share computed in
 		 * onMeasure.
 		 */
 		protected float flexWeight;
 		public float topFraction, leftFraction, rightFraction, bottomFraction;
 		
 		public FastLayoutParams(int width, int height){
 			super(width, height);
 		}
 		
		/**
		 * Starts from 0 by 0, then matches each attribute present against its position in
		 * R.styleable.FastLayout; attributes not present keep the field defaults.
		 */
		public FastLayoutParams(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes){
			super(0, 0);
			
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FastLayout, defStyleAttr, defStyleRes);

			// -1 and Integer.MIN_VALUE mark margins that were not given, so the block after the
			// loop can choose how to apply them.
			int margin = -1;
			int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
			int marginStart = Integer.MIN_VALUE, marginEnd = Integer.MIN_VALUE;
		
			int n = a.getIndexCount();
			for(int i=0; i<n; i++) {
			    int attr = a.getIndex(i);

			    if( attr == 1 ){
			    	width = a.getLayoutDimension(1, 0);
			    }else if( attr == 2 ){
			    	height = a.getLayoutDimension(2, 0);
			    }else if( attr == 3 ){
					margin = a.getLayoutDimension(3, -1);
				}else if( attr == 4 ){
					marginLeft = a.getLayoutDimension(4, 0);
				}else if( attr == 5 ){
					marginTop = a.getLayoutDimension(5, 0);
				}else if( attr == 6 ){
					marginRight = a.getLayoutDimension(6, 0);
				}else if( attr == 7 ){
					marginBottom = a.getLayoutDimension(7, 0);
				}else if( attr == 8 ){
					marginStart = a.getLayoutDimension(8, Integer.MIN_VALUE);
				}else if( attr == 9 ){
					marginEnd = a.getLayoutDimension(9, Integer.MIN_VALUE);
				}else if( attr == 26 ){
					// Only the bits above 0x7fffff are taken, so this attribute cannot set the
					// lower layout flags.
					flags |= a.getInteger(26, 0) & ~0x7fffff;
				}else if( attr == 18 ){
					// An anchor attribute may hold a sibling id, a fraction (which sets that
					// edge's flag) or an integer code.
					topAnchorId = readFlagOrInt(a, 18, 4);
				}else if( attr == 17 ){
					leftAnchorId = readFlagOrInt(a, 17, 1);
				}else if( attr == 19 ){
					rightAnchorId = readFlagOrInt(a, 19, 2);
				}else if( attr == 20 ){
					bottomAnchorId = readFlagOrInt(a, 20, 8);
				}else if( attr == 0 ){
					gravity = a.getInt(0, -1);
					if( gravity == -1 ){
						gravity = Gravity.TOP|Gravity.LEFT;
					}
				}else if( attr == 14 ){
					flags |= a.getInteger(14, 0) & 0x300000;
				}else if( attr == 29 ){
					// A ratio defaults to 1 when unreadable and switches on relative scaling.
					ratio = a.getFloat(29, 1);
					inverseRatio = 1/ratio;
					extraFlags |= 0x800000;
				}else if( attr == 25 ){
					flexTargetId = a.getResourceId(25, 0);
				}else if( attr == 35 ){
					// Defaults to 0x300, so the flex target governs both axes.
					flags |= a.getInt(35, 0x300) & 0x300; 
				}else if( attr == 34 ){
					if( a.getBoolean(attr, false) ){
						flags |= 0x80;
					}
				}else if( attr == 21 ){
					// The alignment variants write the same anchor id as the plain anchors and add
					// an align flag; when both appear, the one read later sets the id.
					if( (rightAnchorId = a.getResourceId(21, -1)) != -1 ){
						flags |= 0x20000;
					}
				}else if( attr == 22 ){
					if( (bottomAnchorId = a.getResourceId(22, -1)) != -1 ){
						flags |= 0x80000;
					}
				}else if( attr == 23 ){
					if( (leftAnchorId = a.getResourceId(23, -1)) != -1 ){
						flags |= 0x10000;
					}
				}else if( attr == 24 ){
					if( (topAnchorId = a.getResourceId(24, -1)) != -1 ){
						flags |= 0x40000;
					}
				}else if( attr == 10 ){
					// Base 1 keeps the value as written, so 50% becomes 0.5.
					widthFraction = a.getFraction(10, 1, 1, -1);
					flags |= 0x10;
				}else if( attr == 11 ){
					heightFraction = a.getFraction(11, 1, 1, -1);
					flags |= 0x20;
				}else if( attr == 12 ){
					maxWidth = a.getDimensionPixelSize(12, Integer.MAX_VALUE);
				}else if( attr == 13 ){
					maxHeight = a.getDimensionPixelSize(13, Integer.MAX_VALUE);
				}else if( attr == 37 ){
					minWidth = a.getDimensionPixelSize(37, 0);
					// Negative minimums are raised to 0, so they never lower a size below 0.
					if( minWidth < 0 ){
						minWidth = 0;
					}
				}else if( attr == 38 ){
					minHeight = a.getDimensionPixelSize(38, 0);
					if( minHeight < 0 ){
						minHeight = 0;
					}
				}else if( attr == 27 ){
					baselineId = a.getResourceId(27, -1);
				}else if( attr == 28 ){
					if( a.getBoolean(28, false) ){
						flags |= 0x400000;
					}
				}else if( attr == 15 ){
					// Only the flex direction bits are taken from this attribute.
					flags |= a.getInteger(15, 0) & 0xc00;
				}else if( attr == 16 ){
					flexWeight = a.getFloat(16, 0);
					flags |= 0x1000;
				}else if( attr == 31 ){
					// The flag is set whenever the attribute is present, whatever its value.
					flags |= 0x4000;
				}else if( attr == 32 ){
					// Only the four inset bits are taken from this attribute.
					extraFlags |= a.getInteger(32, 0) & 0xf0000000;
				}else if( attr == 30 ){
					if( a.getBoolean(30, false) ){
						flags |= 0x8000;
					}
				}else if( attr == 33 ){
					if( a.getBoolean(33, false) ){
						flags |= 0x40;
					}
				}else if( attr == 36 ){
					if( a.getBoolean(36, false) ){
						extraFlags |= 0x8000000;
					}
				}else if( attr == 39 ){
					// 0x200000 and 0x400000 keep the margins inside the width and height
					// fractions.
					extraFlags |= a.getInteger(39, 0) & 0x600000;
				}
			}
			
		    a.recycle();

			// A uniform margin overrides every side; start or end values are applied together with
			// the explicit sides; otherwise the side fields are set directly.
			if( margin >= 0 ){
				setMargins(margin, margin, margin, margin);
			}else if( marginStart != Integer.MIN_VALUE || marginEnd != Integer.MIN_VALUE ){
				super.setMarginStart(marginStart);
				super.setMarginEnd(marginEnd);
				super.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			}else{
				super.leftMargin = marginLeft;
				super.topMargin = marginTop;
				super.rightMargin = marginRight;
				super.bottomMargin = marginBottom;
			}
		}
		
		/** Reads an anchor id, or a fraction which sets the given edge flag, or a plain integer */
		private int readFlagOrInt(TypedArray a, int resId, int flag){
			// A resource id comes first. Failing that, a fraction value such as 50% for the left
			// edge stores 0.5 in leftFraction, sets flag 1 and returns -1, so the edge counts as
			// unattached. Anything else is read as an integer code, such as -2 or -3.
			int anchor = a.getResourceId(resId, -1);
			if( anchor == -1 ){ 
	 			TypedValue value = a.peekValue(resId);
	 			if( value != null && value.type == TypedValue.TYPE_FRACTION ){
 					float fraction = TypedValue.complexToFraction(value.data, 1, 1);
 					switch( flag ) {
 						case 1: leftFraction = fraction; break;
 						case 2: rightFraction = fraction; break;
 						case 4: topFraction = fraction; break;
 						case 8: bottomFraction = fraction; break;
 						// Callers pass only 1, 2, 4 or 8.
 						default: throw new RuntimeException();
 					}
					flags |= flag;
				}else{
					anchor = a.getInteger(resId, -1);
				}
			}

			return anchor;
 		}
		
		public FastLayoutParams(android.view.ViewGroup.LayoutParams layoutParams){
			super(layoutParams);
		}

		/**
		 * Copies the configuration but not the cached views, the resolved bounds or the pass
		 * stamp, and clears the skip flag, so the copy is placed afresh.
		 */
		public FastLayoutParams(FastLayoutParams old){
			super(old);
			gravity = old.gravity;

			leftAnchorId = old.leftAnchorId;
			topAnchorId = old.topAnchorId;
			rightAnchorId = old.rightAnchorId;
			bottomAnchorId = old.bottomAnchorId;

			topFraction = old.topFraction;
			leftFraction = old.leftFraction;
			rightFraction = old.rightFraction;
			bottomFraction = old.bottomFraction;
			widthFraction = old.widthFraction;
			heightFraction = old.heightFraction;
			
			maxWidth = old.maxWidth;
			maxHeight = old.maxHeight;
			minWidth = old.minWidth;
			minHeight = old.minHeight;

			baselineId = old.baselineId;
			flexTargetId = old.flexTargetId;
			
			ratio = old.ratio;
			inverseRatio = old.inverseRatio;
			extraFlags = old.extraFlags;
			
			flexWeight = old.flexWeight;
			
			flags = old.flags & ~0x2000;
		}
		
		@Override
		protected void setBaseAttributes(TypedArray a,	int widthAttr, int heightAttr){
			// allow missing layout_width/height, defaulting to 0
			width = a.getLayoutDimension(widthAttr, 0);
			height = a.getLayoutDimension(heightAttr, 0);
		}
		
		@Override
		public String toString(){
			// Prints the resolved bounds as l, t, r and b; after measure, measuredWidth and
			// measuredHeight hold right and bottom coordinates.
			return super.toString() + 
				" gravity=0x" + Integer.toHexString(gravity) +
				" attachLeft=" + leftAnchorId + " attachTop=" + topAnchorId + " attachRight=" + rightAnchorId + " attachBottom=" +  bottomAnchorId +
				" flags=0x" + Integer.toHexString(flags) +
				" flexH=" + ((flags & 0x400) != 0) +
				" flexV=" + ((flags & 0x800) != 0) +
				" flexWeight=" + flexWeight +
				" gravity=0x" + Integer.toHexString(gravity) +
				" l_w=" + width + " l_h=" + height + 
				" margins=[" + leftMargin + ", " + topMargin + ", " + rightMargin + ", " + bottomMargin + "]" + 
				" l=" + childLeft + " t=" + childTop + " r=" + measuredWidth + " b=" + measuredHeight;
		}
	}
}
