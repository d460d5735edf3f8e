package com.lanvobex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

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

	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	/** Null-safe equality. */
	public static boolean stringEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
