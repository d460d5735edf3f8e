/*
 * Reads a view's scene attributes from XML into SceneViewParams, which holds the target
 * visibility, alpha, scale, elevation, layout params and recalc mode, plus up to six scene ids.
 * Each value carries a flag bit that records whether it was set. The attribute constructor first
 * finds the view to attach to, then parses the attributes and builds the flags in one pass.
 * mergeFrom later fills values this instance left unset from a defaults instance. copyTo, reset
 * and the setters write the targets and set the matching bits.
 */
package com.lanvobex.widget.base;

import app.SceneLayoutParams;
import app.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import com.lanvobex.audioplayer.R;

/** Per-view scene attributes.
 * Attributes can be inherited: see {@link SceneViewParams#mergeFrom(SceneViewParams)}
 */
public class SceneParams{
	/** A scene style of a view that draws its scenes itself (ui.SceneViewBase): the state it goes to */
	public static class ViewParams{
		public Object baseScene;
	}

	// Shared scene id slots, all -1 by default
	/* package */ static final int defaultSceneIds[] = new int[6];
	static{
			for(int i = 0; i < defaultSceneIds.length; i++){
				defaultSceneIds[i] = -1;
			}
	}

	public static class SceneViewParams implements SceneLayoutParams{
			public SceneViewParams self; // always this instance
			public final View view;

			/** Scene flags, the low 3 bits hold the recalc mode */
			public int flags;
			/** -1 when no base scene is given by the attributes */
			public int baseScene;

			public float fromAlpha;
			public float fromElevation;
			public float toAlpha;
			public float toElevation;
			public int toVis;
			public int fromVis;

			public float toScale;
			public float fromScale;

			public float recalcRatio;

			public ViewUtils.Binding binding;


			public final Rect fromRect = new Rect();
			public final Rect toRect = new Rect();

			public ViewGroup.LayoutParams toLP;
			public ViewGroup.LayoutParams fromLP;

			public Object extra;
			/** The view's params outside any scene, shared by its scenes */
			public SceneViewParams defaultParams;

			/**
			 * Starts as the shared static array of -1 slots; only the attribute constructor with
			 * allowSceneIds replaces it with an array of its own.
			 */
			public int[] sceneIds = defaultSceneIds;


			public SceneViewParams(View v, int headId, AttributeSet attrs, int defStyleAttr, int defStyleRes, boolean allowSceneIds){
				this.self = this;

				Context context = v.getContext();

				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SceneParams, defStyleAttr, defStyleRes);

				// The given view must be a ViewGroup; any other view throws ClassCastException
				// here.
				ViewGroup p = (ViewGroup)v;
				View view;
				int id = -1;

				// With forId as a resource id, the target is looked up through the parent;
				// otherwise the integer value picks the parent itself (0) or the root view (-1).
				if(a.hasValue(5)){ // forId
					id = a.getResourceId(5, -1);

					if(id != -1){
						view = ViewUtils.findAttachView(p, id, -1);
					}else{
						int forScope = a.getInteger(5, Integer.MIN_VALUE);
						if(forScope == 0){ // self
							view = p;
						}else if(forScope == -1){ // root
							view = v.getRootView();
						}else{
							// The TypedArray is recycled before every throw, so a failed inflate
							// does not leak it.
							a.recycle();
							throw new InflateException("bad forId value="+forScope+" parent="+v);
						}
					}
				}else{
					// Without forId, the target is found from headId, which the error message
					// below reads as the child above this tag.
					view = ViewUtils.findAttachView(p, -1, headId);
				}
				if(view == null){
					String message = "failed to attach SceneParams - no children view above this tag in parent="+p+" or bad forId="
							+(id != -1 ? a.getResources().getResourceEntryName(id) : String.valueOf(id))+" "+(attrs != null ? attrs.getPositionDescription() : "");
					a.recycle();
					throw new InflateException(message);
				}
				this.view = view;
				int flags = 0;

				if(allowSceneIds){
					// The first scene may be given as a resource id or as a plain integer; if it
					// is neither, inflation fails.
					int firstSceneId = a.getResourceId(6, -1);
					if(firstSceneId == -1){
						firstSceneId = a.getInteger(6, -1);
					}
					if(firstSceneId == -1){
						a.recycle();
						throw new InflateException("missing w:scene for SceneParams view="+view);
					}
					// The writes go into an array owned by this instance, not into the shared
					// static array.
					int[] sceneIds = new int[defaultSceneIds.length];
					Arrays.fill(sceneIds, -1);
					this.sceneIds = sceneIds;
					sceneIds[0] = firstSceneId;
					if(firstSceneId != -1){
						// The slots are filled in order and stop at the first missing one. For
						// example, with scenes 0, 1 and 3 set but 2 missing, slots 2 to 5 stay -1
						// and attribute 9 is never read.
						sceneIds[1] = a.getResourceId(7, -1);
						if(sceneIds[1] != -1){
							flags |= 0x80; // more than one scene

							sceneIds[2] = a.getResourceId(8, -1);
							if(sceneIds[2] != -1){
								sceneIds[3] = a.getResourceId(9, -1);
								if(sceneIds[3] != -1){
									sceneIds[4] = a.getResourceId(10, -1);
									if(sceneIds[4] != -1){
										sceneIds[5] = a.getResourceId(11, -1);
									}
								}
							}
						}
					}
				}

