/*
 * Turns an attribute into a ColorStateList by the kind of its value. An inline colour becomes a
 * single-colour list. A resource reference is loaded from resources, with the theme from API 23.
 * Anything else falls back to the TypedArray.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

/** Reads a color state list attr where TypedArray.getColorStateList can't resolve theme attrs (before API 23) */
public final class ColorStateCompat {
	private ColorStateCompat() {}

	public static ColorStateList readColorList(Context context, TypedArray a, int index) {
		final TypedValue tv = a.peekValue(index);
		// Null when the attribute is unset.
		if(tv == null) return null;
		if(tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return ColorStateList.valueOf(tv.data);
		}
		if(tv.resourceId != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return context.getResources().getColorStateList(tv.resourceId);
		return tv.resourceId != 0 ? context.getResources().getColorStateList(tv.resourceId, context.getTheme()) : a.getColorStateList(index);
	}
}
