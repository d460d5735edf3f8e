/*
 * A star rating view that draws filled stars for the rating and then empty stars up to numStars,
 * clipped to the animated displayRating width, over a hotspot drawable that covers the same span.
 * Touches, drags, long clicks and key presses change the rating, and dispatchRating sends a
 * changed rating over a MsgBus together with the value of an ancestor ValueHost source. Scene
 * transitions run in a fixed order: readParams fills a RatingState from a style, applyParams
 * builds overlay drawables and resets progress, and onDraw cross-fades old and new drawables by
 * progress. Then commitParams either adopts the overlays or drops them.
 */
package com.lanvobex.widget.base;

import app.activity.ColorStateCompat;
import app.activity.SceneController;
import ui.SceneItem;
import app.activity.SceneLayoutBase;
import ui.SceneViewBase;
import app.activity.ValueAnimatorBase;
import ui.ValueHost;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;

public class RatingBar extends SceneViewBase implements SceneItem{
	/**
	 * Default tint that swapDrawable applies to star drawables; resolveDrawable compares it by
	 * reference with a scene's tint.
	 */
	private ColorStateList tintList;

	private Drawable emptyStar;
	/**
	 * Replacement for starDrawable during a transition: applyParams builds it, onDraw fades it in,
	 * commitParams adopts or drops it and then clears this field.
	 */
	private Drawable overlayStar;
	/**
	 * Same transition role as overlayStar, but paired with emptyStar.
	 */
	private Drawable secondaryStar;
	
	private Drawable starDrawable;
	/**
	 * -1 means unset; sizeDrawable then stores the first sized drawable's intrinsic size here, and
	 * later drawables reuse it.
	 */
	private int starWidth;
	private int starHeight;

	private Drawable hotspotDrawable;
	
	private RatingAnimator animator;

	private int numStars = 5;
	/**
	 * Number of filled stars drawn, kept within 0..numStars by setRating; touch and long-click
	 * paths write it directly.
	 */
	private int rating;
	/**
	 * Rating when the finger went down; ACTION_UP dispatches only if the rating now differs from
	 * it.
	 */
	private int valueOnPress;
	/**
	 * Animation time per star of distance, and also the minimum duration.
	 */
	private int animDuration = 75;
	private int gravity;


	/**
	 * Width of the clip and the hotspot, in stars; fractional while animating and kept at 1 or
	 * more by setRating and animateToRating.
	 */
	protected float displayRating = 1f;

	private float downX;
	
	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_CLICK = 1;
	private static final int TOUCH_STATE_DRAG = 2;
	private static final int TOUCH_STATE_LONG_CLICK = 3;
	
	/**
	 * CLICK until the finger moves past twice the touch slop, then DRAG; LONG_CLICK after
	 * performLongClick; NONE once the gesture ends.
	 */
	private int touchState = TOUCH_STATE_NONE;
	private SceneLayoutBase.TouchHandler touchHandler;
	
	/**
	 * Resource ids read from attributes: busId selects the MsgBus and eventId tags the dispatched
	 * event.
	 */
	private int busId;
	private int eventId;
	
	/**
	 * Hash of each drawable's ConstantState, or 0 when it has none; a differing hash in a
	 * RatingState marks that a scene brings a different drawable.
	 */
	private int emptyStateHash;
	private int starStateHash;
	private int hotspotStateHash;

