package core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The in-window toast container at the top of a screen: shows a text (formatted by formatText) for a while */
public class BaseUpperToastFrameLayout extends FrameLayout {
	private TextView textView;
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			if(textView != null) textView.setVisibility(GONE);
		}
	};

	public BaseUpperToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The text as shown; subclasses may style it */
	public CharSequence formatText(CharSequence text) {
		return text;
	}

	/** Shows the text for durationMs */
	public void showToast(CharSequence text, int durationMs) {
		if(textView == null) {
			textView = new TextView(getContext());
			addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
		textView.setText(formatText(text));
		textView.setVisibility(VISIBLE);
		removeCallbacks(hide);
		postDelayed(hide, durationMs);
	}
}
