package core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The in-window container that toasts of a screen are shown in */
public class BaseToastFrameLayout extends FrameLayout {
	public BaseToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
