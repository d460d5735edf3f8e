package com.lanvobex.widget.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.app.UpperToastFrameLayout;

/**
 * The dialog behaviour of an activity that implements DialogHelper.Callback: closing (dismiss, then finish), the button
 * row, and the toasts and hints it shows in its upper toast layout (id _toast). One per activity, kept on its window.
 */
public class DialogBehavior {
	/** With mode 2 a non-cancelable dialog can't be dismissed at all */
	public int mode;
	/** The dialog window takes the height of its content */
	public boolean wrapContent;
	/** The dialog shows without the window animation */
	public boolean instantShow;

	private final Activity activity;
	private boolean dismissed;
	private final Runnable delayedHint = new Runnable() {
		@Override
		public void run() {
			setHint(delayedHintText);
		}
	};
	private String delayedHintText;

	private DialogBehavior(Activity activity) {
		this.activity = activity;
	}

	/** The behaviour of the activity, made on first use; null for activities that are no dialogs */
	public static DialogBehavior from(Activity activity) {
		if(!(activity instanceof DialogHelper.Callback)) return null;
		final View decor = activity.getWindow().getDecorView();
		DialogBehavior b = (DialogBehavior)decor.getTag(R.id._dialogBehavior);
		if(b == null) {
			b = new DialogBehavior(activity);
			decor.setTag(R.id._dialogBehavior, b);
		}
		return b;
	}

	public static DialogBehavior of(Activity activity) {
		return from(activity);
	}

	public static DialogBehavior fromContext(Context context) {
		final Activity a = Utils.getActivity(context);
		return a != null ? from(a) : null;
	}

	/** The content changed: a dialog that takes its content's height lays its window out again */
	public void onContentChanged() {
		if(wrapContent) activity.getWindow().getDecorView().requestLayout();
	}

	/** Closes the dialog if the activity allows it: tells it onDismissed(cancel), then finishes */
	public void dismiss(boolean cancel, boolean animate) {
		if(dismissed) return;
		final DialogHelper.Callback cb = (DialogHelper.Callback)activity;
		if(!cb.canDismiss(cancel)) return;
		dismissed = true;
		cb.onDismissed(cancel);
		activity.finish();
		if(!animate || instantShow) activity.overridePendingTransition(0, 0);
	}

	/** Shows the button row only with a visible button; buttons stack when vertical buttons are preferred */
	public void layoutButtons() {
		final FastLayout row = activity.findViewById(R.id._buttons_container);
		if(row == null) return;
		final boolean vertical = activity.getIntent().getBooleanExtra("EXTRA_PREFER_VERTICAL_BUTTONS", false);
		boolean any = false;
		for(int i = 0; i < row.getChildCount(); i++) {
			final View c = row.getChildAt(i);
			if(!(c instanceof FastButton)) continue;
			if(c.getVisibility() == View.VISIBLE) any = true;
			if(vertical) {
				final FastLayout.FastLayoutParams lp = (FastLayout.FastLayoutParams)c.getLayoutParams();
				lp.flags = (lp.flags & ~0xc00) | 0x800;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}
		if(vertical) {
			for(int i = 0; i < row.getChildCount(); i++) {
				if(!(row.getChildAt(i) instanceof FastButton)) row.getChildAt(i).setVisibility(View.GONE);
			}
		}
		row.setVisibility(any ? View.VISIBLE : View.GONE);
		row.requestLayout();
	}

	/** Shows title and message (either may be null) in the upper toast, for a while if animate, else until replaced */
	public void showToastText(CharSequence title, CharSequence msg, boolean animate) {
		final CharSequence text = TextUtils.isEmpty(title) ? msg : TextUtils.isEmpty(msg) ? title : TextUtils.concat(title, "\n", msg);
		final UpperToastFrameLayout toast = activity.findViewById(R.id._toast);
		if(toast != null && text != null) toast.showToast(text, 0, animate ? 2000 : -1);
	}

	/** Shows a toast with an icon (0: none) for duration ms (-1: until replaced); a button text shows the toast button */
	public void showToast(CharSequence text, int icon, CharSequence button, boolean animate, int duration) {
		final UpperToastFrameLayout toast = activity.findViewById(R.id._toast);
		if(toast != null) toast.showToast(text, icon, duration);
		if(button != null) {
			final FastButton b = activity.findViewById(R.id._toast_button);
			if(b != null) {
				b.setLabel(button.toString());
				b.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Shows the hint (progress text) until replaced; an empty hint hides it */
	public void setHint(String hint) {
		activity.getWindow().getDecorView().removeCallbacks(delayedHint);
		final UpperToastFrameLayout toast = activity.findViewById(R.id._toast);
		if(toast == null) return;
		if(Utils.isEmpty(hint)) toast.hideToast();
		else toast.showToast(hint, 0, -1);
	}

	/** Shows the hint textRes after ms, unless refresh comes first */
	public void setDelay(int textRes, int ms) {
		delayedHintText = activity.getString(textRes);
		final View decor = activity.getWindow().getDecorView();
		decor.removeCallbacks(delayedHint);
		decor.postDelayed(delayedHint, ms);
	}

	/** The content changed: drops a pending hint and lays the window out again */
	public void refresh() {
		final Window w = activity.getWindow();
		w.getDecorView().removeCallbacks(delayedHint);
		if(delayedHintText != null) {
			delayedHintText = null;
			setHint(null);
		}
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Shows the toast button (id _toast_button) with the icon (0: none) and text, clicks going to listener */
	public void setToastButton(int iconRes, CharSequence text, View.OnClickListener listener) {
		final FastButton b = activity.findViewById(R.id._toast_button);
		if(b == null) return;
		b.setCompoundDrawableRes(iconRes);
		b.setLabel(text != null ? text.toString() : null);
		b.setOnClickListener(listener);
		b.setVisibility(View.VISIBLE);
	}
}
