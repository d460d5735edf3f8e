/*
 * Lays out a horizontal cover-flow of items around one selected position. arrangeChildren turns
 * the horizontal scroll position into a fractional scrollOffset, picks the selected item plus up
 * to neighborCount items on each side, and calls layoutKnob on each to set bounds, scale, rotation
 * and alpha from its distance in items. Sizes come from computeSizes during onLayout, so onLayout
 * must run before items are arranged. While laying out, the first two items closer than 0.967
 * items to the center become preview candidates for fillPreviewInfo and fillPreviewInfos. Edge
 * flags record when the selection sits at either end and the view is pulled past it;
 * getOverscroll, the scrollbar metrics and two extra edge knobs read them.
 */
package app.activity;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.lanvobex.utils.Utils;

/**
 * Coverflow layout: lays out the selected item and its neighbours, scaling, rotating and fading them
 * depending on their distance from the selected position.
 */
public class CoverFlowLayout extends BaseKnobLayout implements BaseKnobLayout.Scrollable, BaseKnobLayout.Scalable,
      BaseKnobLayout.Transitionable, BaseKnobLayout.Selectable, BaseKnobLayout.Flingable, BaseKnobLayout.Pivotable,
      BaseKnobLayout.EdgeAware, BaseKnobLayout.TouchAware, BaseKnobLayout.ScrollbarProvider, BaseKnobLayout.ItemSized,
      KnobController.PreviewSource, LayoutHost.SizeProvider {

   /**
    * Bits of the sizeFlags constructor argument; each one is decoded once into a boolean.
    */
   private static final int FLAG_FILL_PARENT = 1;
   private static final int FLAG_FIXED_HEIGHT = 2;

   /**
    * Transition modes read by applyTransition; mode_none leaves knobs untouched.
    */
   private static final int mode_none = 0;
   private static final int mode_shrink = 1;
   private static final int mode_fadeOut = 2;
   private static final int mode_pivotTransform = 4;

   /**
    * At least 1, because the constructor replaces zero or negative counts with 1.
    */
   private final int    neighborCount;
   private final float  sizeRatio;
   private final int    gravity;

   private int          marginLeft;
   private int          marginRight;
   private int          marginTop;
   private int          marginBottom;
   private int          paddingLeft;
   private int          paddingRight;
   private int          paddingTop;
   private int          paddingBottom;

   private final int    maxSize;
   private final int    minSize;

   private final boolean fillParent;
   private final boolean fixedHeight;

   /**
    * Set by onLayout when the area is at least 1.75 times wider than tall and gravity falls to the
    * default case. It then stretches each knob's right edge to the inner right bound.
    */
   private boolean      wideLayout;

   private final float  maxRotation;
   private final float  sideRotation;
   private final float  itemWidthRatio;
   private final float  sideScale;

   private final float  fixedRatio = 0.2F;
   protected float      ratio = 0.2F;

   /**
    * Pixel width of one item step before itemWidthRatio is applied. It is set to itemSize by
    * computeSizes and widened by onLayout in wide layouts.
    */
   private float        totalExtent;
   protected float      halfItemSize;
   protected float      itemSize;
   protected float      centerX;
   protected int        itemSpacing;
   private int          itemSizePx;

   public int           selectedPosition;
   /**
    * Only this position gets the vertical pendingOffset shift in layoutKnob; syncSelected copies
    * selectedPosition into it.
    */
   private int          lastSelected;

   protected float      scrollOffset;
   /** Vertical shift of the last selected item, in item sizes. */
   private float        pendingOffset;
   private float        flingVelocity;
   private boolean      flingRequested;

   private float        currentScale;
   private float        baseScale;

   private boolean      touchActive;
   private boolean      flingPending;
   private boolean      flingDirectionSet;

   /**
    * The first two items laid out within 0.967 items of the center, in layout order. The right one
    * is only filled once the left one is set.
    */
   private KnobHost     leftCandidate;
   private KnobHost     rightCandidate;
   private float        leftCandidateWeight;
   private float        rightCandidateWeight;

   private float        pivotX;
   private float        pivotY;
   private float        pivotScale;

   private int          transitionMode = mode_none;

   /**
    * Slots 0 and 1 are edge knobs shown when the list is pulled past its start or end; slot 2 is
    * also the centerKnob, which arrangeChildren hides.
    */
   private KnobHost[]   knobHosts = new KnobHost[3];

   private LayoutListener flingListener;

   {
      // Both scales start at 1, so layoutKnob works unscaled until setScale is called.
      baseScale = currentScale = 1;
   }

   public CoverFlowLayout( int neighborCount, float sizeRatio, int gravity, int maxSize, int minSize, int sizeFlags,
         int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
         int marginLeft, int marginTop, int marginRight, int marginBottom,
         float maxRotation, float sideRotation, float itemWidthRatio, float sideScale
   ) {
      this.neighborCount = neighborCount <= 0? 1 : neighborCount;
      this.sizeRatio = sizeRatio;
      this.gravity = gravity;

      this.marginBottom = marginBottom;
      this.marginLeft = marginLeft;
      this.marginRight = marginRight;
      this.marginTop = marginTop;

      this.paddingBottom = paddingBottom;
      this.paddingLeft = paddingLeft;
      this.paddingRight = paddingRight;
      this.paddingTop = paddingTop;

      this.maxSize = maxSize;
      this.minSize = minSize;

      fillParent = (sizeFlags & FLAG_FILL_PARENT) != 0;
      fixedHeight = (sizeFlags & FLAG_FIXED_HEIGHT) != 0;

      this.maxRotation = maxRotation;
      this.sideRotation = sideRotation;
      this.itemWidthRatio = itemWidthRatio;
      this.sideScale = sideScale;

      // The third host is shared with centerKnob, so hiding one hides the other.
      knobHosts[0] = new KnobHost( true );
      knobHosts[1] = new KnobHost( true );
      knobHosts[2] = centerKnob = new KnobHost( true );
   }

   /** Lays out the knob of the item at position, returns its distance from the center in items. */
   private void considerCandidate( int position, int relIndex, BaseKnobLayout.ItemProcessor actionsProcessor ) {
      // Both candidate slots are cleared by arrangeChildren before its loops call this method. A
      // null host means the processor supplied no knob, and the item is then skipped as a
      // candidate.
      final KnobHost knobHost = actionsProcessor.getKnobHost( this, position );
      if( knobHost != null ) {
         float rel = layoutKnob( position, relIndex, knobHost.getKnob( renderTarget ) );
         // Weights map distance 0.033..1 onto 0..1, so rel 0.5 gives (0.5 - 0.033) / 0.967 ≈ 0.48.
         // An item at the exact center gets a slightly negative weight.
         if( rightCandidate == null && rel > -0.967F && rel < 0.967F ) {
            if( leftCandidate == null ) {
               leftCandidate = knobHost;
               leftCandidateWeight = ( Math.abs( rel ) - 0.033F ) / 0.967F;
            } else if( rightCandidate == null ) {
               rightCandidate = knobHost;
               rightCandidateWeight = ( Math.abs( rel ) - 0.033F ) / 0.967F;
            }
         }
      }
   }

   /**
    * Binds the item first so the knob exists before layoutKnob positions it. Its alpha is then
    * overridden from its visibility, where 1 means centered.
    */
   private void setupEdgeKnob( KnobHost knobHost, int relIndex, int position, BaseKnobLayout.ItemProcessor actionsProcessor ) {
      float alpha = 1.0F;
      actionsProcessor.bindItem( renderTarget, knobHost, position );
      final Knob knob = knobHost.getKnob( renderTarget );
      float visibility = 1.0F - Math.abs( layoutKnob( position, relIndex, knob ) );
      // Fully hidden below 0.35, fully opaque above 0.6, and linear between them; visibility 0.5
      // gives (0.5 - 0.35) / 0.25 = 0.6.
      if( visibility < 0.35F ) {
         alpha = 0.0F;
      } else if( !( visibility > 0.6F ) ) {
         alpha = ( visibility - 0.35F ) / 0.25000003F;
      }
      knob.setAlpha( alpha );
   }

   @Override
   public final float getScrollOffset() {
      return scrollOffset;
   }

   @Override
   public final int getOverscroll() {
      // Bits 1 and 5 are set by arrangeChildren only when the first item is pulled right by more
      // than a pixel or the last item is pulled left; otherwise there is no overscroll.
      return ( edgeFlags & 0x22 ) != 0 ? offset.x : 0;
   }

   @Override
   public final void syncSelected() {
      if( lastSelected != selectedPosition ) {
         lastSelected = selectedPosition;
      }
   }

   @Override
   public final void setPendingOffset( float pendingOffset, boolean animated ) {
      // The vertical drag offset is only accepted during a direct, non-animated touch scroll that
      // has not been turned into a fling.
      if( touchActive && !animated && !flingRequested ) {
         this.pendingOffset = pendingOffset;
      }
   }

   public final void setItemSpacing( final int itemSpacing ) {
      this.itemSpacing = itemSpacing;
   }

   @Override
   public final void onTouchMode( boolean down, int mode ) {
      // Any mode other than 3 ends the active touch, which makes setPendingOffset ignore later
      // values.
      if( mode != 3 ) {
         touchActive = false;
      }
   }

   @Override
   public float getTotalExtent() {
      // Pixels per unit of scrollOffset. setSelection multiplies by it and arrangeChildren divides
      // by it, so the two conversions stay inverse.
      return totalExtent * itemWidthRatio;
   }

   @Override
   public final int getItemSizePx() {
      return itemSizePx;
   }

   /**
    * Both flags gate the edge knobs in arrangeChildren: the first for the start edge and the
    * second for the end edge.
    */
   public final void enableEdgeKnobs() {
      flingPending = true;
      flingDirectionSet = true;
   }

   public final int getItemSpacing() {
      return itemSpacing;
   }

   @Override
   public final void setItemSizePx( int itemSizePx ) {
      this.itemSizePx = itemSizePx;
   }

   @Override
   public final int getSelectedPosition() {
      return selectedPosition;
   }

   @Override
   public final float getItemSize() {
      return itemSize;
   }

   @Override
   public final float getBaseScale() {
      return baseScale;
   }

   @Override
   public final void clearFlingRequest() {
      flingRequested = false;
   }

   @Override
   public final float getFlingVelocity() {
      return flingVelocity;
   }

   public final float getCurrentItemSize() {
      return itemSize;
   }

   /** Sets bounds, scale, rotation and alpha of the knob, returns the item distance from the center in items. */
   protected float layoutKnob( int position, int relIndex, Knob knob ) {
      // rel is the signed distance from the center in items, e.g. scrollOffset 0.3 with relIndex
      // -1 gives -0.7.
      float rel = scrollOffset + relIndex;
      float areaTop = bounds.top + padding.top + paddingTop;
      // Only the last selected item moves vertically, by pendingOffset item sizes; fixedHeight
      // layouts overwrite this top again below.
      float y = position == lastSelected ? areaTop + pendingOffset * itemSize : areaTop;
      // Horizontal shift of the knob. With itemSize 200, itemWidthRatio 0.5, scale 1 and rel 1 it
      // is 100 px; adding 0.5 and truncating rounds positive values.
      int shift = (int) ( currentScale * itemWidthRatio * rel * itemSize + 0.5F );
      int size = (int) ( itemSize + 0.5F );
      int top = Math.round( y );
      int left;
      int right;
      // fillParent knobs span the whole inner width, shifted. The others are centered on centerX
      // with margins, or reach the inner right edge in a wide layout.
      if( fillParent ) {
         left = bounds.left + padding.left + paddingLeft + shift;
         right = shift + ( bounds.right - padding.right - paddingRight );
      } else {
         left = Math.round( centerX - halfItemSize ) - marginLeft + shift;
         right = wideLayout ? shift + ( bounds.right - padding.right - paddingRight ) : left + size + marginLeft + marginRight;
      }
      int bottom;
      if( fixedHeight ) {
         int innerTop = bounds.top + padding.top;
         top = paddingTop + innerTop;
         bottom = bounds.bottom - padding.bottom - paddingBottom;
      } else {
         bottom = size + top + marginTop + marginBottom;
      }
      knob.setBounds( left, top, right, bottom );
      float distance = Math.abs( rel );
      // Scale falls linearly from 1 at the center to (1 + sideScale) / 2 at one item away, e.g.
      // sideScale 0.6 gives 0.8 at distance 1, all times currentScale.
      float scale = ( 1.0F - ( 1.0F - sideScale ) / 2.0F * distance ) * currentScale;
      // On P and later, scale is kept at least 0.001, and non-finite values become 1.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
         if( scale < 0.001F ) {
            scale = 0.001F;
         } else if( !Float.isFinite( scale ) ) {
            scale = 1.0F;
         }
      }
      knob.setSpacing( itemSpacing );
      knob.setScaleX( scale );
      knob.setScaleY( scale );
      float rotationY = maxRotation * rel;
      float rotationX = sideRotation * rel;
      // The change bits are set only when a rotation really changes, so unchanged knobs are not
      // marked dirty.
      if( knob.rotationX != rotationX ) {
         knob.rotationX = rotationX;
         knob.changedFlags |= 4;
      }
      if( knob.rotationY != rotationY ) {
         knob.rotationY = rotationY;
         knob.changedFlags |= 0x10;
      }
      // Alpha fades with distance. Below 0.05 it is cut to zero, and above that 0.05..1 is
      // rescaled to 0..1; distance 0.5 gives 0.45 × 1.0526 ≈ 0.47.
      float alpha = ( 1.0F - distance ) * currentScale;
      knob.setAlpha( alpha < 0.05F ? 0.0F : ( alpha - 0.05F ) * 1.0526316F );
      return rel;
   }

   @Override
   public final float getKnobLevel( final Knob knob, final int knobScalePow ) {
      return knob.level;
   }

   @Override
   public void reset() {
      super.reset();
      // Clears the vertical drag state and reapplies the current selection with no fractional
      // scroll, so offset.x returns to 0.
      offset.y = 0;
      scrollPosition.y = 0;
      pendingOffset = 0;
      setSelection( selectedPosition, 0 );
      flingListener = null;
   }

   @Override
   public final void startFling( float flingVelocity ) {
      this.flingVelocity = flingVelocity;
      // The fling velocity becomes a vertical offset in the opposite direction. flingRequested
      // then blocks touch updates to pendingOffset until clearFlingRequest.
      this.pendingOffset = -flingVelocity;
      this.flingRequested = true;
   }

   @Override
   public final void setPivot( final float pivotX, final float pivotY, float pivotScale ) {
      this.transitionMode = mode_pivotTransform;
      this.pivotX = pivotX;
      this.pivotY = pivotY;
      this.pivotScale = pivotScale;
   }

   @Override
   public final void setScale( float newScale, final boolean includeKnobs ) {
      // On P and later, NaN, infinite or negative scales fall back to 1.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ( !Float.isFinite( newScale ) || newScale < 0 ) ) {
         newScale = 1;
      }
      // Both scales move together; transitions then work from the knob scales that layoutKnob
      // sets.
      baseScale = currentScale = newScale;
   }

   @Override
   public final void setSelection( int selectedPosition, float scrollOffset ) {
      // Negative positions are ignored entirely, so neither the selection nor the scroll changes.
      if( selectedPosition >= 0 ) {
         this.selectedPosition = selectedPosition;
         // Offsets within ±0.0015 items are snapped to 0 so tiny remainders do not count as
         // scrolling.
         if( scrollOffset <= 0.0015f && scrollOffset >= -0.0015f ) scrollOffset = 0;
         this.scrollOffset = scrollOffset;
         // Converts items to pixels, e.g. extent 200 and offset 0.25 give scrollPosition.x 50 and
         // offset.x 50.
         this.scrollPosition.x = getTotalExtent() * scrollOffset;
         offset.x = Math.round( this.scrollPosition.x );
      }
   }

   @Override
   public final void setSelectedPosition( int position, int count ) {
      // Positions are clamped to 0..count-1; count 0 leaves -1. Any change drops the fractional
      // scroll.
      if( selectedPosition != position ) {
         selectedPosition = position;
         if( position < 0 ) {
            selectedPosition = 0;
         } else if( position >= count ) {
            selectedPosition = count - 1;
         }
         scrollOffset = 0.0F;
      }
   }

   @Override
   public void onLayout( int left, int top, int right, int bottom, int insetLeft, int insetTop, int insetRight, int insetBottom ) {
      super.onLayout( left, top, right, bottom, insetLeft, insetTop, insetRight, insetBottom );

      // Item size must be computed before centerX and totalExtent, which both depend on it.
      final boolean indexedLayout = computeSizes();

      final float half = itemSize / 2;
      halfItemSize = half;
      wideLayout = false;
      switch( gravity & Gravity.HORIZONTAL_GRAVITY_MASK ) {
         default:
            // Wide areas with default gravity pin the first item to the left edge. totalExtent
            // then grows to the inset width, at least one item, so a scrollOffset of 1 moves a
            // whole screen.
            if( indexedLayout ) {
               centerX = half + padding.left + paddingLeft + marginLeft;
               wideLayout = indexedLayout;
               totalExtent = Math.max( right - left - insetLeft - insetRight, itemSize );
               break;
            }
            // not wide - centered
         case Gravity.CENTER_HORIZONTAL:
            centerX = bounds.centerX();
            break;
         case Gravity.LEFT:
            centerX = padding.left + half + paddingLeft + marginLeft;
            break;
         case Gravity.RIGHT:
            centerX = bounds.right - padding.right - paddingRight - marginRight - half;
            break;
      }
   }

   @Override
   public final void layoutItems( int position, int firstVisible, int count, int offsetX, int offsetY, BaseKnobLayout.ItemProcessor actionsProcessor ) {
      // Clamps the selection to the item count before the base layout runs.
      setSelectedPosition( position, count );

      super.layoutItems( position, firstVisible, count, offsetX, offsetY, actionsProcessor );
   }

   /** Updates the scroll offset from the scroll position, the visible range, the knobs of the visible items and the edge flags. */
   @Override
   public final void arrangeChildren( int firstVisible, int lastVisible, int count,
         final BaseKnobLayout.ItemProcessor actionsProcessor ) {
      // Empty data releases every knob and tells the listener that no layout happened.
      if( count == 0 ) {
         releaseAll( actionsProcessor );
         if( flingListener != null ) flingListener.onLayoutUpdated( false );
      } else {
         if( centerKnob != null ) centerKnob.setHidden( true );

         // Recovers the fractional item offset from the pixel scroll, the inverse of setSelection.
         scrollOffset = this.scrollPosition.x / getTotalExtent();
         if( scrollOffset <= 0.0015f && scrollOffset >= -0.0015f ) scrollOffset = 0;

         int current = selectedPosition;
         if( current < 0 ) current = 0;
         else if( current >= count ) current = count - 1;

         int neighborCountEx = neighborCount;
         // While scrolling less than one item, only one neighbour on each side is laid out,
         // whatever neighborCount is.
         if( scrollOffset < 1 && scrollOffset > -1 ) neighborCountEx = 1;

         int first = current - neighborCountEx;
         if( first < 0 ) first = 0;
         int last = current + neighborCountEx;
         if( last >= count ) last = count - 1;

         // The processor is told only when the visible range actually changes.
         if( first != firstVisible || lastVisible != last ) {
            actionsProcessor.setVisibleRange( this, first, last );
         }

         leftCandidate = rightCandidate = null;
         leftCandidateWeight = rightCandidateWeight = 0;

         // Lays out left neighbours outward-to-center, then the center item and right neighbours.
         // Candidate order therefore follows screen order from left to right.
         for( int rel = -neighborCountEx, ii = current + rel; rel < 0; rel++, ii++ ) {
            if( ii >= 0 && ii < count ) considerCandidate( ii, rel, actionsProcessor );
         }
         if( current < count ) {
            considerCandidate( current, 0, actionsProcessor );
            for( int rel = 1, ii = current + rel; rel <= neighborCountEx; rel++, ii++ ) {
               if( ii < count ) considerCandidate( ii, rel, actionsProcessor );
               else break;
            }
         }

         // Bit 4: resting at the last item; bit 5: last item pulled left. Bit 0: resting at the
         // first; bit 1: first pulled right beyond one pixel. With one item the start checks run
         // last and can replace the end flag.
         edgeFlags = 0;
         if( selectedPosition == count - 1 ) { // end
            if( offset.x >= 0 && offset.x <= 1 ) edgeFlags = 1 << 4;
            else if( offset.x < 0 ) edgeFlags = 1 << 5;
         }
         if( selectedPosition == 0 ) { // begin
            if( offset.x > 1 ) edgeFlags = 1 << 1;
            else if( offset.x >= 0 && offset.x <= 1 ) edgeFlags = 1 << 0;
         }

         final Rect r = rectTmp;
         if( fillParent ) {
            r.left = bounds.left + padding.left + paddingLeft;
            r.right = bounds.right - padding.right - paddingRight;
         } else {
            float left = centerX - halfItemSize;
            r.left = (int) ( left + 0.5f ) - marginLeft;
            r.right = (int) ( left + itemSize + 0.5f ) + marginRight;
         }

         if( fixedHeight ) {
            r.top = bounds.top + padding.top + paddingTop;
            r.bottom = bounds.bottom - padding.bottom - paddingBottom;
         } else {
            r.top = bounds.top + padding.top + paddingTop;
            r.bottom = r.top + marginTop + (int) ( itemSize + 0.5f ) + marginBottom;
         }

         // The start edge knob appears only if flingPending is set, and the end edge knob only if
         // flingDirectionSet is set. Each one is laid out one item beyond the list, and the other
         // knob is hidden.
         if( edgeFlags == ( 1 << 1 ) ) {
            if( flingPending ) {
               setupEdgeKnob( Utils.notNull( knobHosts[0] ), -1, -1_000, actionsProcessor );
               knobHosts[1].setHidden( true );
            } else {
               knobHosts[1].setHidden( true );
               knobHosts[0].setHidden( true );
            }
         } else if( edgeFlags == ( 1 << 5 ) && flingDirectionSet ) {
            setupEdgeKnob( Utils.notNull( knobHosts[1] ), 1, -2_000, actionsProcessor );
            knobHosts[0].setHidden( true );
         } else {
            knobHosts[1].setHidden( true );
            knobHosts[0].setHidden( true );
         }

         if( flingListener != null ) flingListener.onLayoutUpdated( true );
      }
   }

   @Override
   public final void relayout( int position, int count, BaseKnobLayout.ItemProcessor actionsProcessor, boolean force ) {
      // Ignores position and force and always relays around the current selection.
      layoutItems( selectedPosition, selectedPosition, count, 0, 0, actionsProcessor );
   }

   @Override
   public final void computeScrollMetrics( int position, int count, ScrollMetrics metrics ) {
      final int[] range = Utils.tmpInt2;
      range[0] = selectedPosition;
      range[1] = count;
      // Converts the selected index and the count to pixels, each index × itemSize × sideScale;
      // e.g. itemSize 200, sideScale 0.5, selected 3 and count 10 give 300 and 1000.
      positionsToPixels( range, false, count );
      int scrollRange = range[1];
      int extent = (int) ( itemSize * sideScale + 0.5F );
      int scrollPos;
      // When pulled past an end, the thumb shrinks by the overscroll; pulling left also moves it
      // right. Otherwise it moves with the fractional scroll, e.g. 300 - 0.2 × 100 = 280.
      if( ( edgeFlags & 0x22 ) != 0 ) {
         scrollPos = range[0];
         int x = offset.x;
         if( x < 0 ) {
            extent += x;
            scrollPos -= x;
         } else {
            extent -= x;
         }
      } else {
         scrollPos = range[0] - (int) ( scrollOffset * itemSize * sideScale + 0.5F );
      }
      metrics.horizontalRange = scrollRange;
      metrics.horizontalOffset = scrollPos;
      metrics.horizontalExtent = extent;
      metrics.verticalRange = 0;
      metrics.verticalOffset = 0;
      metrics.verticalExtent = 0;
   }

   @Override
   public final void getVisibleItems( int position, int count, int[] range ) {
      getVisibleRange( range );
   }

   @Override
   protected void getItemRect( final Rect r ) {
      // Same rectangle as the centered item in arrangeChildren when neither fillParent nor
      // fixedHeight applies.
      float left = centerX - halfItemSize;
      r.left = (int) (left + 0.5f) - marginLeft;
      r.right = (int) (left + itemSize + 0.5f) + marginRight;

      r.top = bounds.top + padding.top + paddingTop;
      r.bottom = r.top + marginTop + (int) (itemSize + 0.5f) + marginBottom;
   }

   @Override
   public final void fillPreviewInfo( BaseKnobLayout.PreviewView.PreviewInfo cli ) {

      final KnobHost knobHost;
      // Right is only ever set after left, so the only cases are both, left only, or none.
      if( leftCandidate != null && rightCandidate != null ) {
         // the candidate closer to the center wins
         if( Math.abs( leftCandidateWeight ) < Math.abs( rightCandidateWeight ) ) {
            knobHost = leftCandidate;
         } else {
            knobHost = rightCandidate;
         }
      } else if( leftCandidate != null ) {
         knobHost = leftCandidate;
      } else {
         cli.type = 0;
         return;
      }

      final View v = knobHost.getView();
      if( v instanceof BaseKnobLayout.PreviewView ) {
         ( (BaseKnobLayout.PreviewView) v ).fillPreviewInfo( cli );
      } else {
         cli.type = 0;
      }
   }

   /** Called for each knob while a transition runs, scalePow being the transition progress. */
   @Override
   public final void applyTransition( final Knob knob, final float scalePow, final boolean selected ) {
      switch( transitionMode ) {
         case mode_shrink: {
            // Shrink scales the knob's current scale by 1 - scalePow, reaching 0 at the end of the
            // transition.
            final float scale = 1 - scalePow;
            knob.setScaleX( knob.scaleX * scale );
            knob.setScaleY( scale * knob.scaleY );
            break;
         }
         case mode_fadeOut:
            break;
         case mode_pivotTransform: {
            // Interpolates from 1 to pivotScale, e.g. pivotScale 1.25 at progress 0.4 gives 1.1.
            final float scale = ( pivotScale - 1 ) * scalePow + 1;
            knob.setScaleX( knob.scaleX * scale );
            knob.setScaleY( scale * knob.scaleY );
            break;
         }
         default:
            return;
      }
      // Every mode except mode_none also fades alpha linearly toward 0 as scalePow goes to 1.
      final float alpha = knob.alpha;
      knob.setAlpha( alpha + ( 0f - alpha ) * scalePow );
   }

   @Override
   public final void setLayoutListener( LayoutListener listener ) {
      flingListener = listener;
   }

   @Override
   public final void startFadeTransition( boolean forward ) {
      this.transitionMode = forward? mode_fadeOut : mode_none;
   }

   @Override
   public final void onActionResult( boolean ok, int reason ) {}

   @Override
   public final void startPivotTransition( boolean little, final int xPix, final int yPix ) {
      // Zooms out to 0.75 or in to 1.25 around the bounds center moved by the given pixels; a
      // 400×300 area with xPix 10 gives pivotX 210.
      final float pivotScale = little? 0.75f : 1.25f;
      setPivot( bounds.width() / 2f + xPix, bounds.height() / 2f + yPix, pivotScale );
   }

   @Override
   public final void setTouchState( final boolean down, final boolean scrolling ) {
      // Touch counts as active only while pressed and scrolling; onTouchMode can clear it again.
      touchActive = down && scrolling;
   }

   @Override
   public final void positionsToPixels( int[] indexes, boolean next, int count ) {
      for( int i = 0; i < indexes.length; i++ ) {
         int index = indexes[i];
         // next converts the position just after each index, e.g. the end edge of an item.
         if( next ) index++;
         indexes[i] = (int) (index * itemSize * sideScale + 0.5F);
      }
   }

   /** Computes the item size, returns true for a wide (landscape-like) layout area. */
   protected boolean computeSizes() {
      // Available space after all paddings and margins; each dimension is raised to at least
      // minSize.
      int width = bounds.width() - padding.left - padding.right - marginLeft - marginRight - paddingLeft - paddingRight;
      int height = bounds.height() - padding.top - padding.bottom - marginTop - marginBottom - paddingTop - paddingBottom;
      if( width < minSize ) {
         width = minSize;
      }
      if( height < minSize ) {
         height = minSize;
      }
      // Item size follows the shorter side times sizeRatio; with maxSize > 0 it is capped by
      // maxSize minus that side's margins. A 1000×400 area with ratio 0.8 gives 320.
      if( width > height ) {
         itemSize = height * sizeRatio;
         if( maxSize > 0 && itemSize > maxSize - marginTop - marginBottom ) {
            itemSize = maxSize - marginTop - marginBottom;
         }
      } else {
         itemSize = width * sizeRatio;
         if( maxSize > 0 && itemSize > maxSize - marginLeft - marginRight ) {
            itemSize = maxSize - marginLeft - marginRight;
         }
      }
      // It is then capped by both available dimensions. Last of all it is raised to minSize, so
      // minSize wins over every cap.
      if( itemSize > height ) {
         itemSize = height;
      }
      if( itemSize > width ) {
         itemSize = width;
      }
      if( itemSize < minSize ) {
         itemSize = minSize;
      }
      totalExtent = itemSize;
      itemSizePx = (int) ( itemSize + 0.5F );
      // 1000 / 400 = 2.5, which is at least 1.75, so that area counts as wide.
      return (float) width / height >= 1.75F;
   }

   @Override
   public final boolean isBelowItems( int x, int y ) {
      // Only y is tested: anything below the inner bottom edge counts as below the items.
      return y > bounds.bottom - paddingBottom - marginBottom;
   }

   @Override
   public final boolean getVisibleRange( int[] range ) {
      range[0] = selectedPosition;
      range[1] = selectedPosition;
      // A positive offset exposes the previous item and a negative one the next, so the range
      // spans at most two positions.
      if( scrollOffset > 0.0F ) {
         range[0]--;
      } else if( scrollOffset < 0.0F ) {
         range[1]++;
      }
      return true;
   }

   /** Returns true only when the right candidate was filled. */
   @Override
   public final boolean fillPreviewInfos( BaseKnobLayout.PreviewView.PreviewInfo[] clis ) {
      int resN = 0;

      // The left candidate's info goes to clis[0]. The right candidate's goes to the next slot, or
      // also to clis[0] if the left one was absent or not a PreviewView.
      final KnobHost leftCandidate = this.leftCandidate;
      if( leftCandidate != null ) {
         final View v = leftCandidate.getView();
         if( v instanceof BaseKnobLayout.PreviewView ) {
            ( (BaseKnobLayout.PreviewView) v ).fillPreviewInfo( clis[resN++] );
            clis[0].weight = leftCandidateWeight;
         }
      }

      final KnobHost rightCandidate = this.rightCandidate;
      if( rightCandidate != null ) {
         final View v = rightCandidate.getView();
         if( v instanceof BaseKnobLayout.PreviewView ) {
            ( (BaseKnobLayout.PreviewView) v ).fillPreviewInfo( clis[resN] );
            clis[resN].weight = rightCandidateWeight;
            return true;
         }
      }

      return false;
   }

   @Override
   public final KnobHost[] getKnobHosts() {
      // Returns the internal array itself, so callers see and can change the layout's own hosts.
      return knobHosts;
   }
}