	@SuppressWarnings("deprecation")
	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingBar, 0, 0);

		// Attributes are read by index in the RatingBar styleable; a disabled flag turns the view
		// off before any drawable is attached.
		tintList = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? a.getColorStateList(4) : ColorStateCompat.readColorList(context, a, 4);
		starWidth = a.getDimensionPixelSize(5, -1);
		starHeight = a.getDimensionPixelSize(6, -1);
		if(!a.getBoolean(0, true)) setEnabled(false);

		final Drawable starDrawable = a.getDrawable(2);
		if(starDrawable != null && starDrawable != this.starDrawable){
			final Drawable old = this.starDrawable; 
			this.starDrawable = starDrawable;
			if(starDrawable != null){
				final ConstantState constantState = starDrawable.getConstantState();
				starStateHash = constantState != null ? constantState.hashCode() : 0;
				// Sizing runs before swapDrawable, so the star has its bounds before it is tinted,
				// given this view as callback and set to the current state.
				sizeDrawable(starDrawable, overlayStar);
			}
			swapDrawable(old, starDrawable, true);
		}
		
		final Drawable emptyStar = a.getDrawable(9);
		
		if(emptyStar != null && emptyStar != this.emptyStar){
			final Drawable old = this.emptyStar;
			
			this.emptyStar = emptyStar;
			if(emptyStar != null){
				final ConstantState constantState = emptyStar.getConstantState();
				emptyStateHash = constantState != null ? constantState.hashCode() : 0;
				sizeDrawable(emptyStar, secondaryStar);
			}
			swapDrawable(old, emptyStar, true);
		}
		
		// The hotspot is mutated so that the setAlpha and setHotspot calls made later stay on this
		// instance rather than its shared constant state.
		hotspotDrawable = a.getDrawable(3);
		if(hotspotDrawable != null){
			hotspotStateHash = hotspotDrawable.getConstantState().hashCode();
			hotspotDrawable.mutate();
			if(hotspotDrawable instanceof RippleDrawable) Utils.fixRipple((RippleDrawable) hotspotDrawable);
			// Passing false leaves the hotspot untinted, so it keeps its own colors.
			swapDrawable(null, hotspotDrawable, false);
		}
		
		gravity = a.getInteger(1, Gravity.NO_GRAVITY);
		
		busId = a.getResourceId(7, 0);
		eventId = a.getResourceId(8, 0);
		
		a.recycle();
	}
	

	/**
	 * Animates displayRating from its current value to max(1, rating). The duration is the rounded
	 * distance times animDuration, with animDuration as the minimum: going from 5 to a rating of 2
	 * gives 3 × 75 = 225. The animator exists only after a first ACTION_DOWN, so before that only
	 * the controller call runs.
	 */
	private void animateToRating(){
		RatingAnimator animator = this.animator;
		if(animator != null){
			animator.cancel();
			animator.startRating = displayRating;
			animator.targetRating = Math.max(1, rating);
			// Adding 0.5 before the int cast rounds the non-negative distance to the nearest whole
			// star.
			final int diff = (int) (Math.abs(animator.targetRating - animator.startRating) + 0.5f);
			int dur = diff * animDuration; 
			if(dur < animDuration) dur = animDuration;
			animator.setDuration(dur);
		}
		
		final SceneController controller = SceneController.Lookup.of(this);
		if(controller != null){
			controller.startAnimation(this, 0, 0.2f);
		}
	}
	
	// Clamps rating to 0..numStars
	private void setRating(int rating){
		if(rating < 0) rating = 0;
		else if(rating > numStars) rating = numStars;
		
		this.rating = rating;
		// Display jumps at once, without animation; a rating of 0 still shows a width of one star,
		// and the running animator is cancelled so it cannot overwrite this value.
		displayRating = Math.max(1, rating);
		
		final RatingAnimator animator = this.animator;
		if(animator != null) animator.cancel();
		
		invalidate();
	}
	
	/**
	 * Resolves one style index to clear, load or keep. An unspecified value keeps the current
	 * drawable, or the placeholder, and readParams skips hashing when it gets the placeholder.
	 */
	private static Drawable readDrawable(TypedArray a, Drawable current, int index){
		final int type = a.getType(index);
		final Drawable res;
		if(type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT && a.getInteger(index, 0) == 0){
			// integer/color 0 means no drawable
			res = null;
		}else if(type != TypedValue.TYPE_NULL){
			// not null, so expected to be a drawable
			res = a.getDrawable(index);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && a.hasValueOrEmpty(index)){
			// empty=""
			res = null;
		}else{
			// null/unspecified
			res = current != null ? current : placeholderDrawable;
		}
		return res;
	}

	/**
	 * Returns a prepared replacement for d, or null when the scene changes nothing. With no new
	 * drawable, a tint that differs from the default yields a retinted copy of d. With a new
	 * drawable, it is regenerated when either the tint or the hash differs. When copy is true the
	 * drawable is mutated in place; otherwise a fresh instance is made from its constant state.
	 */
	private Drawable resolveDrawable(Drawable d, int dHash, Drawable newD, int newDHash, RatingState newS, boolean copy, int[] state){
		if(newD == Utils.EMPTY_DRAWABLE || newD == null){
			final ColorStateList tint = newS.tintList != null ? newS.tintList : tintList;
			// Reference comparison: an equal but separate ColorStateList still counts as a change.
			if(tint != null && tint != tintList){
				if(copy){
					newD = d.mutate();
				}else{
					final ConstantState constantState = d.getConstantState();
					newD = constantState.newDrawable(getResources()).mutate();
					// d is mutated so that the alpha changes onDraw makes to it during the fade
					// stay on this instance.
					d.mutate();
				}

				newD.setBounds(d.getBounds());
				newD.setTintList(newS.tintList);
				newD.setState(state);
				Utils.refreshDrawable(newD);
				// The callback lets the replacement invalidate this view; verifyDrawable accepts
				// overlayStar and secondaryStar.
				newD.setCallback(this);
			}else{
				newD = null;
			}
		}else{
			final ColorStateList tint = newS.tintList != null ? newS.tintList : tintList;
			if(tint != tintList || dHash != newDHash){
				// tint color might be different, so drawable must be 'regenerated' either as copy if it's from cache or reset if not
				if(tint != null){
					if(copy){
						newD.mutate();
					}else if(newD == d){
						// need to copy if not to reset tint of drawable from cache
						final ConstantState constantState = newD.getConstantState();
						newD = constantState.newDrawable(getResources()).mutate();
					}
					
					newD.setTintList(tint);
					// Forcing the hash to -1 makes the check below differ, so a same-image
					// drawable with a new tint is still returned, for example hash 42 with red
					// replacing the default tint.
					newDHash = -1;
				}

				if(newDHash != dHash){
					newD.setState(state);
					Utils.refreshDrawable(newD);
					newD.setBounds(d.getBounds());
					newD.setCallback(this);
					d.mutate();
				}else{
					newD = null;
				}
			}else{
				newD = null;
			}
		}
		return newD;
	}

	/**
	 * Sends only when the nearest ValueHost.Tag ancestor is a Source with a nonzero value; the
	 * rating goes out as the event argument and that value as the last one.
	 */
	private void dispatchRating() {
		final ValueHost.Tag host = Utils.findAncestor(this, ValueHost.Tag.class, null);
		if(host instanceof ValueHost.Source){
			final long trackId = ((ValueHost.Source) host).getValue();
			if(trackId != 0){
				final MsgBus bus = MsgBus.Helper.fromContextOrThrow(getContext(), busId);
				bus.dispatch(this, eventId, rating, 0, trackId);
			}
		}
	}

	/**
	 * Maps x to a star count without animating or dispatching. Left gravity example: paddingLeft
	 * 0, starWidth 40, x 90 gives 90/40 + 1 = 3. For right gravity, stars count leftward from the
	 * right edge: with 5 stars, an offset of 170 gives v 4 and rating 1, and left is true past 200
	 * − 20 = 180, the outer half of that star.
	 */
	private void updateRatingFromTouch(float x, boolean mayResetRating) {
		int newRating = 0;
		final int starWidth = this.starWidth;
		// A star width of 0 or less means nothing has been sized, so touches leave the rating
		// unchanged.
		if(starWidth > 0){
			int touchPosition = (int) (x - getPaddingLeft() + 0.5f);
		    final boolean left;
    		switch(gravity & Gravity.HORIZONTAL_GRAVITY_MASK){
    			case Gravity.RIGHT:
    				touchPosition = (int) (x - (getWidth() - getPaddingRight() - numStars * starWidth) + 0.5f);
    				final int v = touchPosition/starWidth;
    				newRating = numStars - v;
    				left = touchPosition > starWidth * numStars - starWidth / 2;
    				break;

    			case Gravity.LEFT:
    			default:
    				newRating = touchPosition/starWidth + 1;
    				left = touchPosition < starWidth / 2;
    				break;
    		}

			if(newRating < 0) newRating = 0;
			else if(newRating > numStars) newRating = numStars;

			if(newRating == 1){
				if(mayResetRating ? (left == false) : rating != 1){
					// keep 1 unless dragging over the first star's outer half or tapping it while already rated 1
				}else{
					newRating = 0;
				}
			}else if (newRating == 0 && !mayResetRating && rating == 0) {
				// a tap outside the stars on an unrated bar sets one star
				newRating = 1;
			}

			// Only invalidates; the caller decides on dispatch when the gesture ends.
			if(newRating != rating){
				rating = newRating;
				invalidate();
			}
		}
	}

	// Sets bounds covering the padding and the displayed stars, anchored by gravity
	private void layoutDrawable(Drawable d){
		// For example, padding 8 and 8, displayRating 2.5 and starWidth 40 give a width of 116,
		// anchored on the right edge for right gravity.
		final int width = (int) (getPaddingLeft() + displayRating * starWidth + getPaddingRight() + 0.5f);
		switch(gravity & Gravity.HORIZONTAL_GRAVITY_MASK){
			case Gravity.RIGHT:
				final int viewWidth = getWidth();
				d.setBounds(viewWidth - width, 0, viewWidth, getHeight());
				break;

			default:
				d.setBounds(0, 0, width, getHeight());
				break;
		}
	}

	// Sizes the star, taking intrinsic size where none is set, and gives the same bounds to the paired drawable
	private void sizeDrawable(Drawable d, Drawable paired){
		// The intrinsic size is written back into the fields, so the first drawable sized fixes
		// the star size used by measuring, touch mapping and drawing.
		int starWidth = this.starWidth;
		if(starWidth == -1){
			starWidth = d.getIntrinsicWidth();
			this.starWidth = starWidth;
		}
		int starHeight = this.starHeight;
		if(starHeight == -1){
			starHeight = d.getIntrinsicHeight();
			this.starHeight = starHeight;
		}
		updatingDrawables = true;
		d.setBounds(0, 0, starWidth, starHeight);
		if(paired != null){
			paired.setBounds(d.getBounds());
		}
		updatingDrawables = false;
	}

	/**
	 * Detaches and unschedules old. The new drawable gets this view as callback, the view's
	 * visibility, the default tint if applyTint is set (mutated first so the tint stays on this
	 * instance) and the current drawable state.
	 */
	private void swapDrawable(Drawable old, Drawable d, boolean applyTint){
		if(old != null){
			old.setCallback(null);
			unscheduleDrawable(old);
		}
		if(d != null){
			d.setCallback(this);
			d.setVisible(getVisibility() == View.VISIBLE, false);
			if(applyTint){
				final ColorStateList tint = tintList;
				if(tint != null){
					d.mutate();
					d.setTintList(tint);
				}
			}
			if(d.isStateful()){
				d.setState(getDrawableState());
			}
		}
	}

	// Returns true if the replacement takes the old drawable's place
	private static boolean detachOld(Drawable old, Drawable replacement){
		boolean res;
		// EMPTY_DRAWABLE, null or the same object counts as no replacement; the kept old drawable
		// then gets back the full alpha that onDraw lowered.
		if(replacement != null && replacement != Utils.EMPTY_DRAWABLE && replacement != old){
			old.setCallback(null);
			replacement.setAlpha(255);
			res = true;
		}else{
			old.setAlpha(255);
			res = false;
		}
		return res;
	}

	@Override
	public final State captureState() {
		final RatingState s = new RatingState();
		s.sceneId = sceneId;
		s.tintList = tintList;
		s.starDrawable = starDrawable;
		s.starStateHash = starStateHash;
		s.emptyDrawable = emptyStar;
		s.emptyStateHash = emptyStateHash;
		s.hotspotDrawable = hotspotDrawable;
		s.hotspotStateHash = hotspotStateHash;
		return s;
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		final Drawable d = hotspotDrawable;
		if(d != null) d.setHotspot(x, y);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final int[] state = getDrawableState();
		
		final Drawable star = starDrawable;
		if(star != null && star.isStateful()) star.setState(state);
		
		Drawable d = overlayStar;
		if(d != null && d.isStateful()) d.setState(state);
		d = emptyStar;
		if(d != null && d.isStateful()) d.setState(state);
		d = secondaryStar;
		if(d != null && d.isStateful()) d.setState(state);
		d = hotspotDrawable;
		if(d != null && d.isStateful()) d.setState(state);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		
		Drawable d = starDrawable;
		if(d != null) Utils.refreshDrawable(d);
		d = overlayStar;
		if(d != null) Utils.refreshDrawable(d);
		d = emptyStar;
		if(d != null) Utils.refreshDrawable(d);
		d = secondaryStar;
		if(d != null) Utils.refreshDrawable(d);
		d = hotspotDrawable;
		if(d != null) Utils.refreshDrawable(d);
	}


	@Override
	protected void onDetachedFromWindow() {
		// Cancelling stops the animator from invalidating the view after it has left the window.
		final RatingAnimator animator = this.animator;
		if(animator != null){
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int height = getHeight();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		
		canvas.save();
		
		final RatingState dualState = (RatingState) state;
		
		Drawable secondary = overlayStar;
		int starAlpha = 255;
		int overlayAlpha = 0;
		
		final Drawable star = this.starDrawable;
		final Drawable empty = this.emptyStar;
		Drawable hotspot = hotspotDrawable;
		if(dualState != null){
			updatingDrawables = true;
			
			overlayAlpha = (int) (255f * progress + 0.5f);
			starAlpha = 255 - overlayAlpha;
			
			Drawable newHotspot = dualState.hotspotDrawable;
			int newHotspotAlpha = 255;
			// A new hotspot is drawn only when its hash differs; the old one then fades with
			// starAlpha, otherwise it stays fully opaque.
			if(dualState.hotspotStateHash != hotspotStateHash){
				if(newHotspot != null){
					layoutDrawable(newHotspot);
					newHotspot.setAlpha(overlayAlpha);
					newHotspot.draw(canvas);
				}
				newHotspotAlpha = starAlpha;
			}

			if(hotspot != null){
				hotspot.setAlpha(newHotspotAlpha);
			}
			updatingDrawables = false;
		}

		if(hotspot != null){
			updatingDrawables = true;
			layoutDrawable(hotspot);
			updatingDrawables = false;
			
			hotspot.draw(canvas);
		}
		
		if(star != null){
			int dx;
			// Centers the star row vertically inside the full view height.
			final int dy = (height - starHeight) / 2;

			switch(gravity & Gravity.HORIZONTAL_GRAVITY_MASK){
			// center: not implemented
			case Gravity.RIGHT:
				// Right gravity starts at the rightmost star and steps left. For example, width
				// 300, right padding 10, starWidth 40 and displayRating 2 put the clip's left edge
				// at 210.
				dx = -starWidth;

				canvas.clipRect(getWidth() - paddingRight - displayRating * starWidth, 0, getWidth(), getHeight());
				canvas.translate(getWidth() - paddingRight - starWidth, dy);
				break;

			case Gravity.LEFT:
			default:
				dx = starWidth;
				// The clip hides stars beyond displayRating, so the press animation toward
				// numStars reveals the trailing empty stars.
				canvas.clipRect(0, 0, getPaddingLeft() + displayRating * starWidth, getHeight());
				canvas.translate(paddingLeft, dy);
				break;
			}

			if(dualState != null){
				secondary = overlayStar;
				final Drawable emptySecondary = secondaryStar; 
				if(secondary != null){
					updatingDrawables = true;
					
					secondary.setAlpha(overlayAlpha);
					star.setAlpha(starAlpha);

					if(emptySecondary != null) emptySecondary.setAlpha(overlayAlpha);
					if(empty != null) empty.setAlpha(starAlpha);
					updatingDrawables = false;
					
					// save and restore return the translation to the row start, so the current
					// drawables are drawn over the overlays at the same positions.
					canvas.save();
					
					for(int i = 0; i < rating; i++){
						secondary.draw(canvas);
						canvas.translate(dx, 0);
					}

					if(emptySecondary != null){
						for(int i = rating; i < numStars; i++){
							emptySecondary.draw(canvas);
							canvas.translate(dx, 0);
						}
					}

					canvas.restore();
				}
			}
				
			for(int i = 0; i < rating; i++){
				star.draw(canvas);
				canvas.translate(dx, 0);
			}

			// Without an empty drawable, only the filled stars are drawn.
			if(empty != null){
				for(int i = rating; i < numStars; i++){
					empty.draw(canvas);
					canvas.translate(dx, 0);
				}
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_SPACE:
				int value = rating + 1;
				setRating(value > 5 ? 0 : value);
				dispatchRating();
				break;
		}

		return super.onKeyUp(keyCode, event);
	}


	/**
	 * Padding plus numStars stars: padding 8 and 8 with 5 stars of 40 wants 216 wide, and height
	 * is the vertical padding plus one star height.
	 */
	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		int height = getPaddingTop() + getPaddingBottom();

		final Drawable star = starDrawable;
		if(star != null){
			final int starWidth = this.starWidth > 0 ? this.starWidth : star.getIntrinsicWidth();
			final int starHeight = this.starHeight > 0 ? this.starHeight : star.getIntrinsicHeight();

			width += starWidth * numStars;
			height += starHeight;
		}
		setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0), resolveSizeAndState(height, heightMeasureSpec, 0));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res;
		// A disabled or non-clickable view consumes nothing, so the parent gets the gesture.
		if(!isEnabled() || !isClickable()){
			res = false;
		}else{

			switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
					// An ancestor touch handler sees the gesture first; without one the parent is
					// asked not to intercept, so horizontal drags stay with this view.
					touchHandler = Utils.findAncestor(this, SceneLayoutBase.TouchHandler.class, null);
					if(touchHandler != null){
						touchHandler.handleTouch(event, true);
					}else{
						final ViewParent parent = getParent();
						((ViewGroup) parent).requestDisallowInterceptTouchEvent(true);
					}

					drawableHotspotChanged(event.getX(), event.getY());
					setPressed(true);

					downX = event.getX();
					touchState = TOUCH_STATE_CLICK; // becomes a drag once moved past the touch slop

					// Pressing animates displayRating toward numStars, so every star is visible
					// while choosing; from 1 with 5 stars the duration is 4 × 75 = 300.
					valueOnPress = rating;
					RatingAnimator animator = this.animator;
					if(animator != null) animator.cancel(); else{
						animator = new RatingAnimator();
						this.animator = animator;
						animator.interpolator = new AccelerateDecelerateInterpolator();
					}
					animator.startRating = displayRating;
					animator.targetRating = numStars;
					final int diff = (int) Math.abs(animator.targetRating - animator.startRating + 0.5f);
					int dur = diff * animDuration; 
					if(dur < animDuration) dur = animDuration;
					animator.setDuration(dur);

					
					final SceneController controller = SceneController.Lookup.of(this);
					if(controller != null){
						controller.startAnimation(this, R.id.st_rating_click, 0.45f);
					}
					
					super.onTouchEvent(event); // required for long clicks
					res = true;
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if(touchHandler != null){
						touchHandler.handleTouch(event, false);
					}
					// After a long click the state is LONG_CLICK, so the release skips the tap
					// update but still dispatches a changed rating and animates back.
					if(touchState != TOUCH_STATE_NONE){
						if(touchState == TOUCH_STATE_CLICK && event.getActionMasked() == MotionEvent.ACTION_UP){
							// single click/tap
							// for drag -- already updated during drag
							updateRatingFromTouch(event.getX(), false);
						}

						drawableHotspotChanged(event.getX(), event.getY());
						setPressed(false);

						if(valueOnPress != rating) dispatchRating();
						touchState = TOUCH_STATE_NONE;

						animateToRating();
					}

					super.onTouchEvent(event); // required for long clicks
					res = true;
					break;

				case MotionEvent.ACTION_MOVE:
					if(touchState == TOUCH_STATE_CLICK){
						final float moveDiff = Math.abs(downX - event.getX());
						final ViewConfiguration configuration = ViewConfiguration.get(getContext());

						// The drag threshold is twice the scaled touch slop; crossing it cancels
						// the pending long press.
						if(moveDiff > configuration.getScaledTouchSlop() << 1){
							touchState = TOUCH_STATE_DRAG;
							cancelLongPress();
						}
					}
					if(touchState == TOUCH_STATE_DRAG){
						updateRatingFromTouch(event.getX(), true);
					}
					res = true;
					break;

				default:
					res = super.onTouchEvent(event);
					break;
			}
		}
		return res;
	}


	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		final boolean visible = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;
		
		Drawable star = starDrawable;
		if(star != null) star.setVisible(visible, false);
		star = emptyStar;
		if(star != null) star.setVisible(visible, false);
	}


	/**
	 * Toggles between full and zero. The LONG_CLICK state keeps the following ACTION_UP from
	 * reading the release as a tap, and that ACTION_UP dispatches because the rating now differs
	 * from valueOnPress.
	 */
	@Override public boolean performLongClick() {
		if(rating == numStars){
			rating = 0;
		}else{
			rating = numStars;
		}
		invalidate();
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		touchState = TOUCH_STATE_LONG_CLICK;

		setPressed(false);
		animateToRating();
		return super.performLongClick();
	}


	@Override public void setPressed(boolean pressed) {
		// Releasing is always allowed; pressing only when enabled and clickable.
		if(pressed == false || (isEnabled() && isClickable())){
			super.setPressed(pressed);
		}
	}


	@Override protected boolean verifyDrawable(Drawable who) {
		boolean res;
		// The placeholder drawable is left to the superclass to accept or reject.
		if(who == placeholderDrawable) res = super.verifyDrawable(who);
		else{
			res = who == starDrawable || who == overlayStar || who == emptyStar || who == secondaryStar || who == hotspotDrawable
					|| super.verifyDrawable(who);
		}
		return res;
	}

	@Override
	public final State createState() {
		return new RatingState();
	}
	
	@Override
	public final void setValue(int value) {
		if(value < 0){
			setRating(0);
			setEnabled(false);
		}else{
			setRating(value);
			setEnabled(true);
		}
	}


	@Override
	public final void applyParams(SceneParams.ViewParams params, int flags, boolean copy) {
		super.applyParams(params, flags, copy);
		final RatingState newS = (RatingState) params.baseScene;
		if(newS != null){
			updatingDrawables = true;

			final int[] state = getDrawableState();
			
			Drawable secondary = overlayStar;
			if(secondary != null){
				secondary.setCallback(null);
				secondary = null;
			}
			Drawable emptySecondary = secondaryStar;
			if(emptySecondary != null){
				emptySecondary.setCallback(null);
				emptySecondary = null;
			}
			Drawable d = starDrawable;
			Drawable newD;
			if(d != null){
				newD = resolveDrawable(d, starStateHash, newS.starDrawable, newS.starStateHash, newS, copy, state);
				if(newD != null){
					secondary = newD;
					dirty = true;
				}
			}

			d = emptyStar;
			if(d != null){
				newD = resolveDrawable(d, emptyStateHash, newS.emptyDrawable, newS.emptyStateHash, newS, copy, state);
				if(newD != null){
					emptySecondary = newD;
					dirty = true;
				}
			}
			
			overlayStar = secondary;
			secondaryStar = emptySecondary;
			
			if(newS.hotspotStateHash != hotspotStateHash){
				dirty = true;
			}
			
			progress = 0f;
			
			updatingDrawables = false;
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	public final void readParams(SceneParams.ViewParams params, AttributeSet attrs, int defStyleAttr, int defStyleRes, SceneParams.ViewParams newParams) {
		final Context context = getContext();
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingStyle, defStyleAttr, defStyleRes);
		
		final RatingState s = (RatingState) obtainState(a, params, newParams);
		s.starDrawable = readDrawable(a, s.starDrawable, 1);
		if(s.starDrawable != null && s.starDrawable != placeholderDrawable){
			final ConstantState constantState = s.starDrawable.getConstantState();
			s.starStateHash = constantState != null ? constantState.hashCode() : 0;
		}
		s.emptyDrawable = readDrawable(a, s.emptyDrawable, 4);
		if(s.emptyDrawable != null && s.emptyDrawable != placeholderDrawable){
			final ConstantState constantState = s.emptyDrawable.getConstantState();
			s.emptyStateHash = constantState != null ? constantState.hashCode() : 0;
		}

		if(a.hasValue(3)){
			s.tintList = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? a.getColorStateList(3) : ColorStateCompat.readColorList(context, a, 3);
		}
		
		if(a.hasValue(2)){
			s.hotspotDrawable = a.getDrawable(2);
			if(s.hotspotDrawable != null){
				final ConstantState constantState = s.hotspotDrawable.getConstantState();
				s.hotspotStateHash = constantState != null ? constantState.hashCode() : 0;
				s.hotspotDrawable.mutate();
				if(s.hotspotDrawable instanceof RippleDrawable) Utils.fixRipple((RippleDrawable) s.hotspotDrawable);
			}
		}
		
		a.recycle();
	}


	@Override
	public final void commitParams(SceneParams.ViewParams params, boolean apply, int flags, int mask) {
		final RatingState s = (RatingState) state;
		if(s != null){
			updatingDrawables = true;
			
			final Drawable secondary = overlayStar;
			final Drawable star = starDrawable;
			final Drawable emptySecondary = secondaryStar;
			final Drawable empty = emptyStar;
			if(apply){
				if(star != null){
					if(detachOld(star, secondary)){
						starDrawable = secondary;
						starStateHash = s.starStateHash;
					}
				}
				if(empty != null){
					if(detachOld(empty, emptySecondary)){
						emptyStar = emptySecondary;
						emptyStateHash = s.emptyStateHash;
					}
				}
				
				// Taken from the state even when null, which removes the default tint.
				tintList = s.tintList;

				final Drawable hotspot = s.hotspotDrawable;
				swapDrawable(hotspotDrawable, hotspot, false);
				hotspotDrawable = hotspot;
				hotspotStateHash = s.hotspotStateHash;

				if(hotspot != null){
					hotspot.setAlpha(255); 
				}
				
			}else{
				// resets alphas and callbacks
				if(secondary != null && secondary != starDrawable) secondary.setCallback(null);
				if(emptySecondary != null && emptySecondary != emptyStar) emptySecondary.setCallback(null);
				if(star != null) star.setAlpha(255);
				if(empty != null) empty.setAlpha(255);
				
				final Drawable hotspot = hotspotDrawable; 
				if(hotspot != null){
					hotspot.setAlpha(255);
				}
			}

			updatingDrawables = false;
			overlayStar = null;
			secondaryStar = null;
			
			super.commitParams(params, apply, flags, mask);
		}
	}


	@Override
	public final void copyState(State to, State from) {
		super.copyState(to, from);
		final RatingState to_ = (RatingState) to;
		final RatingState from_ = (RatingState) from;
		to_.sceneId = from_.sceneId;
		to_.tintList = from_.tintList;
		to_.starDrawable = from_.starDrawable;
		to_.starStateHash = from_.starStateHash;
		to_.emptyDrawable = from_.emptyDrawable;
		to_.emptyStateHash = from_.emptyStateHash;
		to_.hotspotDrawable = from_.hotspotDrawable;
		to_.hotspotStateHash = from_.hotspotStateHash;
	}

	
	/**
	 * Drives displayRating by interpolating between the two ratings: a value of 0.5 going from 1
	 * to 5 gives 3.
	 */
	public final class RatingAnimator extends ValueAnimatorBase {
		public float startRating;
		public float targetRating;

		private RatingBar bar;
		protected RatingAnimator() {
			bar = RatingBar.this;
		}
		
		@Override public final ValueAnimatorBase cancel() {
			return super.cancel();
		}

		@Override
		public final void onAnimate(double value) {
			final RatingBar bar = this.bar;
			bar.displayRating = (float) value * (targetRating - startRating) + startRating;
			bar.invalidate();
		}
	}

	/**
	 * Scene snapshot of tint, star, empty and hotspot drawables; its hashes are compared with the
	 * view's current ones to detect changes.
	 */
	public static final class RatingState extends State{
		
		public ColorStateList tintList;

		public Drawable starDrawable;
		public int starStateHash;
		public Drawable emptyDrawable;
		public int emptyStateHash;
		public Drawable hotspotDrawable;
		public int hotspotStateHash;

		protected RatingState() {}
	}
}