				// A baseScene attribute that is not a resource id gives 0, which keeps it apart
				// from -1, meaning "not given".
				if(a.hasValue(12)){
					baseScene = a.getResourceId(12, -1);
					if(baseScene == -1){
						baseScene = 0;
					}
				}else{
					baseScene = -1;
				}

				int vis;
				// Case -1 (attribute absent) falls through to default, so the target is VISIBLE
				// with the "visibility unchanged" bit set. Value 0 and any unknown value also give
				// VISIBLE.
				switch(vis = a.getInteger(0, -1)){
					case -1: flags |= 0x2000000; // vis is not changed by the scene
					default: vis = View.VISIBLE;break;
					case 1: vis = View.INVISIBLE;break;
					case 2: vis = View.GONE;break;
				}
				toVis = vis;
				// Alpha is read only for a visible target; an invisible or gone target always gets
				// alpha 0.
				if(vis == View.VISIBLE){
					if(a.hasValue(2)){
						toAlpha = a.getFloat(2, 1);
						flags |= 0x100;
					}else{
						toAlpha = 1;
					}
				}else{
					toAlpha = 0;
				}

				TypedValue tv;
				int recalcValue;
				// A fraction value selects mode 3 and keeps its ratio (for example "50%" gives
				// 0.5); an integer value is the mode itself.
				if((tv = a.peekValue(13)) != null){
					if(tv.type == TypedValue.TYPE_FRACTION){
						recalcValue = 3; // ratio based recalc
						recalcRatio = a.getFraction(13, 1, 1, 0);
					}else{
						recalcValue = a.getInteger(13, 0);
					}
					flags |= 0x200;
				}else{
					recalcValue = 0;
				}
				// Only the low 3 bits are kept, so an integer mode of 9 is stored as 1.
				flags |= recalcValue & 7;

				if(a.hasValue(1)){
					flags |= 0x800;
				}

				if(a.hasValue(4)){
					toScale = a.getFloat(4, 1);
					flags |= 0x400;
				}else{
					toScale = 1;
				}

				if(a.hasValue(3)){
					toElevation = a.getDimensionPixelOffset(3, 0);
					flags |= 0x8000;
				}else{
					toElevation = 0;
				}

				// Each boolean attribute uses two bits: one that it was given, and one for its
				// value.
				if(a.hasValue(14)){
					if(!a.getBoolean(14, true)){
						flags |= 0x1000000;
					}
					flags |= 0x1000;
				}

				if(a.hasValue(16)){
					if(a.getBoolean(16, false)){
						flags |= 0x8000000;
					}
					flags |= 0x4000;
				}

				if(a.hasValue(15)){
					flags |= 0x2000;
					if(a.getBoolean(15, false)){
						flags |= 0x4000000;
					}
				}

				// Bit 0x40 marks the attribute as present. An integer value of 2 or any other
				// nonzero integer each sets its own bit. A value of 0, or a value that is not an
				// integer, sets no further bit.
				if((tv = a.peekValue(17)) != null){
					flags |= 0x40;
					if((tv.type >= TypedValue.TYPE_FIRST_INT) && (tv.type <= TypedValue.TYPE_LAST_INT)){
						if(tv.data == 2){
							flags |= 0x20000000;
						}else if(tv.data != 0){
							flags |= 0x10000000;
						}
					}
				}

				// Flags are built in a local variable and written once.
				this.flags = flags;
				a.recycle();
			}

			/** Creates params with all values left at their defaults */
			public SceneViewParams(View v, byte tag){
				// Fields keep Java defaults: toScale, toAlpha and baseScene are 0, not 1 or -1.
				this.view = v;
				this.self = this;
			}

			public SceneViewParams(View view){
				this.view = view;
				this.toScale = 1;
				this.toAlpha = 1;
				this.toElevation = 0;
				this.toVis = View.VISIBLE;
				this.baseScene = -1;
				this.self = this;
			}

