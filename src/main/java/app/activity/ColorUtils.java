package app.activity;

import com.lanvobex.audioplayer.widgetpackcommon.R;

/**
 * Picks the widget text-row layout (a TextView V) for a font family, a bold/italic style and the text's intensity.
 */
public final class ColorUtils {
	/** By family, then style (plain, bold, italic, bold italic), then intensity (low, high). */
	private static final int[] TEXT_LAYOUTS = {
			R.layout.wtext_sans_0_lo, R.layout.wtext_sans_0_hi, R.layout.wtext_sans_1_lo, R.layout.wtext_sans_1_hi,
			R.layout.wtext_sans_2_lo, R.layout.wtext_sans_2_hi, R.layout.wtext_sans_3_lo, R.layout.wtext_sans_3_hi,
			R.layout.wtext_serif_0_lo, R.layout.wtext_serif_0_hi, R.layout.wtext_serif_1_lo, R.layout.wtext_serif_1_hi,
			R.layout.wtext_serif_2_lo, R.layout.wtext_serif_2_hi, R.layout.wtext_serif_3_lo, R.layout.wtext_serif_3_hi,
			R.layout.wtext_mono_0_lo, R.layout.wtext_mono_0_hi, R.layout.wtext_mono_1_lo, R.layout.wtext_mono_1_hi,
			R.layout.wtext_mono_2_lo, R.layout.wtext_mono_2_hi, R.layout.wtext_mono_3_lo, R.layout.wtext_mono_3_hi,
	};

	/**
	 * @param boldItalic 0, BaseCommonWidgetProvider.FLAG_FONT_BOLD, FLAG_FONT_ITALIC or both
	 * @param highIntensity light text, which gets a dark shadow
	 */
	public static int getTextLayout(int fontFamily, int boldItalic, boolean highIntensity) {
		if (fontFamily < 0 || fontFamily >= TEXT_LAYOUTS.length / 8) fontFamily = 0;
		return TEXT_LAYOUTS[fontFamily * 8 + (boldItalic >> 5 & 3) * 2 + (highIntensity ? 1 : 0)];
	}
}
