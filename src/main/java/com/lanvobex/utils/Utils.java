package com.lanvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.lanvobex.widget.base.BasePowerWidgetApplication;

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

	/** Marks a drawable as "unchanged" where null would mean "cleared" */
	public static final Drawable EMPTY_DRAWABLE = new ColorDrawable(0);
	/** Scratch rects, main thread only */
	public static final Rect TMP_RECT = new Rect();
	public static final Rect TMP_RECT_OUT = new Rect();
	public static final Rect tempRect = TMP_RECT;

	public static <T> T notNull(T value) {
		return checkNotNull(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T)o;
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(CharSequence s) {
		return s != null && s.length() > 0;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	/** True for null, empty or whitespace only */
	public static boolean isBlank(CharSequence s) {
		if(s != null) {
			for(int i = 0; i < s.length(); i++) {
				if(!Character.isWhitespace(s.charAt(i))) return false;
			}
		}
		return true;
	}

	public static String emptyIfNull(String s) {
		return s != null ? s : "";
	}

	/** The activity the context is, or wraps */
	public static Activity getActivity(Context context) {
		return findInContext(context, Activity.class);
	}

	/** The nearest parent of the view that is a T */
	public static <T> T findAncestor(View view, Class<T> type, T fallback) {
		for(ViewParent p = view.getParent(); p != null; p = p.getParent()) {
			if(type.isInstance(p)) return type.cast(p);
		}
		return fallback;
	}

	/** Ends running state transitions of the drawable at once */
	public static void resetDrawable(Drawable d) {
		if(d != null) d.jumpToCurrentState();
	}

	public static void refreshDrawable(Drawable d) {
		resetDrawable(d);
	}

	/** A ripple without a set radius would grow past small views: it is limited to its bounds */
	public static void fixRipple(RippleDrawable d) {
		d.setRadius(RippleDrawable.RADIUS_AUTO);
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
}