			/** The targets become the view's present state: visibility, alpha, scale, elevation and layout */
			public final void reset(){
				// Scale is taken from scaleX only. The flags are replaced outright, so the recalc
				// mode and every other bit are cleared.
				toVis = view.getVisibility();
				toAlpha = view.getAlpha();
				toScale = view.getScaleX();
				toElevation = view.getElevation();
				toLP = view.getLayoutParams();
				flags = 0x100 | 0x400 | 0x8000;
			}

			public final void markDirty(){
				// Clears the recalc mode, sets mode 1 and sets 0x800. For example, 0x203 becomes
				// 0xA01.
				flags = (flags & ~7) | 0x800 | 1;
			}

			@Override
			public String toString(){
				return super.toString()+" view="+view+" "+"flags=0x"+Integer.toHexString(flags)+" baseScene=0x"+Integer.toHexString(baseScene)+" recalcRatio="
					+recalcRatio+ " toVis="+ toVis + " fromVis="+ fromVis
					+ " toScale=" +toScale + " fromScale="+fromScale+ " toAlpha="+toAlpha+" fromAlpha="+fromAlpha
					+ " fromRect="+fromRect+ " toRect=" +toRect+ " toElevation=" +toElevation
					+" fromElevation=" +fromElevation
					+ " toLP="+toLP + " fromLP="+fromLP
					+ " extra="+extra;
			}

			/** Sets new target scale and marks it as set
			 * @param scale
			 */
			public final void setToScale(float scale){
				this.toScale = scale;
				this.flags |= 0x400;
			}

			public final void setToAlpha(float alpha){
				this.toAlpha = alpha;
				this.flags |= 0x100;
			}

			public final void setToVis(int vis){
				this.toVis = vis;
				// Setting visibility also resets alpha to match it and clears the "visibility
				// unchanged" bit.
				if(vis == View.VISIBLE){
					toAlpha = 1;
				}else{
					toAlpha = 0;
				}
				this.flags = (flags & ~0x2000000) | 0x100;
			}

			public final void mergeFrom(SceneViewParams defSceneParams){
				// Each value is taken from the defaults only when this instance lacks its bit and
				// the defaults have it. Values that are already set are never overwritten.
				final int flags = defSceneParams.flags;
				int f = this.flags;

				if(((f & 0x100) == 0) && ((flags & 0x100) != 0)){
					toAlpha = defSceneParams.toAlpha;
					f |= 0x100;
				}
				if(((f & 0x200) == 0) && ((flags & 0x200) != 0)){
					// The recalc mode bits and the ratio are inherited together.
					f = (f & ~7) | (flags & 7) | 0x200;
					recalcRatio = defSceneParams.recalcRatio;
				}
				if(((f & 0x400) == 0) && ((flags & 0x400) != 0)){
					toScale = defSceneParams.toScale;
					f |= 0x400;
				}
				if(((f & 0x800) == 0) && ((flags & 0x800) != 0)){
					toLP = defSceneParams.toLP;
					f |= 0x800;
				}

				if(((f & 0x1000) == 0) && ((flags & 0x1000) != 0)){
					f = (f & ~0x1000000) | (flags & 0x1000000)
						| 0x1000;
				}

				// Visibility works the other way round: the bit means "not set". It is inherited
				// when this instance leaves it unchanged and the defaults set it.
				if(((f & 0x2000000) != 0) && ((flags & 0x2000000) == 0)){
					f &= ~0x2000000;
					toVis = defSceneParams.toVis;
				}

				if(((f & 0x2000) == 0) && ((flags & 0x2000) != 0)){
					f = (f & ~0x4000000) | (flags & 0x4000000)
						| 0x2000;
				}

				if(((f & 0x4000) == 0) && ((flags & 0x4000) != 0)){
					f = (f & ~0x8000000) | (flags & 0x8000000)
						| 0x4000;
				}

				if(((f & 0x8000) == 0) && ((flags & 0x8000) != 0)){
					toElevation = defSceneParams.toElevation;
					f |= 0x8000;
				}

				if(((f & 0x40) == 0) && ((flags & 0x40) != 0)){
					f = (f & ~0x30000000) | (flags & 0x30000000)
						| 0x40;
				}

				this.flags = f;
			}

			public final void copyTo(SceneViewParams params){
				// Only target values, flags and baseScene are copied; sceneIds, the from values,
				// the rects, extra, binding and defaultParams are not.
				params.flags = flags;
				params.toVis = toVis;
				params.toAlpha = toAlpha;
				params.toScale = toScale;
				params.recalcRatio = recalcRatio;
				params.toLP = toLP;
				params.baseScene = baseScene;
				params.toElevation = toElevation;
			}
	} // SceneViewParams
}
