package app.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One widget's look: a style of the configure screen, kept in the widget settings under the widget id.
 */
public class WidgetConfig implements Cloneable {
	public int flags;
	/** The background style, STYLE_NO_BG..STYLE_7 of BaseCommonWidgetProvider. */
	public int state = BaseCommonWidgetProvider.STYLE_1;
	public int bgColor = 0xC0000000;
	public int textColor = 0xFFFFFFFF;
	public int iconsColor = 0xFFFFFFFF;
	public int aaAlpha = 255;
	/** FONT_INDEX_ values of BaseCommonWidgetProvider. */
	public int titleFontSize = BaseCommonWidgetProvider.FONT_INDEX_NORMAL;
	public int fontSize = BaseCommonWidgetProvider.FONT_INDEX_NORMAL;
	public int fontFamily;
	/** The alpha of the shadow around the background (0 = none). */
	public int widgetHeight;
	/** The corner radius of the background, in dp. */
	public int size;

	public String label;
	/** The style's own file, if it has one. */
	public String path;
	public boolean modified;

	public void load(Context context, SharedPreferences prefs, int appWidgetId) {
		flags = prefs.getInt(appWidgetId + BaseCommonWidgetProvider.PREF_FLAGS, flags);
		fontFamily = prefs.getInt(appWidgetId + BaseCommonWidgetProvider.PREF_FONT_FAMILY, fontFamily);
		String colors = prefs.getString(appWidgetId + BaseCommonWidgetProvider.PREF_COLORS, null);
		if (colors != null) {
			String[] c = colors.split(",");
			bgColor = (int) Long.parseLong(c[0], 16);
			textColor = (int) Long.parseLong(c[1], 16);
			iconsColor = (int) Long.parseLong(c[2], 16);
		}
		if (prefs.contains(appWidgetId + BaseCommonWidgetProvider.PREF_STYLE_BITS)) {
			setStyleBits(prefs.getLong(appWidgetId + BaseCommonWidgetProvider.PREF_STYLE_BITS, 0));
		}
	}

	public void save(SharedPreferences.Editor editor, int appWidgetId) {
		editor.putInt(appWidgetId + BaseCommonWidgetProvider.PREF_FLAGS, flags);
		editor.putInt(appWidgetId + BaseCommonWidgetProvider.PREF_FONT_FAMILY, fontFamily);
		editor.putString(appWidgetId + BaseCommonWidgetProvider.PREF_COLORS, Integer.toHexString(bgColor) + ","
				+ Integer.toHexString(textColor) + "," + Integer.toHexString(iconsColor));
		editor.putLong(appWidgetId + BaseCommonWidgetProvider.PREF_STYLE_BITS, getStyleBits());
	}

	/**
	 * The one-byte settings packed into a long, a byte each.
	 */
	protected long getStyleBits() {
		return (state & 0xFF) | (size & 0xFF) << 8 | (widgetHeight & 0xFF) << 16 | (long) (aaAlpha & 0xFF) << 24
				| (long) (fontSize & 0xFF) << 32 | (long) (titleFontSize & 0xFF) << 40;
	}

	protected void setStyleBits(long bits) {
		state = (int) bits & 0xFF;
		size = (int) (bits >> 8) & 0xFF;
		widgetHeight = (int) (bits >> 16) & 0xFF;
		aaAlpha = (int) (bits >> 24) & 0xFF;
		fontSize = (int) (bits >> 32) & 0xFF;
		titleFontSize = (int) (bits >> 40) & 0xFF;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
