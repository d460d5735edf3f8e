package app.activity;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Geometry strategy of a knob layout: places the knobs of the items of a host view. The host calls
 * onLayout with its bounds and insets, then layoutItems or relayout on each change, and applies the
 * knobs of the hosts that the ItemProcessor hands out.
 */
public abstract class BaseKnobLayout {
	public final Rect bounds = new Rect();
	/** Insets inside bounds */
	public final Rect padding = new Rect();
	protected final Rect rectTmp = new Rect();
	/** Scroll position rounded to pixels */
	public final Point offset = new Point();
	public final PointF scrollPosition = new PointF();
	/** Edge and overscroll flags of the last arrange pass */
	public int edgeFlags;
	public KnobHost centerKnob;
	public Object renderTarget;

	public void reset() {
		edgeFlags = 0;
		offset.set(0, 0);
		scrollPosition.set(0, 0);
	}

	public void onLayout(int left, int top, int right, int bottom, int insetLeft, int insetTop, int insetRight, int insetBottom) {
		bounds.set(left, top, right, bottom);
		padding.set(insetLeft, insetTop, insetRight, insetBottom);
	}

	/** Scrolls by offsetX/offsetY pixels, then arranges the items around position */
	public void layoutItems(int position, int firstVisible, int count, int offsetX, int offsetY, ItemProcessor processor) {
		if (offsetX != 0 || offsetY != 0) {
			scrollPosition.offset(offsetX, offsetY);
			offset.offset(offsetX, offsetY);
		}
		arrangeChildren(firstVisible, -1, count, processor);
	}

	/** Hides every knob, for an empty list */
	public void releaseAll(ItemProcessor processor) {
		processor.setVisibleRange(this, 0, -1);
		edgeFlags = 0;
		for (KnobHost host : getKnobHosts()) {
			if (host != null) host.setHidden(true);
		}
	}

	protected abstract void getItemRect(Rect r);

	public abstract void arrangeChildren(int firstVisible, int lastVisible, int count, ItemProcessor processor);

	public abstract void relayout(int position, int count, ItemProcessor processor, boolean force);

	public abstract void setLayoutListener(LayoutListener listener);

	/** The layout's own knobs (edge and center), not bound to items */
	public abstract KnobHost[] getKnobHosts();

	/** Hands out the knob host of each item and binds items to the layout's own knobs */
	public interface ItemProcessor {
		KnobHost getKnobHost(BaseKnobLayout layout, int position);

		void bindItem(Object renderTarget, KnobHost host, int position);

		void setVisibleRange(BaseKnobLayout layout, int first, int last);
	}

	public interface LayoutListener {
		void onLayoutUpdated(boolean hasItems);
	}

	public static final class ScrollMetrics {
		public int horizontalRange, horizontalOffset, horizontalExtent;
		public int verticalRange, verticalOffset, verticalExtent;
	}

	/** An item view that describes itself for a preview */
	public interface PreviewView {
		void fillPreviewInfo(PreviewInfo info);

		final class PreviewInfo {
			public int type;
			public float weight;
		}
	}

	public interface Scrollable {
		float getScrollOffset();

		int getOverscroll();

		float getTotalExtent();

		void positionsToPixels(int[] indexes, boolean next, int count);

		void getVisibleItems(int position, int count, int[] range);

		boolean getVisibleRange(int[] range);
	}

	public interface Scalable {
		void setScale(float scale, boolean includeKnobs);

		float getBaseScale();

		float getKnobLevel(Knob knob, int knobScalePow);
	}

	public interface Transitionable {
		void applyTransition(Knob knob, float scalePow, boolean selected);

		void startFadeTransition(boolean forward);

		void startPivotTransition(boolean little, int xPix, int yPix);
	}

	public interface Selectable {
		int getSelectedPosition();

		void setSelection(int position, float scrollOffset);

		void setSelectedPosition(int position, int count);

		void syncSelected();
	}

	public interface Flingable {
		void startFling(float velocity);

		float getFlingVelocity();

		void clearFlingRequest();

		void setPendingOffset(float pendingOffset, boolean animated);
	}

	public interface Pivotable {
		void setPivot(float pivotX, float pivotY, float pivotScale);
	}

	public interface EdgeAware {
		void onActionResult(boolean ok, int reason);
	}

	public interface TouchAware {
		void onTouchMode(boolean down, int mode);

		void setTouchState(boolean down, boolean scrolling);

		boolean isBelowItems(int x, int y);
	}

	public interface ScrollbarProvider {
		void computeScrollMetrics(int position, int count, ScrollMetrics metrics);
	}

	public interface ItemSized {
		float getItemSize();
	}
}
