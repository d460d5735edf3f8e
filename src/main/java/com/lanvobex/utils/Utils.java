package com.lanvobex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.lanvobex.widget.base.BasePowerWidgetApplication;

import com.lanvobex.widget.base.FastLayout;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;

/**
 * Shared helpers of the app.
 */
public final class Utils {
	private Utils() {}

	/** Scratch pair, main thread only */
	public static final int[] tmpInt2 = new int[2];

	public static <T> T notNull(T value) {
		if(value == null) throw new NullPointerException();
		return value;
	}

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

	// Knobs, graphs and player controls

	public static final Rect TMP_RECT = new Rect();
	public static final Rect TMP_RECT2 = new Rect();
	public static final Rect tempRect = new Rect();
	/** One state slot for SceneController.applyTint */
	public static final int[] TMP_STATE = new int[1];
	public static final int[] tempLocation = new int[2];
	public static final float[] tempScales = new float[2];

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

	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().isEmpty();
	}

	/** A label on one line without surrounding blanks ("" for null). */
	public static CharSequence cleanLabel(CharSequence label) {
		return label == null ? "" : label.toString().replaceAll("\\s+", " ").trim();
	}

	public static String safeString(String s) {
		return s != null ? s : "";
	}

	public static String nonNull(String s) {
		return s != null ? s : "";
	}

	public static <T> T nonNull(T value) {
		return notNull(value);
	}

	public static <T> T requireNonNull(T value) {
		if(value == null) throw new NullPointerException();
		return value;
	}

	public static boolean equalsNullable(Object a, Object b) {
		return a == null? b == null : a.equals(b);
	}

	/** Text read from tags or the library without NUL characters and surrounding blanks; null stays null */
	public static String sanitize(String s) {
		return s != null? s.replace("\0", "").trim() : null;
	}

	public static <T> T requireNonNull(T value, String message) {
		if(value == null) throw new NullPointerException(message);
		return value;
	}

	public static CharSequence trim(CharSequence s) {
		return s != null ? s.toString().trim() : "";
	}

	/** Unicode NFC form */
	public static String normalize(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}

	public static String format(String format, float value) {
		return String.format(format, value);
	}

	/** An int into its format (%d), rather than as a float */
	public static String format(String format, int value) {
		return String.format(format, value);
	}

	public static String formatString(String format, double value) {
		return String.format(format, value);
	}

	public static <T> T unwrap(T value) {
		return value;
	}

	public static View unwrapView(View view) {
		return view;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T typed(View view) {
		return (T)view;
	}

	public static boolean isFinite(float v) {
		return !Float.isInfinite(v) && !Float.isNaN(v);
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** a..b at t */
	public static float lerp(float t, float a, float b) {
		return a + (b - a) * t;
	}

	/** Where x is between a and b, as 0..1 for x inside */
	public static float inverseLerp(float x, float a, float b) {
		return a == b ? 0 : (x - a) / (b - a);
	}

	public static double interpolate(double t, int a, int b) {
		return a + (b - a) * t;
	}

	/** Drops the float noise below 1e-9 */
	public static double roundValue(double v) {
		return Math.round(v * 1e9) / 1e9;
	}

	/**
	 * Maps a 0..1 progress into min..max and snaps it to the steps counted from base (or from min when
	 * base is unset, Float.MAX_VALUE).
	 */
	public static double snapToRange(double progress, double min, double max, double step, double base) {
		double v = min + progress * (max - min);
		if(step != Float.MAX_VALUE && step > 0) {
			double from = base != Float.MAX_VALUE ? base : min;
			v = from + Math.round((v - from) / step) * step;
		}
		return roundValue(Math.max(Math.min(min, max), Math.min(Math.max(min, max), v)));
	}

	/**
	 * Inverse of LinearKnob's label mapping: a value in min..max back to 0..1 progress. With a pivot
	 * strictly inside the range, progress step is where the pivot is.
	 */
	public static float valueToProgress(float v, float min, float max, float pivot, float step) {
		if(step != 0f && pivot < max && pivot > min) {
			return v >= pivot ? (v - pivot) / (max - pivot) * (1f - step) + step : (v - min) / (pivot - min) * step;
		}
		return (v - min) / (max - min);
	}

	/** ARGB as floats 0..255 */
	public static void colorToArray(int color, float[] out) {
		out[0] = Color.alpha(color);
		out[1] = Color.red(color);
		out[2] = Color.green(color);
		out[3] = Color.blue(color);
	}

	public static int arrayToColor(float[] argb) {
		return Color.argb(Math.round(argb[0]), Math.round(argb[1]), Math.round(argb[2]), Math.round(argb[3]));
	}

	/** Hue, saturation, value, and the alpha as 0..1 in [3] */
	public static void colorToHsv(int color, float[] out) {
		Color.colorToHSV(color, out);
		out[3] = Color.alpha(color) / 255f;
	}

	/** The inverse of colorToHsv; saturation and value are clamped to 0..1 */
	public static int hsvToColor(float[] hsv) {
		float[] h = {hsv[0], clamp(hsv[1], 0, 1), clamp(hsv[2], 0, 1)};
		return Color.HSVToColor(Math.round(clamp(hsv[3], 0, 1) * 255), h);
	}

	/** Ends any running transition of the drawable */
	public static void jumpToCurrentState(Drawable d) {
		d.jumpToCurrentState();
	}

	public static void jumpDrawable(Drawable d) {
		jumpToCurrentState(d);
	}

	public static void refreshDrawable(Drawable d) {
		jumpToCurrentState(d);
	}

	/** A ripple inflated from a resource starts with no ripple running */
	public static void configureRipple(RippleDrawable d) {
		d.jumpToCurrentState();
	}

	public static void initRippleDrawable(RippleDrawable d) {
		configureRipple(d);
	}

	public static void fixRipple(RippleDrawable d) {
		configureRipple(d);
	}

	public static Activity getActivity(Context context) {
		for(Context c = context; c != null; c = c instanceof ContextWrapper ? ((ContextWrapper)c).getBaseContext() : null) {
			if(c instanceof Activity) return (Activity)c;
		}
		return null;
	}

	/** The view's location in its window */
	public static void getLocation(View view, int[] out) {
		view.getLocationInWindow(out);
	}

	/** The nearest parent of view that is a T, stopping before stopAt */
	public static <T> T findAncestor(View view, Class<T> type, View stopAt) {
		for(ViewParent p = view.getParent(); p != null && p != stopAt; p = p.getParent()) {
			if(type.isInstance(p)) return type.cast(p);
		}
		return null;
	}

	public static FastLayout asFastLayout(View view) {
		return (FastLayout)view;
	}

	/** found, or the focus inside root when the search found nothing */
	public static View resolveFocus(View root, View found) {
		return found != null ? found : root.findFocus();
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	/** Null-safe equality. */
	public static boolean stringEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// Settings and preferences

	public static final int[] EMPTY_INT_ARRAY = new int[0];

	public static boolean isNotEmpty(CharSequence s) {
		return s != null && s.length() != 0;
	}

	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean sameText(CharSequence a, CharSequence b) {
		return TextUtils.equals(a, b);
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

	// Base views, inflater and activities

	/** Marks a drawable as "unchanged" where null would mean "cleared" */
	public static final Drawable EMPTY_DRAWABLE = new ColorDrawable(0);
	public static final Rect TMP_RECT_OUT = new Rect();

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T)o;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	public static boolean hasText(CharSequence s) {
		return !isBlank(s);
	}

	/** value itself */
	public static <T> T identity(T value) {
		return value;
	}

	/** The last line of s ("" for null): a storage root's or label's entry after its description lines. */
	public static String lastSegment(String s) {
		return s == null ? "" : s.substring(s.lastIndexOf('\n') + 1);
	}

	/** Whether path (a file system or document path) lies on the volume volumeId ("primary" for the built-in one). */
	public static boolean sameVolume(String volumeId, String path) {
		if(volumeId == null || path == null) return false;
		String p = path.startsWith("/storage/") ? path.substring(9) : path;
		String volume = p.startsWith("emulated/") ? "primary" : p.split("[/:]", 2)[0];
		return volumeId.equalsIgnoreCase(volume);
	}

	/** The app's icon, or null */
	public static Drawable loadAppIcon(android.content.pm.PackageManager pm, android.content.pm.ApplicationInfo info) {
		try {
			return info.loadIcon(pm);
		} catch(RuntimeException e) {
			Log.e("Utils", "", e);
			return null;
		}
	}

	public static String emptyIfNull(String s) {
		return s != null ? s : "";
	}

	/** Ends running state transitions of the drawable at once */
	public static void resetDrawable(Drawable d) {
		if(d != null) d.jumpToCurrentState();
	}

	public static ViewConfiguration getScrollConfig(Context context) {
		return ViewConfiguration.get(context);
	}

	public static BasePowerWidgetApplication appOf(Context context) {
		return (BasePowerWidgetApplication)context.getApplicationContext();
	}

	/** A theme attr's color value, or the resource it points to (0 if unset) */
	public static int resolveAttr(Context context, int attr) {
		final TypedValue tv = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, tv, true)) return 0;
		if(tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) return tv.data;
		return tv.resourceId != 0 ? tv.resourceId : tv.data;
	}

	/** A text appearance span, or null when the style can't be had */
	public static TextAppearanceSpan safeNewTextAppearanceSpan(Context context, int appearance) {
		if(appearance == 0) return null;
		try {
			return new TextAppearanceSpan(context, appearance);
		} catch(RuntimeException e) {
			Log.e("Utils", "appearance=0x" + Integer.toHexString(appearance), e);
			return null;
		}
	}

	/** Appends the text with the span over it (no span if null) */
	public static SpannableStringBuilder appendSpan(SpannableStringBuilder sb, CharSequence text, Object span) {
		final int start = sb.length();
		sb.append(text);
		if(span != null) sb.setSpan(span, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/** A content: path in its normal form (the scheme in lower case) */
	public static String normalizeContentPath(String path) {
		return Uri.parse(path).normalizeScheme().toString();
	}

	/** The package is want, or one of its sub-packages */
	public static boolean matchesPackage(String pkg, String want) {
		return pkg != null && (pkg.equals(want) || pkg.startsWith(want + "."));
	}

	/** A service the app must serve: throws when it doesn't */
	public static <T> T requireService(T service) {
		if(service == null) throw new IllegalStateException("service missing");
		return service;
	}

	/** A label as shown: trimmed, "" for none */
	public static CharSequence formatLabel(String label) {
		return label != null? label.trim() : "";
	}

	/** A codec name as shown: upper case */
	public static String formatCodec(String codec) {
		return codec.toUpperCase(java.util.Locale.ROOT);
	}

	/** The value, or dash when it is 0 or less (unknown) */
	public static String valueOrDash(int value, String dash) {
		return value > 0? Integer.toString(value) : dash;
	}
}
