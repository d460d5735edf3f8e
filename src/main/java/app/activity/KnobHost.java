package app.activity;

import android.view.View;

/**
 * Holds the knob of one item of a knob layout and the view it places.
 */
public class KnobHost {
	private final Knob knob = new Knob();
	private View view;
	private boolean hidden;

	public KnobHost(boolean hidden) {
		this.hidden = hidden;
	}

	public final Knob getKnob(Object renderTarget) {
		return knob;
	}

	public final View getView() {
		return view;
	}

	public final void setView(View view) {
		this.view = view;
		knob.changedFlags = -1;
	}

	public final void setHidden(boolean hidden) {
		if (this.hidden != hidden) {
			this.hidden = hidden;
			if (view != null) view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Copies the knob's changed values to the view, and shows it */
	public final void apply() {
		final View v = view;
		final Knob k = knob;
		setHidden(false);
		if (v == null || k.changedFlags == 0) return;
		if ((k.changedFlags & Knob.CHANGED_BOUNDS) != 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(k.bounds.width(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(k.bounds.height(), View.MeasureSpec.EXACTLY));
			v.layout(k.bounds.left, k.bounds.top, k.bounds.right, k.bounds.bottom);
		}
		v.setScaleX(k.scaleX);
		v.setScaleY(k.scaleY);
		v.setRotationX(k.rotationX);
		v.setRotationY(k.rotationY);
		v.setAlpha(k.alpha);
		k.changedFlags = 0;
	}

	/** What a list item implements to be driven by its host list */
	public interface Listener {
		boolean isViewDraggable(View view);

		boolean canStartDrag(View view);

		/** @return the previous checked state */
		boolean applyChecked(boolean checked, boolean animate);

		void setExpanded(boolean expanded, int change);
	}
}
