package core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The in-window toast container at the top of a screen: shows a text (formatted by formatText) with an optional icon,
 * for a while or until replaced, and is gone while it shows none.
 */
public class BaseUpperToastFrameLayout extends FrameLayout {
	private TextView textView;
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			hideToast();
		}
	};

	public BaseUpperToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The text as shown; subclasses may style it */
	public CharSequence formatText(CharSequence text) {
		return text;
	}

	/** Shows the text with the icon (0: none) for durationMs, or until replaced when it is negative */
	public void showToast(CharSequence text, int icon, int durationMs) {
		if(textView == null) {
			textView = new TextView(getContext());
			addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		textView.setText(formatText(text));
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		textView.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
		removeCallbacks(hide);
		if(durationMs >= 0) postDelayed(hide, durationMs);
	}

	public void hideToast() {
		removeCallbacks(hide);
		if(textView != null) textView.setVisibility(GONE);
		setVisibility(GONE);
	}

}
