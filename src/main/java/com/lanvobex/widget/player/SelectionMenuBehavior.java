/*
 * Runs the show and hide cycle of a selection menu scene, driven by messages on the main bus. A
 * show request carries a menu id and position, plus optional ids of items to hide. The menu is
 * inflated into the content container, given the position, and the parent SceneFastLayout is moved
 * to the selection_menu scene. Scene callbacks finish each change: reaching the menu scene makes
 * the state ACTIVE, and reaching scene 0 resets it to OFF, unregisters the back handler and
 * announces the hide. Bus subscription and the scene layout are set up on attach and released on
 * detach.
 */
package com.lanvobex.widget.player;

import app.activity.Behaviors;
import app.activity.BaseLayoutInflater;
import app.activity.MenuGroupView;
import app.activity.MenuItemView;
import app.activity.SceneController;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BackButtonHelper;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.LoadableBehavior;
import com.lanvobex.widget.base.SceneFastLayout;

/**
 * Common behavior for SelectionMenuLayout.
 */
public class SelectionMenuBehavior implements View.OnAttachStateChangeListener, MsgBus.MsgBusSubscriber,
		BackButtonHelper.BackHandler, Behaviors, SceneController.SceneListener {

	/**
	 * States move OFF → PSA_REQ (scene requested) → ACTIVE (scene reached) → HIDING → OFF.
	 */
	static final int OFF = 0;
	static final int ACTIVE = 1;
	static final int HIDING = 2;
	static final int PSA_REQ = 3;

	/**
	 * Package-visible so SelectionMenuLayout can read it for focus handling.
	 */
	int state = OFF;
	FastLayout layout;
	/**
	 * Stays MsgBus.NONE until attach, so a dispatch made earlier does not reach the main bus.
	 */
	private MsgBus msgBus = MsgBus.NONE;

	private BackButtonHelper backButtonHelper;
	private float inDuration = 0.5f;
	private float outDuration = 0.5f;
	private int menuId;
	private int menuPosition;
	private SceneFastLayout sceneLayout;

	public SelectionMenuBehavior(Context context, AttributeSet attrs, View layout) {
		this(context, attrs, layout, true);
	}

	public SelectionMenuBehavior(Context context, AttributeSet attrs, View layout, boolean attach) {
		// The view must be a ViewGroup and is then cast to FastLayout.
		if (!(layout instanceof ViewGroup)) {
			throw new RuntimeException("not a view group=" + layout);
		}
		this.layout = (FastLayout)layout;
		if (attach) {
			this.layout.addOnAttachStateChangeListener(this);
		}

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SelectionMenuLayout);
		// Durations are in milliseconds and stored in seconds; with in = 300 and out unset, both
		// become 0.3 s.
		int defaultDur = ta.getInteger(0, 500); // menu in, msec
		int outDur = ta.getInteger(1, defaultDur); // menu out, msec
		inDuration = defaultDur / 1000f;
		outDuration = outDur / 1000f;
		ta.recycle();
	}

	@Override
	public void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		// Hides at once, with a zero-duration scene change.
		if (msg == R.id.psa_required) {
			if (state == PSA_REQ || state == ACTIVE || state == HIDING) {
				hide(false);
			}
		} else if (msg == R.id.psa_selection_menu_id1) {
			// obj may carry the ids of menu items to hide.
			int[] hiddenMenuItems = obj instanceof int[] ? (int[])obj : null;
			// Requests are ignored until attach has found the scene layout.
			if (sceneLayout != null) {
				boolean toShow = false;
				boolean goToActive = true;
				boolean animate = true;
				// A different menu is rebuilt, and if one is showing it is hidden at once and the
				// new one shown without animation. The same menu only re-enters the scene when it
				// is not requested or active, for example while HIDING.
				if (menuId != arg1) {
					toShow = true;
					if (state == PSA_REQ || state == ACTIVE || state == HIDING) {
						hide(false);
						goToActive = true;
						animate = false;
					}
				} else {
					if (state == PSA_REQ || state == ACTIVE) {
						goToActive = false;
					} else {
						goToActive = true;
					}
				}
				menuId = arg1;
				menuPosition = arg2;

				if (toShow) {
					// Loads the selection_menu layout first, then inflates menu arg1 into its
					// content container.
					LoadableBehavior menuBehavior = Behaviors.BehaviorFinder.find(LoadableBehavior.class, layout, R.id.psa_sel_menu_layout);
					menuBehavior.load(R.id.selection_menu);
					FastLayout menuLayoutContainer = Utils.asFastLayout(layout.findChildView(R.id.psa_sel_menu_layout_content));
					BaseLayoutInflater inflater = Utils.appOf(layout.getContext()).getLayoutInflater();
					inflater.inflateWithListener(arg1, menuLayoutContainer, -1, null);

					FastLayout localMenuLayout = Utils.asFastLayout(layout.findChildView(R.id.psa_sel_menu_layout_local));
					// The menu position is passed to group views in the local part and to item and
					// group views in the inflated part.
					for (int i = 0, cnt = localMenuLayout.getChildCount(); i < cnt; i++) {
						View str = localMenuLayout.getChildAt(i);
						if (str instanceof MenuGroupView) {
							((MenuGroupView)str).setMenuPosition(arg2);
						}
					}

					for (int i = 0, cnt = menuLayoutContainer.getChildCount(); i < cnt; i++) {
						View mainMenuChild = menuLayoutContainer.getChildAt(i);
						if (mainMenuChild instanceof MenuItemView) {
							((MenuItemView)mainMenuChild).setMenuPosition(arg2);
						}
						if (mainMenuChild instanceof MenuGroupView) {
							((MenuGroupView)mainMenuChild).setMenuPosition(arg2);
						}
					}
					if (hiddenMenuItems != null) {
						for (int i = 0, cnt = hiddenMenuItems.length; i < cnt; i++) {
							View child = menuLayoutContainer.findChildView(hiddenMenuItems[i]);
							if (child != null) {
								child.setVisibility(View.GONE);
							}
						}
					}
				}
				if (goToActive) {
					SceneController sc = sceneLayout.getSceneController();
					// Without animation the scene change uses duration 0 and a true third
					// argument.
					sc.goToScene(R.id.selection_menu, animate ? inDuration : 0, !animate, this);
				}
				// Only the first show registers the back handler, created on first use, and
				// announces show_player_pa; a re-show from HIDING does not.
				if (state == OFF) {
					BackButtonHelper bbh = backButtonHelper;
					if (bbh == null) {
						bbh = backButtonHelper = BackButtonHelper.obtain(layout.getContext());
					}
					if (bbh != null) {
						bbh.register(this);
					}
					msgBus.dispatch(this, R.id.show_player_pa, R.id.selection_menu, 0, null);
				}
				// Stays PSA_REQ until onSceneStateChanged reports the menu scene.
				if (goToActive) {
					state = PSA_REQ;
				}
			}
		} else if (msg == R.id.psa_forbidden) {
			// arg1 of 0 hides any menu; otherwise only the matching menu id and position are
			// hidden.
			if ((state == PSA_REQ || state == ACTIVE) && (arg1 == 0 || menuId == arg1 && menuPosition == arg2)) {
				hide(true);
			}
		} else if (msg == R.id.psa_active) {
			if (state == ACTIVE) {
				layout.requestFocus(View.FOCUS_FORWARD);
			}
		}
	}

	@Override
	public final boolean handleBack() {
		// Back is consumed only while the menu is requested or active, not while HIDING.
		if (state == PSA_REQ || state == ACTIVE) {
			hide(true);
			return true;
		}
		return false;
	}

	private void hide(boolean restoreFocus) {
		state = HIDING;
		FastLayout layout = this.layout;
		// An info shown while focus is inside the menu is dismissed first.
		if (layout.hasFocus()) {
			dismissIfShown();
		}
		int menuId = this.menuPosition;
		if (menuId != 0) {
			MsgBus msgBus = MsgBus.Helper.fromContext(layout.getContext(), menuId);
			if (msgBus != null) {
				msgBus.dispatch(this, R.id.on_selection_menu_hidden, 0, 0, null);
			}
		}
		if (sceneLayout != null) {
			// restoreFocus picks the out animation duration; false hides instantly.
			sceneLayout.getSceneController().goToScene(0, restoreFocus ? outDuration : 0, false, this);
		}
	}

	/**
	 * Dismisses the info if it's shown.
	 * @return true if the info was shown
	 */
	final boolean dismissIfShown() {
		// Reads info_shown from the main StateBus and asks the bus to dismiss the info.
		StateBus stateBus = StateBus.Helper.fromContextMainTh(layout.getContext(), R.id.main_bus);
		if (stateBus != null && stateBus.getBooleanState(R.id.info_shown)) {
			msgBus.dispatch(this, R.id.dismiss_info, 0, 0, null);
			return true;
		}
		return false;
	}

	@Override
	public final void onSceneStateChanged(int sceneId, boolean cancelled, boolean oldScene) {
		// A cancelled transition leaves the state as it is.
		if (!cancelled) {
			if (sceneId == R.id.selection_menu) {
				state = ACTIVE;
			} else if (sceneId == 0) {
				// The OFF guard keeps a second scene-0 callback from unregistering or announcing
				// twice.
				if (state != OFF) {
					if (backButtonHelper != null) {
						backButtonHelper.unregister(this);
					}
					menuPosition = menuId = 0;
					state = OFF;
					msgBus.dispatch(this, R.id.hide_player_pa, R.id.selection_menu, 0, null);
				}
			}
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Throws if the context has no main bus; the parent must be a non-null SceneFastLayout.
		msgBus = MsgBus.Helper.fromContextOrThrow(v.getContext(), R.id.main_bus);
		msgBus.subscribe(this);
		sceneLayout = (SceneFastLayout)Utils.requireNonNull(layout.getParent(), "bad parent != selectionMenuContainer="
				+ layout.getParent());
		// A menu that was showing when detached gets its back handler back.
		if (state != OFF && backButtonHelper != null) {
			backButtonHelper.register(this);
		}
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		if (state != OFF && backButtonHelper != null) {
			backButtonHelper.unregister(this);
		}
		// Resetting to NONE makes a second detach a no-op.
		if (msgBus != MsgBus.NONE) {
			msgBus.unsubscribe(this);
			msgBus = MsgBus.NONE;
		}
	}
}
