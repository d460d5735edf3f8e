package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Clickable space which passes its touches and clicks to a {@link ShimListener} first */
public class Shim extends NonOverlappingView{
	public ShimListener listener;

	public Shim(Context ctx){
		super(ctx);
		init();
	}

	public Shim(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		init();
	}

	public Shim(Context ctx, AttributeSet attrs, int defStyle){
		super(ctx, attrs, defStyle);
		init();
	}

	public Shim(Context ctx, AttributeSet attrs, int defStyle, int defStyleRes){
		super(ctx, attrs, defStyle, defStyleRes);
		init();
	}

	private void init(){
		// Kept on its own hardware layer, so alpha changes do not redraw content.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setFocusable(false);
	}

	public interface ShimListener{
		/** @return true to consume the event */
		boolean onShimTouch(MotionEvent event);

		/** @return true to consume the click */
		boolean onShimClick();
	}

	@Override public CharSequence getContentDescription(){
			return getContext().getString(2131231237); // shim content description
	}

	@Override public boolean onTouchEvent(MotionEvent event){
		// The listener sees events first. Default handling runs when there is no listener or it
		// returns false.
		return (listener != null && listener.onShimTouch(event)) || super.onTouchEvent(event);
	}

	@Override public boolean performClick(){
		return (listener != null && listener.onShimClick()) || super.performClick();
	}

	/**
	 * Any alpha other than exactly 1, even 0.99, makes the shim unclickable.
	 */
	@Override public void setAlpha(float alpha){
		super.setAlpha(alpha);

		// only a fully visible shim takes clicks
		if(alpha != 1){
			setClickable(false);
		}else{
			setClickable(true);
		}
	}

	/**
	 * Clears only if the given listener is the current one, so an old owner cannot remove a newer
	 * listener.
	 */
	public final void clearListener(ShimListener listener){
		if(this.listener == listener){
			this.listener = null;
		}
	}
}
