package com.lanvobex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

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

	/** The value itself; marks a value the caller takes as it comes. */
	public static <T> T unwrap(T value) {
		return value;
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(CharSequence s) {
		return s != null && s.length() != 0;
	}

	public static CharSequence emptyIfNull(CharSequence s) {
		return s == null ? "" : s;
	}

	public static boolean stringsEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The canonical form of path (symlinks resolved), or path itself when it can't be resolved. */
	public static String resolvePath(String path) {
		if(path == null) return null;
		try {
			return new File(path).getCanonicalPath();
		} catch(IOException e) {
			return path;
		}
	}

	/** The uri with its scheme in lower case, so variant forms of one uri match alike. */
	public static Uri normalizeUri(Uri uri) {
		return uri == null ? null : uri.normalizeScheme();
	}

	/** The bundle's keys and values as text for the log; with deep, nested bundles are written out too. */
	public static String dumpBundle(Bundle b, boolean deep) {
		if(b == null) return "null";
		StringBuilder sb = new StringBuilder("{");
		for(String key : b.keySet()) {
			Object v = b.get(key);
			if(sb.length() > 1) sb.append(", ");
			sb.append(key).append('=').append(deep && v instanceof Bundle ? dumpBundle((Bundle)v, true) : String.valueOf(v));
		}
		return sb.append('}').toString();
	}
}
