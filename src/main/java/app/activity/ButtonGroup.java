package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastButton;

/**
 * A row of buttons, one per label of its style, of which one is selected (activated). A click goes to the
 * listener, which decides whether the value changes.
 */
public class ButtonGroup extends LinearLayout implements View.OnClickListener {
	public ButtonGroupListener listener;

	public ButtonGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonGroup, defStyleAttr, defStyleRes);
		final CharSequence[] labels = a.getTextArray(R.styleable.ButtonGroup_buttonLabels);
		final int buttonStyle = a.getResourceId(R.styleable.ButtonGroup_buttonStyleRes, 0);
		a.recycle();
		if (labels != null) {
			for (CharSequence label : labels) {
				final FastButton b = new FastButton(context, null, 0, buttonStyle);
				b.setLabel(label.toString());
				b.setOnClickListener(this);
				addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}

	/** Selects the button at index, or none for an index out of range */
	public void setValue(int index) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			getChildAt(i).setActivated(i == index);
		}
	}

	public boolean isSelectable(int index) {
		return index >= 0 && index < getChildCount() && getChildAt(index).isEnabled();
	}

	@Override public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0, n = getChildCount(); i < n; i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}

	@Override public void onClick(View v) {
		if (listener != null) listener.onButtonClick(this, v);
	}

	public interface ButtonGroupListener {
		void onButtonClick(ButtonGroup group, View button);
	}
}
