package app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * Colors read from attributes.
 */
public final class ColorAttrs {
	/** The color state list at index, for platforms whose TypedArray can't resolve theme colors in it. */
	public static ColorStateList read(Context context, TypedArray a, int index) {
		final int resId = a.getResourceId(index, 0);
		if(resId != 0) {
			try {
				return context.getResources().getColorStateList(resId);
			} catch(RuntimeException e) {
				// not a color resource
			}
		}
		return a.getColorStateList(index);
	}
}
