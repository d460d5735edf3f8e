package com.lanvobex.audioplayer.widgetpackcommon;

import app.activity.ActiveWidgetIds;
import app.activity.BaseCommonWidgetProvider;
import app.activity.PlaybackInfo;
import app.Widget4x4Config;
import app.WidgetUpdater;
import app.activity.WidgetConfig;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The 4x4 widget: big album art over a themed background, title, "Artist - Album" and track n/N rows, and the
 * transport buttons.
 */
public class Widget4x4Provider extends BaseCommonWidgetProvider {
	/**
	 * Config flag bit that shows the album art (the configure screen's checkbox ll1l).
	 */
	public static final int FLAG_AA = 0x1000;

	private static final ActiveWidgetIds ACTIVE_WIDGET_IDS = new ActiveWidgetIds(false, 2);

	{
		layoutId = R.layout.widget_4x4;
		flags = 0x01 | 0x08 | FLAG_META;
	}

	@Override
	protected void fillViews(final Context context, final PlaybackInfo info, final WidgetConfig config, final RemoteViews views) {
		// Theme 0 is the square background, any other the rounded one; the style's background colour tints it.
		final int theme = ((Widget4x4Config) config).theme;
		views.setImageViewResource(R.id.a, config.state == STYLE_NO_BG ? R.drawable.null__2 : theme == 0 ? R.drawable.j : R.drawable.k);
		views.setInt(R.id.a, "setColorFilter", Color.rgb(Color.red(config.bgColor), Color.green(config.bgColor), Color.blue(config.bgColor)));
		views.setInt(R.id.a, "setAlpha", Color.alpha(config.bgColor));
		if ((config.flags & FLAG_AA) == 0) {
			views.setViewVisibility(R.id.f, View.GONE);
			views.setViewVisibility(R.id.s, View.GONE);
		}
	}

	@Override
	public int getFontSize(final int index) {
		return switch (index) {
			case 0 -> 14;
			case 1 -> 15;
			case 2 -> 16;
			case 4 -> 20;
			case 5 -> 24;
			case 6 -> 28;
			case 7 -> 32;
			case 8 -> 36;
			case 9 -> 40;
			case 10 -> 44;
			default -> 18;
		};
	}

	@Override
	public int getFlipperFrameId(final Context context, final WidgetConfig config, final RemoteViews views) {
		return R.id.f;
	}

	@Override
	public int getAlbumArtLayout(final PlaybackInfo info, final WidgetConfig config) {
		return R.layout.aQ;
	}

	@Override
	public boolean updateWidgetState(final Context context, final PlaybackInfo info, final WidgetConfig config, final RemoteViews views, final int flipperFrameId,
			final WidgetUpdater.WidgetState state, final int aaLayout, final int temporaryStubId) {
		// Without FLAG_AA fillViews has hidden the art and its stub.
		return (config.flags & FLAG_AA) != 0 && super.updateWidgetState(context, info, config, views, flipperFrameId, state, aaLayout, temporaryStubId);
	}

	@Override
	protected Class<? extends Activity> getConfigureActivity() {
		return Widget4x4Configure.class;
	}

	@Override
	public String getPrefix() {
		return "4x4";
	}

	@Override
	protected WidgetConfig createWidgetConfig() {
		return new Widget4x4Config();
	}

	@Override
	protected ActiveWidgetIds getActiveWidgetIds() {
		return ACTIVE_WIDGET_IDS;
	}
}
