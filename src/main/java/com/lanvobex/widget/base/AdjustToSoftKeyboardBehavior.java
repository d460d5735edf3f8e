/*
 * Separates a small bottom window inset, taken as the navigation bar, from a large one, taken as
 * the soft keyboard, and derives an effective bottom inset from them. Adjusted insets go to a
 * content view that is an InsetsProvider.InsetsListener. A changed bottom value is applied 50 ms
 * later by adjustRunnable as the bottom margin of stored scene params, and the current scene is
 * then reapplied.
 */
package com.lanvobex.widget.base;

import app.activity.Behaviors;
import app.activity.InsetsProvider;
import app.activity.SceneController;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;

public class AdjustToSoftKeyboardBehavior implements View.OnApplyWindowInsetsListener, Behaviors {

  /**
   * Read from styleable index 0, default true; when false no listener is installed and contentView
   * stays null.
   */
  private boolean adjustEnabled;
  protected ViewGroup contentView;
  protected int bottomInset;

  /**
   * Most recent bottom inset below the threshold, kept so that a later keyboard inset can be
   * reduced by it.
   */
  private int navigationBarHeight;

  public AdjustToSoftKeyboardBehavior(final Context context, final AttributeSet attrs,
                                      final View view) {
    final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.attrIds05);
    adjustEnabled = ta.getBoolean(0, true);
    ta.recycle();
    if (adjustEnabled) {
      contentView = (ViewGroup) view;
      contentView.setOnApplyWindowInsetsListener(this);
      contentView.setFitsSystemWindows(false);
    }
  }

  @Override
  public WindowInsets onApplyWindowInsets(final View view,
                                          final WindowInsets insets) {
    final int visibility = view.getWindowSystemUiVisibility();
    // True when the layout-fullscreen flag is clear; likewise hideNavBar is true when the
    // hide-navigation flag is clear.
    final boolean fullscreen = (visibility
            & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0;
    final boolean hideNavBar = (visibility
            & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0;
    boolean adjusted = false;
    int bottom = insets.getSystemWindowInsetBottom();
    // Insets below this height are treated as the navigation bar, larger ones as the soft keyboard
    final float navigationBarThresholdDp = 150.0F;
    // Example: at density 2 the threshold is 300 px, so a bottom of 96 is stored as the bar
    // height, and a later 800 becomes 704 when the hide-navigation flag is set, or stays 800 when
    // it is clear.
    if (bottom < (int)(navigationBarThresholdDp
            * view.getResources().getDisplayMetrics().density + 0.5F)) {
      navigationBarHeight = bottom;
      if (!hideNavBar) {
        bottom = 0;
      }
    } else {
      adjusted = true;
      bottom = hideNavBar ? bottom : bottom - this.navigationBarHeight;
    }
    if (contentView instanceof InsetsProvider.InsetsListener) {
      final InsetsProvider.InsetsListener insetsListener =
              ((InsetsProvider.InsetsListener) contentView);
      final WindowInsets outInsets;
      // Both branches leave the bottom system inset equal to navigationBarHeight, so the listener
      // sees the keyboard space removed.
      if (adjusted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          outInsets = insets.inset(0, 0, 0, (insets.getSystemWindowInsetBottom()
                  - navigationBarHeight));
        } else {
          outInsets = insets.replaceSystemWindowInsets(
                  insets.getSystemWindowInsetLeft(),
                  insets.getSystemWindowInsetTop(),
                  insets.getSystemWindowInsetRight(),
                  navigationBarHeight);
        }
      } else {
        outInsets = insets;
      }
      insetsListener.onInsetsApplied(outInsets);
    }
    if (fullscreen) {
      final int topInset = insets.getSystemWindowInsetTop();
      final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = topInset;
        contentView.requestLayout();
      }
    }

    // Removing the pending runnable first collapses rapid inset changes into one run that reads
    // the latest bottomInset.
    if (adjustEnabled && bottom != bottomInset) {
      bottomInset = bottom;
      contentView.removeCallbacks(adjustRunnable);
      contentView.postDelayed(adjustRunnable, 50L);

    }

    return insets.consumeSystemWindowInsets();
  }

  // Applies the bottom inset as bottom margin of the scene params and reapplies the current scene
  private final Runnable adjustRunnable = new Runnable() {
    @Override
    public final void run() {
      final SceneController sc = SceneController.builder.findScene(contentView);
      if (sc != null) {
        final int currentScene = sc.getSceneId();
        // The mini scene's stored params also get the margin, so that scene matches when it is
        // applied later.
        if (currentScene != 0 && currentScene != R.id.portraitMini_01_B) {
          final SceneParams.SceneViewParams miniSwipeSVP =
                  (SceneParams.SceneViewParams) contentView.getTag(R.id.portraitMini_01_B);
          if (miniSwipeSVP != null) {
            final ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) miniSwipeSVP.toLP;
            if (mlp != null) {
              mlp.bottomMargin = bottomInset;
            }
          }
        }
        final SceneParams.SceneViewParams currentSVP =
                (SceneParams.SceneViewParams) contentView.getTag(currentScene);
        if (currentSVP != null) {
          final ViewGroup.MarginLayoutParams mlp =
                  (ViewGroup.MarginLayoutParams) currentSVP.toLP;
          if (mlp != null) {
            mlp.bottomMargin = bottomInset;
          }
          // Reapplies the current scene at its current offset so the new margin takes effect.
          sc.applyScene(currentScene, sc.getCurrentOffset(),
                  true, null);
        }
      }
    }
  };

}
