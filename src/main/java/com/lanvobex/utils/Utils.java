package com.lanvobex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.Objects;

/**
 * Shared helpers of the app.
 */
public final class Utils {
	private Utils() {}

	/** The context itself, then its ContextWrapper base chain, then the Application, as the first that is a T. */
	public static <T> T findInContext(Context context, Class<T> type) {
		for(Context c = context; c != null; c = c instanceof ContextWrapper ? ((ContextWrapper)c).getBaseContext() : null) {
			if(type.isInstance(c)) return type.cast(c);
		}
		Context app = context != null ? context.getApplicationContext() : null;
		return type.isInstance(app) ? type.cast(app) : null;
	}

	public static <T> T checkNotNull(T value) {
		if(value == null) throw new NullPointerException();
		return value;
	}

	/** The resource entry name of id, or its hex form. */
	public static String getIdName(Context context, int id) {
		try {
			return context.getResources().getResourceEntryName(id);
		} catch(Resources.NotFoundException | NullPointerException e) {
			return "0x" + Integer.toHexString(id);
		}
	}

	public static final int[] EMPTY_INT_ARRAY = new int[0];

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return s != null && s.length() != 0;
	}

	public static <T> T nonNull(T value) {
		return checkNotNull(value);
	}

	public static <T> T notNull(T value) {
		return checkNotNull(value);
	}

	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean sameText(CharSequence a, CharSequence b) {
		return TextUtils.equals(a, b);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/** fmt formatted with the one value v (an fmt without a format specifier comes back as it is). */
	public static String formatValue(String fmt, Object v) {
		return String.format(Locale.getDefault(), fmt, v);
	}

	public static String format(String fmt, Object... args) {
		return String.format(Locale.getDefault(), fmt, args);
	}

	/** s, or "" for null. */
	public static CharSequence toText(CharSequence s) {
		return s != null ? s : "";
	}

	public static CharSequence trimmed(CharSequence s) {
		return toText(s).toString().trim();
	}

	/** The plain text of a label, "" for null. */
	public static String unwrapTag(CharSequence label) {
		return toText(label).toString();
	}

	/** The first view of the given class under parent, depth first, or null. */
	public static View findChildOfClass(ViewGroup parent, Class<?> cls) {
		for(int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if(cls.isInstance(child)) return child;
			if(child instanceof ViewGroup) {
				View found = findChildOfClass((ViewGroup)child, cls);
				if(found != null) return found;
			}
		}
		return null;
	}

	/** The dimension that the theme attribute attr names, in pixels; 0 if the theme lacks it. */
	public static int getDimenPx(Context context, int attr) {
		TypedValue tv = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, tv, true)) return 0;
		return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
	}

	public static void openUrl(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch(ActivityNotFoundException e) {
			Log.e("Utils", url, e);
		}
	}
}
