package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

/** Applies text attributes (a text appearance, then the view's own values) to a Paint and reads its metrics */
public final class TextStyleHelper {
	/** The text appearance attrs, in attr id order */
	private static final int[] APPEARANCE = {
		android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor,
		android.R.attr.textAllCaps, android.R.attr.fontFamily
	};

	/** Font metrics of the applied style (top and ascent are negative) */
	public static final class Metrics {
		public float top, bottom, ascent, descent;
		public boolean forceAllCaps, allCaps;
	}

	private TextStyleHelper() {}

	/**
	 * Reads the style from a at the given indexes (iAppearance: a textAppearance style, iFont: a font family name, iX: extra
	 * Paint flags such as underline), applies size and typeface to paint, fills metrics and returns the text colors
	 * (null if none is given).
	 */
	public static ColorStateList readStyle(Context context, Resources.Theme theme, TypedArray a, Paint paint, Metrics metrics,
			int iAppearance, int iSize, int iStyle, int iTypeface, int iFont, int iColor, int iAllCaps, int iX) {
		final Style s = new Style(context);
		final int appearance = a.getResourceId(iAppearance, 0);
		if(appearance != 0) {
			final TypedArray ta = theme.obtainStyledAttributes(appearance, APPEARANCE);
			s.read(ta, 0, 2, 1, 5, 3, 4, -1);
			ta.recycle();
		}
		s.read(a, iSize, iStyle, iTypeface, iFont, iColor, iAllCaps, iX);
		return s.apply(paint, metrics);
	}

	public static ColorStateList resolveTextStyle(Context context, Resources.Theme theme, TypedArray a, Paint paint, Metrics metrics,
			int iAppearance, int iSize, int iStyle, int iTypeface, int iFont, int iColor, int iAllCaps, int iX) {
		return readStyle(context, theme, a, paint, metrics, iAppearance, iSize, iStyle, iTypeface, iFont, iColor, iAllCaps, iX);
	}

	/** Applies a text appearance style to paint and metrics; returns its colors */
	public static ColorStateList resolveColorStates(Context context, Paint paint, Metrics metrics, int styleRes) {
		final Style s = new Style(context);
		final TypedArray ta = context.getTheme().obtainStyledAttributes(styleRes, APPEARANCE);
		s.read(ta, 0, 2, 1, 5, 3, 4, -1);
		ta.recycle();
		return s.apply(paint, metrics);
	}

	private static final class Style {
		final Context context;
		float size;
		int style, typeface, extraFlags;
		String family;
		ColorStateList colors;
		boolean allCaps;

		Style(Context context) {
			this.context = context;
			size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());
		}

		void read(TypedArray a, int iSize, int iStyle, int iTypeface, int iFont, int iColor, int iAllCaps, int iX) {
			size = a.getDimension(iSize, size);
			style = a.getInt(iStyle, style);
			typeface = a.getInt(iTypeface, typeface);
			final String font = a.getString(iFont);
			if(font != null) family = font;
			if(iX >= 0) extraFlags = a.getInt(iX, extraFlags);
			if(a.hasValue(iColor)) colors = ColorStateCompat.readColorList(context, a, iColor);
			allCaps = a.getBoolean(iAllCaps, allCaps);
		}

		ColorStateList apply(Paint paint, Metrics metrics) {
			Typeface base = family != null ? Typeface.create(family, Typeface.NORMAL)
					: typeface == 1 ? Typeface.SANS_SERIF : typeface == 2 ? Typeface.SERIF : typeface == 3 ? Typeface.MONOSPACE : Typeface.DEFAULT;
			paint.setTypeface(Typeface.create(base, style));
			paint.setTextSize(size);
			paint.setAntiAlias(true);
			paint.setFlags(paint.getFlags() | extraFlags);
			final Paint.FontMetrics fm = paint.getFontMetrics();
			metrics.top = fm.top;
			metrics.bottom = fm.bottom;
			metrics.ascent = fm.ascent;
			metrics.descent = fm.descent;
			metrics.forceAllCaps = metrics.allCaps = allCaps;
			return colors;
		}
	}
}
