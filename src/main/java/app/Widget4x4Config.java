package app;

import app.activity.WidgetConfig;

/**
 * The 4x4 widget's config: WidgetConfig plus the theme, kept in the style bits.
 */
public class Widget4x4Config extends WidgetConfig {
	public int theme;

	@Override
	protected long getStyleBits() {
		return super.getStyleBits() | (long) (theme & 0xFF) << 48;
	}

	@Override
	protected void setStyleBits(long bits) {
		super.setStyleBits(bits);
		theme = (int) (bits >> 48) & 0xFF;
	}
}
