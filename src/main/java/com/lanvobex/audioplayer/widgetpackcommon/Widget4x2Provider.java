/*
 * Fills the RemoteViews of a home-screen widget from a PlaybackInfo and a WidgetConfig, as a
 * subclass of BaseCommonWidgetProvider. fillViews clears one of two frames depending on whether
 * config.state is at least 7, then chooses a main and an overlay image from the static lookup
 * methods, keyed by config.size. It tints and fades the main image with the channels of
 * config.bgColor and passes the paddings it computed to applyPaddings. Bit 0x1000 of config.flags,
 * combined with state below 7, also drives applyGravity, applyExtras and updateWidgetState.
 * getAlbumArtLayout repeats the 0x2000 and artwork-alpha test from fillViews, so the two must
 * change together.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import app.activity.ActiveWidgetIds;
import app.activity.BaseCommonWidgetProvider;
import app.activity.PlaybackInfo;
import app.Widget4x2Config;
import app.activity.WidgetConfig;
import app.WidgetUpdater;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

public class Widget4x2Provider extends BaseCommonWidgetProvider {
	public static final int FLAG_AA = 0x1000;
	public static final int FLAG_AA_SHADOW = 0x2000;

	/**
	 * Static, so every provider instance returns this same object from getActiveWidgetIds.
	 */
	private static final ActiveWidgetIds ACTIVE_WIDGET_IDS = new ActiveWidgetIds(false, 2);

	{
		// The instance initializer runs for every constructor, so each provider starts with this
		// layout and flags 23 (0x17, bits 0, 1, 2 and 4).
		layoutId = R.layout.aS;
		flags = 23;
	}

	/**
	 * Themes 1 to 8 each map to a fixed resource. Any other value, including 0 and negatives,
	 * reaches the default branch, where stock picks the theme-2 resource or a separate one.
	 * fillViews passes config.size as the theme, or 0 in state 7.
	 */
	protected static int getPlaybackIcon(final int theme, final boolean stock) {
		return switch (theme) {
			case 3 -> R.drawable.a;
			case 4 -> R.drawable.b;
			case 5 -> R.drawable.c;
			case 6 -> R.drawable.d;
			case 7 -> R.drawable.e;
			case 8 -> R.drawable.f;
			case 1 -> R.drawable.g;
			case 2 -> R.drawable.h;
			default -> stock ? R.drawable.h : R.drawable.IIll;
		};
	}

	/**
	 * Uses the same theme mapping as getPlaybackIcon but returns R.drawable.null__2 whenever alpha
	 * or config.widgetHeight is zero or negative. For example, a bgColor with alpha 0 gives
	 * null__2 for every theme. fillViews uses the same condition before it sets the overlay alpha.
	 */
	protected static int getPlaybackIconTinted(final WidgetConfig config, final int alpha, final int theme, final boolean stock) {
		if (!(alpha <= 0 || config.widgetHeight <= 0)) {
			return switch (theme) {
				case 3 -> R.drawable.J;
				case 4 -> R.drawable.K;
				case 5 -> R.drawable.M;
				case 6 -> R.drawable.N;
				case 7 -> R.drawable.O;
				case 8 -> R.drawable.P;
				case 1 -> R.drawable.Q;
				case 2 -> R.drawable.R;
				default -> stock ? R.drawable.R : R.drawable.I;
			};
		} else return R.drawable.null__2;
	}

	/**
	 * Same lookup shape as getPlaybackIcon for another resource set; stock only matters for themes
	 * outside 1 to 8.
	 */
	protected static int getShuffleIcon(final int theme, final boolean stock) {
		return switch (theme) {
			case 3 -> R.drawable.iiii;
			case 4 -> R.drawable.IiIi;
			case 5 -> R.drawable.iIiI;
			case 6 -> R.drawable.IIII;
			case 7 -> R.drawable.I1iI;
			case 8 -> R.drawable.Il1L;
			case 1 -> R.drawable.li11;
			case 2 -> R.drawable.Iili;
			default -> stock ? R.drawable.Iili : R.drawable.ll11;
		};
	}

	/**
	 * Gated by alpha and widgetHeight exactly like getPlaybackIconTinted.
	 */
	protected static int getShuffleIconTinted(final WidgetConfig config, final int alpha, final int theme, final boolean stock) {
		if (!(alpha <= 0 || config.widgetHeight <= 0)) {
			return switch (theme) {
				case 3 -> R.drawable.z;
				case 4 -> R.drawable.A;
				case 5 -> R.drawable.B;
				case 6 -> R.drawable.C;
				case 7 -> R.drawable.E;
				case 8 -> R.drawable.F;
				case 1 -> R.drawable.G;
				case 2 -> R.drawable.H;
				default -> stock ? R.drawable.H : R.drawable.y;
			};
		} else return R.drawable.null__2;
	}

	/**
	 * Same lookup shape again; for unlisted themes, stock selects the theme-2 resource.
	 */
	protected static int getRepeatIcon(final int theme, final boolean stock) {
		return switch (theme) {
			case 3 -> R.drawable.ll1l;
			case 4 -> R.drawable._0x0;
			case 5 -> R.drawable.llll;
			case 6 -> R.drawable._ׅ0x1;
			case 7 -> R.drawable.l1li;
			case 8 -> R.drawable.l1ll;
			case 1 -> R.drawable.l1l1;
			case 2 -> R.drawable.l111;
			default -> stock ? R.drawable.l111 : R.drawable.true_;
		};
	}

	/**
	 * Returns null__2 under the same alpha and widgetHeight condition as the other tinted lookups.
	 */
	protected static int getRepeatIconTinted(final WidgetConfig config, final int alpha, final int theme, final boolean stock) {
		if (!(alpha <= 0 || config.widgetHeight <= 0)) {
			return switch (theme) {
				case 3 -> R.drawable.q;
				case 4 -> R.drawable.r;
				case 5 -> R.drawable.s;
				case 6 -> R.drawable.t;
				case 7 -> R.drawable.u;
				case 8 -> R.drawable.v;
				case 1 -> R.drawable.w;
				case 2 -> R.drawable.x;
				default -> stock ? R.drawable.x : R.drawable.p;
			};
		} else return R.drawable.null__2;
	}

	@Override
	public void fillViews(final Context context, final PlaybackInfo info, final WidgetConfig config, final RemoteViews views) {
		// True when bit 0x1000 is clear; in states below 7 it hides R.id.s.
		final boolean hideArtwork = (config.flags & FLAG_AA) == 0;
		// The frame cleared here is always the one getFlipperFrameId does not return: f is cleared
		// for states 7 and up, where h is returned, and h is cleared below 7, where f is returned.
		if (config.state >= 7) {
			views.removeAllViews(R.id.f);
			views.setViewVisibility(R.id.s, View.GONE);
			views.setViewVisibility(R.id.f, View.GONE);
		} else {
			views.removeAllViews(R.id.h);
			views.setViewVisibility(R.id.s, hideArtwork ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.h, View.GONE);
		}
		// For example, bgColor 0x80FF0000 gives alpha 128 for setAlpha and an opaque red color
		// filter. The alpha also decides whether the tinted overlay gets a real resource.
		final int alpha = Color.alpha(config.bgColor);
		final int red = Color.red(config.bgColor);
		final int green = Color.green(config.bgColor);
		final int blue = Color.blue(config.bgColor);

		final Resources rsrc = context.getResources();
		// Only selects the background resource near the end of the method.
		final boolean hasBg = (config.flags & 0x200) != 0;
		final int playbackViewId = R.id.a;
		boolean useAA = (config.flags & FLAG_AA_SHADOW) != 0;

		// Artwork with transparency gets no shadow
		if (info.artwork != null && info.artwork.hasAlpha()) {
			useAA = false;
		}
		// Padding is applied even when it stays 0, so the view always receives an explicit value.
		int padding = 0;
		if (config.widgetHeight > 0) {
			padding = rsrc.getDimensionPixelSize(R.dimen.l1li);
		}
		views.setViewPadding(playbackViewId, padding, padding, padding, padding);

		// States 0 and 7 override this to 0 below.
		int spaceBetweenWidgets = computeSpacing(config, rsrc);
		// Every branch of the switch assigns shuffleH0, and some branches zero playbackH0, before
		// both reach applyPaddings.
		int playbackH0 = rsrc.getDimensionPixelSize(R.dimen.true_);
		int shuffleH0;

		switch (config.state) {
			// State 0 sets both images to null__2 and zeroes every padding and the spacing.
			case 0:
				views.setImageViewResource(playbackViewId, R.drawable.null__2);
				views.setImageViewResource(R.id.M, R.drawable.null__2);
				playbackH0 = 0;
				shuffleH0 = 0;
				spaceBetweenWidgets = 0;
				break;
			// State 2 keeps the paddings when useAA is set or widgetHeight is nonzero. The other
			// icon states test bgColor instead.
			case 2:
				views.setImageViewResource(playbackViewId, getRepeatIcon(config.size, false));
				views.setImageViewResource(R.id.M, getRepeatIconTinted(config, alpha, config.size, false));
				// The overlay's alpha is taken from config.widgetHeight. It is set only when the
				// overlay got a themed resource, not null__2.
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				// Example: useAA false and widgetHeight 0 set both paddings to 0.
				if (useAA || config.widgetHeight != 0) {
					shuffleH0 = playbackH0;
				} else {
					shuffleH0 = playbackH0 = 0;
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				break;
			// States 3 to 6 and the default differ only in the lookup and the stock flag: 3 and 5
			// use playback icons, 4 and 6 use shuffle icons, stock is true for 3 and 4, and the
			// default uses repeat icons with stock true.
			case 3:
				views.setImageViewResource(playbackViewId, getPlaybackIcon(config.size, true));
				views.setImageViewResource(R.id.M, getPlaybackIconTinted(config, alpha, config.size, true));
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				// Example: no shadow and bgColor 0 collapse both paddings to 0. Any nonzero
				// bgColor keeps the dimension value.
				if (useAA || config.bgColor != 0) {
					shuffleH0 = playbackH0;
				} else {
					shuffleH0 = playbackH0 = 0;
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				break;
			case 4:
				views.setImageViewResource(playbackViewId, getShuffleIcon(config.size, true));
				views.setImageViewResource(R.id.M, getShuffleIconTinted(config, alpha, config.size, true));
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				if (useAA || config.bgColor != 0) {
					shuffleH0 = playbackH0;
				} else {
					shuffleH0 = playbackH0 = 0;
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				break;
			case 5:
				views.setImageViewResource(playbackViewId, getPlaybackIcon(config.size, false));
				views.setImageViewResource(R.id.M, getPlaybackIconTinted(config, alpha, config.size, false));
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				if (useAA || config.bgColor != 0) {
					shuffleH0 = playbackH0;
				} else {
					shuffleH0 = playbackH0 = 0;
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				break;
			case 6:
				views.setImageViewResource(playbackViewId, getShuffleIcon(config.size, false));
				views.setImageViewResource(R.id.M, getShuffleIconTinted(config, alpha, config.size, false));
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				if (useAA || config.bgColor != 0) {
					shuffleH0 = playbackH0;
				} else {
					shuffleH0 = playbackH0 = 0;
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				break;
			// State 7 ignores config.size and always takes the default-theme, non-stock resources.
			// It pads frame h, drops the spacing and keeps playbackH0 unconditionally.
			case 7:
				views.setImageViewResource(playbackViewId, getPlaybackIcon(0, false));
				views.setImageViewResource(R.id.M, getPlaybackIconTinted(config, alpha, 0, false));
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				if (config.widgetHeight == 0) {
					views.setViewPadding(R.id.h, 0, 0, 0, 0);
				} else {
					final int hPadding = rsrc.getDimensionPixelSize(R.dimen.l1li);
					views.setViewPadding(R.id.h, hPadding, hPadding, hPadding, hPadding);
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				spaceBetweenWidgets = 0;
				shuffleH0 = playbackH0;
				break;
			// Reached for state 1, negative states and states above 7.
			default:
				views.setImageViewResource(playbackViewId, getRepeatIcon(config.size, true));
				views.setImageViewResource(R.id.M, getRepeatIconTinted(config, alpha, config.size, true));
				if (!(alpha <= 0 || config.widgetHeight <= 0)) {
					views.setInt(R.id.M, "setAlpha", config.widgetHeight);
				}
				if (useAA || config.bgColor != 0) {
					shuffleH0 = playbackH0;
				} else {
					playbackH0 = shuffleH0 = 0;
				}
				views.setInt(playbackViewId, "setColorFilter", Color.rgb(red, green, blue));
				views.setInt(playbackViewId, "setAlpha", alpha);
				break;
		}

		// Uses resource k when size is positive and j otherwise; without bit 0x200 it uses
		// null__2.
		views.setInt(R.id.w, "setBackgroundResource", hasBg ? (config.size > 0 ? R.drawable.k : R.drawable.j)
				: R.drawable.null__2);

		// fillViews always passes 0 for shuffleH, shufflePadStart and repeatH0.
		applyPaddings(context, views, config, playbackH0, shuffleH0, 0, 0, 0, spaceBetweenWidgets);
	}

	/**
	 * Left-aligns the three views only when bit 0x1000 is set and state is below 7; otherwise it
	 * centers them. applyTextSizes calls it after the base method, so these gravities are queued
	 * last.
	 */
	protected void applyGravity(final WidgetConfig config, final RemoteViews views) {
		final boolean enableShadow = (config.flags & FLAG_AA) != 0 && config.state < 7;
		if (enableShadow) {
			views.setInt(R.id.H, "setGravity", Gravity.LEFT);
			views.setInt(R.id.lll1, "setGravity", Gravity.LEFT);
			views.setInt(R.id.x, "setGravity", Gravity.LEFT);
		} else {
			views.setInt(R.id.H, "setGravity", Gravity.CENTER_HORIZONTAL);
			views.setInt(R.id.lll1, "setGravity", Gravity.CENTER_HORIZONTAL);
			views.setInt(R.id.x, "setGravity", Gravity.CENTER_HORIZONTAL);
		}
	}

	@Override
	public int getFontSize(final int resizeCount) {
		return switch (resizeCount) {
			case 0 -> 13;
			case 1 -> 14;
			case 2 -> 15;
			case 4 -> 19;
			case 5 -> 22;
			case 6 -> 26;
			case 7 -> 29;
			case 8 -> 32;
			case 9 -> 35;
			case 10 -> 38;
			default -> 16;
		};
	}

	@Override
	public int getFlipperFrameId(final Context context, final WidgetConfig config, final RemoteViews views) {
		return (config.state >= 7) ? R.id.h : R.id.f;
	}

	// Size in dp converted to px, 2dp less when there is no widget height
	protected int computeSpacing(final WidgetConfig config, final Resources rsrc) {
		int spacing = 0;
		if (config.size >= 2) {
			float density = rsrc.getDisplayMetrics().density;
			final int sizeAdjust = config.widgetHeight > 0 ? 0 : -2;
			// Example: density 2.0, size 4 and widgetHeight 0 give 2.0 × 2 + 0.5 = 4.5, truncated
			// to 4 px. A size below 2 returns 0.
			spacing += (int) ((density * (config.size + sizeAdjust)) + 0.5f);
		}
		return spacing;
	}

	@Override
	public int getAlbumArtLayout(final PlaybackInfo info, final WidgetConfig config) {
		// Must match the useAA decision in fillViews so the layout and the paddings agree.
		if (config.state >= 7) return R.layout.aV;
		boolean useAA = (config.flags & FLAG_AA_SHADOW) != 0;
		if (info.artwork != null && info.artwork.hasAlpha()) {
			useAA = false;
		}
		return useAA ? R.layout.aT : R.layout.aQ;
	}

	@Override
	public Class<? extends Activity> getConfigureActivity() {
		return Widget4x2Configure.class;
	}

	@Override
	public String getPrefix() {
		return "4x2";
	}

	@Override
	public final WidgetConfig createWidgetConfig() {
		return new Widget4x2Config();
	}

	@Override
	public ActiveWidgetIds getActiveWidgetIds() {
		return ACTIVE_WIDGET_IDS;
	}

	protected void applyPaddings(final Context c, final RemoteViews views, final WidgetConfig config, final int playbackH0, final int shuffleH0, final int shuffleH, final int shufflePadStart, final int repeatH0,
			final int spaceBetweenWidgets) {
		// Frame f gets playbackH0 on the left, top and bottom, and shuffleH0 on the right.
		views.setViewPadding(R.id.f, playbackH0, playbackH0, shuffleH0, playbackH0);
		views.setViewPadding(R.id.H, shufflePadStart, shuffleH, 0, 0);
		// repeatH0 is added only to the left side of this view's spacing.
		views.setViewPadding(R.id.I1iI, spaceBetweenWidgets + repeatH0, spaceBetweenWidgets, spaceBetweenWidgets, spaceBetweenWidgets);
	}

	@Override
	public final void applyExtras(final Context c, final PlaybackInfo info, final WidgetConfig config, final RemoteViews views) {
		// Same condition as applyGravity. Only the shown case shows R.id.H and hides R.id.IIII.
		final boolean enableShadow = (config.flags & FLAG_AA) != 0 && config.state < 7;

		if (enableShadow) {
			hideView(c, views, R.id.IIII);
			showView(c, views, R.id.H);
		} else {
			hideView(c, views, R.id.H);
		}
	}

	@Override
	public final void applyTextSizes(final Context context, final PlaybackInfo info, final WidgetConfig config, final RemoteViews views, final RemoteViews repeatViews,
			final RemoteViews shuffleViews, final RemoteViews visualizerViews, final RemoteViews overlayTitleViews, final RemoteViews coverViews) {
		super.applyTextSizes(context, info, config, views, repeatViews, shuffleViews, visualizerViews, overlayTitleViews, coverViews);
		applyGravity(config, views);
	}

	@Override
	public final boolean updateWidgetState(final Context context, final PlaybackInfo info, final WidgetConfig config, final RemoteViews views, final int wid,
			final WidgetUpdater.WidgetState state, final int widgetTitleColor, final int artworkHeight) {
		// Without bit 0x1000 the base update is skipped and false is returned. Below state 7,
		// R.id.s is also hidden.
		if (config.state < 7) {
			if ((config.flags & FLAG_AA) != 0) {
				return super.updateWidgetState(context, info, config, views, wid, state, widgetTitleColor, artworkHeight);
			} else {
				views.setViewVisibility(R.id.s, View.GONE);
				return false;
			}
		} else if ((config.flags & FLAG_AA) != 0) {
			// States 7 and up delegate with an artwork height of 0.
			return super.updateWidgetState(context, info, config, views, wid, state, widgetTitleColor, 0);
		}
		return false;
	}
}
