/*
 * Builds the RemoteViews for a family of home-screen music widgets and reacts to widget lifecycle
 * broadcasts. createViews records the widget id as active and loads its WidgetConfig and per-id
 * WidgetState. buildViews then fills one layout in a fixed order: control clicks and tint, text
 * rows, extras, the mode buttons, subclass views, album art, and finally the open-app and
 * show-current clicks. Subclasses supply font sizes, the album-art frame and layout, the configure
 * activity, a prefix and the ActiveWidgetIds list, which lifecycle callbacks reset and
 * getPlaybackInfo reads. Cached PendingIntents live on the provider instance, while packageName,
 * receiverComponent and the per-widget states are static and shared by every subclass.
 */
package app.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.widgetpackcommon.R;

public abstract class BaseCommonWidgetProvider extends WidgetProviderBase {
	/**
	 * Preference key suffixes; removePrefs builds each key by prefixing the widget id, so widget 5
	 * uses keys such as "5flags".
	 */
	public static final String PREF_FLAGS = "flags";
	public static final String PREF_COLORS = "colors";
	public static final String PREF_STYLE_BITS2 = "style_bits2";
	public static final String PREF_STYLE_BITS = "style_bits";
	public static final String PREF_FONT_FAMILY = "font_family";

	/**
	 * Bits of WidgetConfig.flags placed above the font-style bits: FLAG_META_BG is 0x200,
	 * FLAG_NO_TITLE 0x400 and FLAG_NO_OTHER_TEXT 0x800, so none of them overlaps the title style
	 * bits.
	 */
	public static final int FLAG_META_BG = 512;
	public static final int FLAG_NO_TITLE = 1024;
	public static final int FLAG_NO_OTHER_TEXT = 2048;

	public static final int FLAG_NO_PLAYING_MODE = 0x04;
	public static final int FLAG_META = 0x10;
	public static final int FLAG_FLAT = 0x08;

	public static final int FLAG_TITLE_FONT_RIGHT_SHIFT = 2;
	public static final int FLAG_FONT_BOLD = 0x20;
	public static final int FLAG_FONT_ITALIC = 0x40;
	public static final int FLAG_FONT_BOLDITALIC = FLAG_FONT_BOLD | FLAG_FONT_ITALIC;
	/**
	 * Title style bits are the text style bits moved up by the shift: 0x20 << 2 gives 0x80 for
	 * bold and 0x40 << 2 gives 0x100 for italic. updateTextRows shifts them back down before
	 * calling ColorUtils.getTextLayout.
	 */
	public static final int FLAG_TITLE_FONT_BOLD = FLAG_FONT_BOLD << FLAG_TITLE_FONT_RIGHT_SHIFT;
	public static final int FLAG_TITLE_FONT_ITALIC = FLAG_FONT_ITALIC << FLAG_TITLE_FONT_RIGHT_SHIFT;
	public static final int FLAG_TITLE_FONT_BOLDITALIC = FLAG_FONT_BOLDITALIC << FLAG_TITLE_FONT_RIGHT_SHIFT;

	public static final int STYLE_NO_BG = 0;
	public static final int STYLE_1 = 1;
	public static final int STYLE_2 = 2;
	public static final int STYLE_3 = 3;
	public static final int STYLE_4 = 4;
	public static final int STYLE_5 = 5;
	public static final int STYLE_6 = 6;
	public static final int STYLE_7 = 7;


	/**
	 * Indexes passed to getFontSize through WidgetConfig.fontSize and titleFontSize; FONT_SIZE_MAX
	 * equals the largest index, 10.
	 */
	public static final int FONT_INDEX_SMALL_3 = 0;
	public static final int FONT_INDEX_SMALL_2 = 1;
	public static final int FONT_INDEX_SMALL_1 = 2;
	public static final int FONT_INDEX_NORMAL = 3;
	public static final int FONT_INDEX_BIG_1 = 4;
	public static final int FONT_INDEX_BIG_2 = 5;
	public static final int FONT_INDEX_BIG_3   = 6;
	public static final int FONT_INDEX_BIG_4   = 7;
	public static final int FONT_INDEX_BIG_5   = 8;
	public static final int FONT_INDEX_BIG_6   = 9;
	public static final int FONT_INDEX_BIG_7   = 10;
	public static final int FONT_SIZE_MAX = FONT_INDEX_BIG_7;


	/**
	 * Per-widget state keyed by widget id. It is static, so every subclass and instance shares it,
	 * and each read or write here locks on the map itself.
	 */
	private static final SparseStateArray<WidgetState> widgetStates = new SparseStateArray<WidgetState>(2);

	/**
	 * Drops every cached state, so the next getWidgetState call for any id creates a fresh
	 * WidgetState.
	 */
	public static void clearCache() {
		synchronized(widgetStates) {
			widgetStates.clear();
		}
	}


	/**
	 * Scratch array that each updateTextRows call overwrites with the text color's hue, saturation
	 * and value.
	 */
	private final float[] hsv = new float[3];
	private WidgetPrefsProvider prefsProvider;
	protected int layoutId;
	/**
	 * Provider-level row switches read by updateTextRows: 0x02, 0x04, 0x08 and FLAG_META. They are
	 * separate from WidgetConfig.flags.
	 */
	protected int flags;
	/**
	 * Subtracted from the scaled other-text size to get the track-number text size in
	 * applyTextSizes.
	 */
	protected float titleSizeDelta = 2;
	/**
	 * Click intents are cached per provider instance after their first creation. configureIntent
	 * is the exception: it is rebuilt on every setControlClicks call because its request code
	 * depends on the widget id.
	 */
	private PendingIntent openAppIntent;
	private PendingIntent prevClickIntent;
	private PendingIntent nextClickIntent;
	private PendingIntent repeatClickIntent;
	private PendingIntent playPauseClickIntent;
	private PendingIntent stopClickIntent;
	private PendingIntent configureIntent;

	/**
	 * Both fields are static and filled on first use. receiverComponent picks its class by SDK
	 * level, which does not change while the app runs, so the cached value stays consistent.
	 */
	private static String packageName;

	private static ComponentName receiverComponent;


	/**
	 * A zero-sized bitmap is replaced with null before it is set, and the config's album-art alpha
	 * is applied to the same view.
	 */
	private static void setAlbumArt(WidgetConfig _config, Bitmap _bitmap, RemoteViews _aaViews) {
		if (_bitmap != null && (_bitmap.getWidth() <= 0 || _bitmap.getHeight() <= 0)) _bitmap = null;
		_aaViews.setImageViewBitmap(R.id.q, _bitmap);
		_aaViews.setInt(R.id.q, "setAlpha", _config.aaAlpha);
	}


	/**
	 * Writes the artist into one text view, followed by the divider and album only when the info
	 * has an album, e.g. "A - B". Both parts go through tagOrDefault with the given defaults. The
	 * buffer is emptied afterwards so it could be reused.
	 */
	private static void appendTextRow(RemoteViews _views, PlaybackInfo _info, StringBuilder _buf, String _artist, String _album, String _divider) {
		_buf.append(WidgetProviderBase.tagOrDefault(_info.artist, _artist, false));
		if (_info.album != null) {
			_buf.append(_divider);
			_buf.append(WidgetProviderBase.tagOrDefault(_info.album, _album, false));
		}
		_views.setTextViewText(R.id.V, _buf.toString());
		_buf.setLength(0);
	}



	/**
	 * State is created on first request and kept per widget id until clearCache. Access is
	 * guarded by the shared static map.
	 */
	private static WidgetProviderBase.WidgetState getWidgetState(int _widgetId) {
		// Lookup and insert happen under one lock, so two threads asking for the same id get the
		// same object.
		synchronized (widgetStates) {
			WidgetState widgetState = widgetStates.get(_widgetId);
			if (widgetState == null) {
				widgetState = new WidgetState();
				widgetState.widgetId = _widgetId;
				widgetStates.put(_widgetId, widgetState);
			}

			return widgetState;
		}
	}

	/**
	 * Chooses one of two drawables for R.id.F by isPlaying, then tints it from the icon color.
	 * updateTextRows calls it with false when there is no track.
	 */
	private static void updatePlayPauseButton(boolean isPlaying, WidgetConfig _config, RemoteViews views) {
		int iconId;
		if (isPlaying) {
			iconId = R.drawable.l;
		} else {
			iconId = R.drawable.m;
		}
		// Keeps only the RGB of iconsColor and forces full alpha; alpha is applied separately
		// through setAlpha. For example, 0x80ff0000 gives filter 0xffff0000 and alpha 128.
		int color = 0xff000000 | (_config.iconsColor & 0xffffff);
		if (color == 0xffffffff) color = 0xffffff; // opaque white becomes transparent white
		views.setInt(R.id.F, "setColorFilter", color);
		int alpha = Color.alpha(_config.iconsColor);
		views.setInt(R.id.F, "setAlpha", alpha);
		views.setImageViewResource(R.id.F, iconId);
	}

	/**
	 * Each command needs its own request code. PendingIntents are matched by request code and
	 * intent filter data, not extras, so two commands sharing a code and action would share one
	 * PendingIntent, and FLAG_UPDATE_CURRENT would let the later extras replace the earlier. On
	 * Android O and later the intent is sent as a broadcast to a receiver class in the app's
	 * package.
	 */
	private static PendingIntent commandPendingIntent(Context _context, int requestCode, Intent _intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (receiverComponent == null) {
				receiverComponent = new ComponentName(_context.getPackageName(), "com.lanvobex.audioplayer.player.PowerampAPIReceiver");
			}
			_intent.setComponent(receiverComponent);
			return PendingIntent.getBroadcast(_context, requestCode, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else { // before Android O the command goes to the service
			if (receiverComponent == null) {
				receiverComponent = new ComponentName(_context.getPackageName(), "com.lanvobex.audioplayer.player.PlayerService");
			}
			_intent.setComponent(receiverComponent);
			return PendingIntent.getService(_context, requestCode, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/**
	 * buildViews calls this after the text rows, extras and mode buttons are set and after the
	 * album-art layout and frame id are read, but before updateWidgetState adds the art.
	 */
	protected abstract void fillViews(Context context, PlaybackInfo info, WidgetConfig config, RemoteViews views);

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	/**
	 * Empties the shared active-id list, including the single 0 marker that getPlaybackInfo sets
	 * after a failed load, so later createViews calls rebuild the list.
	 */
	private void clearState() {
		ActiveWidgetIds awIds = getActiveWidgetIds();
		synchronized (awIds) {
			awIds.count = 0;
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = WidgetPrefs.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// All deleted widgets' keys are removed through one editor and written by a single apply,
		// which commits asynchronously; the active ids are then reset.
		for (int appWidgetId : appWidgetIds) {
			removePrefs(editor, appWidgetId);
		}
		editor.apply();

		clearState();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		clearState();
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		clearState();
		super.onEnabled(context);
	}

	/**
	 * Copies each old id's config to the new id at the same index; entries beyond the shorter
	 * array's length are ignored.
	 */
	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);

		if (oldWidgetIds != null && newWidgetIds != null) {
			SharedPreferences prefs = WidgetPrefs.getPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			int len = Math.min(oldWidgetIds.length, newWidgetIds.length);
			for (int i = 0; i < len; i++) {
				int oldId = oldWidgetIds[i];
				int newId = newWidgetIds[i];
				WidgetConfig config = loadWidgetConfig(context, prefs, oldId);
				config.save(editor, newId);
			}
			editor.apply();
		}

		clearState();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Resets the active ids before the base update, so ids recorded by earlier createViews
		// calls and the failure marker do not carry over.
		clearState();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	protected int getLayoutId() {
		return layoutId;
	}

	/**
	 * Maps a FONT_INDEX_* value to a text size that applyTextSizes applies in sp.
	 */
	protected abstract int getFontSize(int _index);

	/**
	 * Must return the container that receives album art; a 0 result makes updateWidgetState log an
	 * error and place no art.
	 */
	protected abstract int getFlipperFrameId(Context context, WidgetConfig config, RemoteViews views);

	/**
	 * A 0 result has the same effect as a 0 frame id in updateWidgetState.
	 */
	protected abstract int getAlbumArtLayout(PlaybackInfo info, WidgetConfig config);



	/**
	 * Adds the id to the active list only once, so repeated builds do not grow it; getPlaybackInfo
	 * later uses that list when it is called without ids. The config is reloaded from preferences
	 * on every call.
	 */
	@Override
	public final RemoteViews createViews(Context _context, PlaybackInfo _info, SharedPreferences _prefs, int _appWidgetId) {
		ActiveWidgetIds awIds = getActiveWidgetIds();
		synchronized (awIds) {
			if (!awIds.contains(_appWidgetId)) {
				awIds.add(_appWidgetId);
			}
		}

		WidgetConfig config = loadWidgetConfig(_context, _prefs, _appWidgetId);
		WidgetState widgetState = getWidgetState(_appWidgetId);

		RemoteViews views = buildViews(_context, _info, config, widgetState);

		return views;
	}

	/**
	 * Runs the same build as createViews but with a caller-supplied config and state, and without
	 * touching the active id list or preferences.
	 */
	public final RemoteViews buildViewsFor(Context _context, PlaybackInfo _info, WidgetConfig config, WidgetState widgetState) {
		RemoteViews views = buildViews(_context, _info, config, widgetState);

		return views;
	}

	/**
	 * packageName is cached statically on first use. updateTextRows and updateWidgetState read that
	 * field, so it must be set before they run.
	 */
	private RemoteViews buildViews(Context _context, PlaybackInfo _info, WidgetConfig _config, WidgetState _widgetState) {
		if (packageName == null) {
			packageName = _context.getPackageName();
		}
		// Every build starts from a new RemoteViews on the subclass layout; later steps clear
		// their containers with removeAllViews before adding child views.
		RemoteViews views = new RemoteViews(packageName, getLayoutId());

		setControlClicks(_context, _info, _config, views, _widgetState);
		updateTextRows(_context, _info, _config, views);

		applyExtras(_context, _info, _config, views);

		updateControlButtons(_context, _info, _config, views);

		// Both ids are read before fillViews runs, and the art is placed after it. As a result,
		// updateWidgetState's changes to the frame and to the view passed as temporaryStubId come
		// after anything fillViews sets on them.
		int aaLayout = getAlbumArtLayout(_info, _config);
		int flipperFrameId = getFlipperFrameId(_context, _config, views);
		fillViews(_context, _info, _config, views);
		updateWidgetState(_context, _info, _config, views, flipperFrameId, _widgetState, aaLayout, R.id.s);

		// The open-app and show-current clicks are set last, after fillViews.
		setCommonClicks(_context, _config, views);

		return views;
	}

	/**
	 * Runs only when FLAG_NO_PLAYING_MODE is clear; otherwise both views are hidden. The drawables
	 * are set before their image levels from repeatLevel and shuffleLevel, so the levels apply to
	 * the new drawables. The icons get the same tint and alpha split as the other controls. Their
	 * PendingIntents, with request codes 6 and 7, are built anew on each call rather than cached.
	 */
	@SuppressWarnings("deprecation")
	private static void updateControlButtons(Context _context, PlaybackInfo _info, WidgetConfig _config, RemoteViews views) {
		if ((_config.flags & FLAG_NO_PLAYING_MODE) == 0) {
			views.setOnClickPendingIntent(R.id.S, commandPendingIntent(_context, 6, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 9).putExtra("src", "BaseCommonWidgetProvider")));
			views.setOnClickPendingIntent(R.id.I, commandPendingIntent(_context, 7, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 8).putExtra("src", "BaseCommonWidgetProvider")));

			int repeatLvl = _info.repeatLevel;
			int shuffleLvl = _info.shuffleLevel;
			views.setImageViewResource(R.id.I, R.drawable.n);
			views.setImageViewResource(R.id.S, R.drawable.S);
			views.setInt(R.id.I, "setImageLevel", repeatLvl);
			views.setInt(R.id.S, "setImageLevel", shuffleLvl);


			int color = 0xff000000 | (_config.iconsColor & 0xffffff);
			if (color == 0xffffffff) color = 0xffffff; // opaque white becomes transparent white
			views.setInt(R.id.I, "setColorFilter", color);
			views.setInt(R.id.S, "setColorFilter", color);

			int alpha = Color.alpha(_config.iconsColor);
			views.setInt(R.id.I, "setAlpha", alpha);
			views.setInt(R.id.S, "setAlpha", alpha);

			views.setViewVisibility(R.id.I, View.VISIBLE);
			views.setViewVisibility(R.id.S, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.I, View.GONE);
			views.setViewVisibility(R.id.S, View.GONE);
		}
	}

	/**
	 * Each row is a child RemoteViews whose layout comes from ColorUtils.getTextLayout, using the
	 * font family, the style bits and whether the text color's HSV value is at least 0.5. For
	 * example, white has value 1, and 0x333333 about 0.2. Rows are sized by applyTextSizes before
	 * any are attached.
	 */
	@SuppressWarnings("deprecation")
	private void updateTextRows(Context _context, PlaybackInfo _info, WidgetConfig _config, RemoteViews views) {
		int color = _config.textColor;
		Color.colorToHSV(color, hsv);
		boolean highIntensity = hsv[2] >= .5f;
		// The title's style bits are shifted down to the positions the other text uses: config
		// flags 0x180 give 0x60, bold plus italic.
		int titleLayoutId = ColorUtils.getTextLayout(_config.fontFamily, (_config.flags & FLAG_TITLE_FONT_BOLDITALIC) >> FLAG_TITLE_FONT_RIGHT_SHIFT, highIntensity);
		int textLayoutId = ColorUtils.getTextLayout(_config.fontFamily, _config.flags & FLAG_FONT_BOLDITALIC, highIntensity);

		String packageName = BaseCommonWidgetProvider.packageName;

		RemoteViews titleViews = null;

		RemoteViews artistViews = null;
		RemoteViews albumViews = null;
		RemoteViews artistAlbumViews = null;
		RemoteViews metaView = null;

		// Which rows exist is decided by the provider's own flags, while hiding the title or the
		// other text follows the config's flags.
		int flags = this.flags;
		views.removeAllViews(R.id.Z);
		boolean hasTitle = (_config.flags & FLAG_NO_TITLE) == 0;
		boolean otherText = (_config.flags & FLAG_NO_OTHER_TEXT) == 0;
		if (hasTitle) {
			titleViews = new RemoteViews(packageName, titleLayoutId);
			titleViews.setTextColor(R.id.V, color);
		}
		if (otherText) {
			if ((flags & 0x02) != 0) { // artist row
				artistViews = new RemoteViews(packageName, textLayoutId);
				artistViews.setTextColor(R.id.V, color);
			}
			if ((flags & 0x04) != 0) { // album row
				albumViews = new RemoteViews(packageName, textLayoutId);
				albumViews.setTextColor(R.id.V, color);
			}
		}
		// lll1 is cleared only when an artist or album row exists to be added to it.
		if (artistViews != null || albumViews != null) {
			views.removeAllViews(R.id.lll1);
		}

		// The combined container is cleared whenever the provider has this bit, even when
		// FLAG_NO_OTHER_TEXT leaves it empty.
		if ((flags & 0x08) != 0) { // combined artist - album row
			views.removeAllViews(R.id.l11l);
			if (otherText) {
				artistAlbumViews = new RemoteViews(packageName, textLayoutId);
				artistAlbumViews.setTextColor(R.id.V, color);
			}
		}
		// The track-number view is created from the provider flags alone; updateTrackNumber also
		// needs FLAG_META in the config before showing it.
		if ((flags & FLAG_META) != 0) {
			metaView = new RemoteViews(packageName, textLayoutId);
			metaView.setTextColor(R.id.V, color);
		}

		applyTextSizes(_context, _info, _config, views, titleViews, artistViews, albumViews,
				artistAlbumViews, metaView);

		if (titleViews != null) views.addView(R.id.Z, titleViews);
		if (_info.hasTrack) {
			final String artist = _context.getString(R.string.iiii);
			final String album = _context.getString(R.string.ll11);

			if (titleViews != null) {
				titleViews.setTextViewText(R.id.V, WidgetProviderBase.tagOrDefault(_info.title, _context.getString(R.string.l11l), false));
			}

			if (artistViews != null) {
				artistViews.setTextViewText(R.id.V, WidgetProviderBase.tagOrDefault(_info.artist, artist, false));
				views.addView(R.id.lll1, artistViews);
			}
			if (albumViews != null) {
				String albumName = _info.album;
				// With no album the row is still attached, but its text is left as the layout sets
				// it.
				if (albumName != null) {
					albumViews.setTextViewText(R.id.V, tagOrDefault(albumName, album, true));
				}
				views.addView(R.id.lll1, albumViews);
			}

			if (artistAlbumViews != null) {
				appendTextRow(artistAlbumViews, _info, new StringBuilder(), artist, album, " - ");
				views.addView(R.id.l11l, artistAlbumViews);
			}

			boolean currentPlaying = _info.playing;
			updatePlayPauseButton(currentPlaying, _config, views);

			// R.id.i and R.id.j follow navigationEnabled here; the no-track branch leaves their
			// enabled state unchanged.
			if (!_info.navigationEnabled) {
				views.setBoolean(R.id.i, "setEnabled", false);
				views.setBoolean(R.id.j, "setEnabled", false);
			} else {
				views.setBoolean(R.id.i, "setEnabled", true);
				views.setBoolean(R.id.j, "setEnabled", true);
			}

		} else {
			// Without a track only the title gets a fixed string; artist, album and combined rows
			// are created but never attached.
			if (titleViews != null) {
				titleViews.setTextViewText(R.id.V, _context.getString(R.string.IiIi));
			}

			updatePlayPauseButton(false, _config, views);
		}
		// Runs in both branches; it clears its own container and shows a number only when there is
		// a track.
		updateTrackNumber(_info, _config, views, metaView);
	}

	/**
	 * When no ids are passed, the recorded active ids are used instead, and a list holding only 0
	 * makes the call return null without asking the base class. When the base class returns null,
	 * the list is reset to that single 0, so later id-less calls stop early until clearState
	 * empties it. Otherwise the passed info object is returned.
	 */
	@Override
	public final PlaybackInfo getPlaybackInfo(Context _context, SharedPreferences _prefs, int[] _appWidgetIds, boolean _debuggable,
											  PlaybackInfo info) {
		if (_appWidgetIds == null) {
			ActiveWidgetIds awIds = getActiveWidgetIds();
			synchronized (awIds) {
				if (awIds.count == 1 && awIds.ids[0] == 0) { // a single 0 id marks a failed update
					return null;
				}

				if (awIds.count > 0) {
					_appWidgetIds = awIds.ids;
				}
			}
		}

		if (super.getPlaybackInfo(_context, _prefs, _appWidgetIds, _debuggable, info) == null) {
			ActiveWidgetIds awIds = getActiveWidgetIds();
			synchronized (awIds) {
				awIds.count = 0;
				awIds.add(0);
			}
		}

		return info;
	}

	protected abstract Class<? extends Activity> getConfigureActivity();

	public abstract String getPrefix();

	/**
	 * Subclasses can return a WidgetConfig subtype here; loadWidgetConfig then loads it for one
	 * widget id.
	 */
	protected WidgetConfig createWidgetConfig() {
		return new WidgetConfig();
	}

	final WidgetConfig loadWidgetConfig(Context _context, SharedPreferences _prefs, int _appWidgetId) {
		WidgetConfig config = createWidgetConfig();
		config.load(_context, _prefs, _appWidgetId);
		return config;
	}

	/**
	 * Each access in this class locks on the returned object before reading or changing count and
	 * ids.
	 */
	protected abstract ActiveWidgetIds getActiveWidgetIds();

	/**
	 * Creates one WidgetPrefsProvider lazily and returns it on later calls; the lock on this keeps
	 * two threads from creating two providers.
	 */
	@Override
	public final WidgetPrefs getPrefs(Context _context) {
		synchronized (this) {
			WidgetPrefsProvider prefsProvider = this.prefsProvider;
			if (prefsProvider == null) {
				this.prefsProvider = prefsProvider = new WidgetPrefsProvider(_context, this);
			}
			return prefsProvider;
		}
	}

	/**
	 * Opens a fixed activity in the app's package with SINGLE_TOP and CLEAR_TOP. The intent is
	 * cached after the first call and reused for any view id.
	 */
	protected final void setOpenAppClick(Context _context, RemoteViews _views, int _viewId) {
		if (openAppIntent == null) {
			openAppIntent = PendingIntent.getActivity(_context, 0, new Intent().setComponent(new ComponentName(_context.getPackageName(),
					"com.lanvobex.audioplayer.StartupActivity")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.setAction("com.lanvobex.audioplayer.ACTION_OPEN_MAIN"), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		_views.setOnClickPendingIntent(_viewId, openAppIntent);
	}

	/**
	 * Built on each call with request code 0. It differs from the open-app intent by action, so
	 * the two do not replace each other.
	 */
	protected static void setShowCurrentClick(Context _context, RemoteViews _views, int _viewId) {
		_views.setOnClickPendingIntent(_viewId, PendingIntent.getActivity(_context, 0, new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT")
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	protected void setCommonClicks(Context _context, WidgetConfig _config, RemoteViews _views) {
		setOpenAppClick(_context, _views, R.id.L);
		setShowCurrentClick(_context, _views, R.id.H);
	}

	public void applyExtras(Context _context, PlaybackInfo _info, WidgetConfig _config, RemoteViews _views) {
	}

	/**
	 * Text is scaled by 0.9 when the screen is narrower than 360 dp. For example, 720 px at
	 * density 2.25 is 320 dp and gets 0.9, while 1080 px at density 3 is exactly 360 dp and keeps
	 * 1. The title size is scaled where it is set, the other size once up front.
	 */
	public void applyTextSizes(Context _context, PlaybackInfo _info, WidgetConfig _config, RemoteViews _views,
							   RemoteViews _titleViews, RemoteViews _artistViews, RemoteViews _albumViews,
							   RemoteViews _artistAlbumViews, RemoteViews _metaView) {
		float titleSize = getFontSize(_config.titleFontSize);
		float othersSize = getFontSize(_config.fontSize);

		Resources res = _context.getResources();
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		float factor = 1.f;
		if (displayMetrics.widthPixels / displayMetrics.density < 360) factor = .9f; // small screen

		othersSize *= factor;

		if ((_config.flags & FLAG_NO_TITLE) == 0) {
			if (_titleViews != null) {
				_titleViews.setTextViewTextSize(R.id.V, TypedValue.COMPLEX_UNIT_SP, titleSize * factor);
			}
		}

		if ((_config.flags & FLAG_NO_OTHER_TEXT) == 0) {
			// Artist and album sizes are set for each row that exists.
			if (_albumViews != null) {
				_albumViews.setTextViewTextSize(R.id.V, TypedValue.COMPLEX_UNIT_SP, othersSize);
			}
			if (_artistViews != null) {
				_artistViews.setTextViewTextSize(R.id.V, TypedValue.COMPLEX_UNIT_SP, othersSize);
			}

			if (_artistAlbumViews != null) {
				_artistAlbumViews.setTextViewTextSize(R.id.V, TypedValue.COMPLEX_UNIT_SP, othersSize);
			}
		}

		if (_metaView != null) {
			// othersSize already includes the factor, so it is not applied again here. For example,
			// size 14, delta 2 and factor 0.9 give 12.6 - 2 = 10.6 sp.
			_metaView.setTextViewTextSize(R.id.V, TypedValue.COMPLEX_UNIT_SP, othersSize - titleSizeDelta);
		}
	}

	/**
	 * Each control gets the icon color's RGB as an opaque tint and its alpha through setAlpha,
	 * e.g. 0x40336699 gives tint 0xff336699 and alpha 64. The cached command intents use request
	 * codes 1 to 5, apart from 6 and 7 in updateControlButtons.
	 */
	public void setControlClicks(Context _context, PlaybackInfo info, WidgetConfig _config, RemoteViews _views, WidgetState _widgetState) {
		int color = 0xff000000 | (_config.iconsColor & 0xffffff);
		if (color == 0xffffffff) color = 0xffffff; // opaque white becomes transparent white
		_views.setInt(R.id.i, "setColorFilter", color);
		_views.setInt(R.id.j, "setColorFilter", color);
		_views.setInt(R.id.J, "setColorFilter", color);
		_views.setInt(R.id.e, "setColorFilter", color);

		int alpha = Color.alpha(_config.iconsColor);
		_views.setInt(R.id.i, "setAlpha", alpha);
		_views.setInt(R.id.j, "setAlpha", alpha);
		_views.setInt(R.id.J, "setAlpha", alpha);
		_views.setInt(R.id.e, "setAlpha", alpha);

		if (prevClickIntent == null) {
			prevClickIntent = commandPendingIntent(_context, 1, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 6)
					.putExtra("src", "BaseCommonWidgetProvider"));
		}
		_views.setOnClickPendingIntent(R.id.i, prevClickIntent);

		if (nextClickIntent == null) {
			nextClickIntent = commandPendingIntent(_context, 3, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 7)
					.putExtra("src", "BaseCommonWidgetProvider"));
		}
		_views.setOnClickPendingIntent(R.id.j, nextClickIntent);

		if (playPauseClickIntent == null) {
			playPauseClickIntent = commandPendingIntent(_context, 2, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 1)
					.putExtra("src", "BaseCommonWidgetProvider"));
		}
		_views.setOnClickPendingIntent(R.id.F, playPauseClickIntent);

		if (stopClickIntent == null) {
			stopClickIntent = commandPendingIntent(_context, 4, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 4)
					.putExtra("src", "BaseCommonWidgetProvider"));
		}
		_views.setOnClickPendingIntent(R.id.e, stopClickIntent);

		if (repeatClickIntent == null) {
			repeatClickIntent = commandPendingIntent(_context, 5, new Intent("com.lanvobex.audioplayer.API_COMMAND")
					.putExtra("cmd", 5).putExtra("src", "BaseCommonWidgetProvider"));
		}
		_views.setOnClickPendingIntent(R.id.J, repeatClickIntent);

		// The request code is the widget id plus 1000, e.g. 1042 for widget 42. Each widget
		// therefore keeps its own configure intent, and FLAG_UPDATE_CURRENT never overwrites one
		// widget's EXTRA_APPWIDGET_ID with another's.
		configureIntent = PendingIntent.getActivity(_context, _widgetState.widgetId + 1000, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
						.setClassName(_context.getPackageName(), getConfigureActivity().getName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _widgetState.widgetId).putExtra("redirect", true),
				PendingIntent.FLAG_UPDATE_CURRENT);
		_views.setOnClickPendingIntent(R.id.iIiI, configureIntent);
	}

	/**
	 * Keys are the widget id followed by the suffix, e.g. 7 and PREF_COLORS give "7colors".
	 * Removals are only staged on the editor; the caller applies them.
	 */
	public void removePrefs(SharedPreferences.Editor _editor, int _widgetId) {
		_editor.remove(_widgetId + PREF_COLORS);
		_editor.remove(_widgetId + PREF_FLAGS);
		_editor.remove(_widgetId + PREF_STYLE_BITS);
		_editor.remove(_widgetId + PREF_FONT_FAMILY);
	}

	/**
	 * Shows or hides R.id.w from the config's FLAG_META bit alone.
	 */
	protected void updateMetaVisibility(WidgetConfig _config, RemoteViews views) {
		boolean metaVisible = (_config.flags & FLAG_META) != 0;
		views.setViewVisibility(R.id.w, metaVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Positions are zero-based, so position 4 of 12 shows "5/12". A negative position or a count
	 * of 0 or less leaves the container empty after the clear.
	 */
	protected void updateTrackNumber(PlaybackInfo _info, WidgetConfig _config, RemoteViews views, RemoteViews _trackNumberView) {
		updateMetaVisibility(_config, views);
		views.removeAllViews(R.id.IIll);
		if (_info.hasTrack && _trackNumberView != null && (_config.flags & FLAG_META) != 0) {
			int pos = _info.position;
			int len = _info.trackCount;
			if (pos >= 0 && len > 0) {
				_trackNumberView.setTextViewText(R.id.V, String.valueOf(pos + 1) + "/" + len);
				views.addView(R.id.IIll, _trackNumberView);
			}
		}
	}

	/**
	 * Returns false without changing any views when either the frame id or the album-art layout is
	 * 0, logging a new Exception to record the stack trace. Otherwise the frame is cleared and
	 * refilled, and the result tells whether art was attached.
	 */
	public boolean updateWidgetState(Context context, PlaybackInfo info, WidgetConfig config, RemoteViews views, int flipperFrameId,
								  WidgetProviderBase.WidgetState state, int aaLayout, int temporaryStubId) {
		boolean hasAlbumArt;
		if (flipperFrameId == 0) {
			Log.e("BaseCommonWidgetProvider", "updateAlbumArt flipperFrameId==0", new Exception());
			return false;
		} else if (aaLayout == 0) {
			Log.e("BaseCommonWidgetProvider", "updateAlbumArt aaLayout==0", new Exception());
			return false;
		}

		// The comparison reads the stored version before the next line overwrites it, so swapping
		// the two lines would make the equality always true. A refresh also happens when
		// forceRefresh is set, or when there is a track and execFlags has bit 0x40.
		boolean doRefresh = info.forceRefresh
				|| state.version == info.version
				|| (info.hasTrack && (info.execFlags & 0x40) != 0);
		state.version = info.version; // remember the last seen version
		views.removeAllViews(flipperFrameId);
		Bitmap bitmap = info.artwork;
		// On refresh the art layout goes straight into the frame. With no usable bitmap, or after
		// an OutOfMemoryError, the temporary stub is shown and the frame stays visible.
		if (doRefresh) {
			RemoteViews aaViews;
			if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
				aaViews = new RemoteViews(packageName, aaLayout);
				views.setViewVisibility(flipperFrameId, View.VISIBLE);
				try {
					setAlbumArt(config, bitmap, aaViews);
					views.addView(flipperFrameId, aaViews);
					if (temporaryStubId != 0) {
						views.setViewVisibility(temporaryStubId, View.INVISIBLE);
					}
					hasAlbumArt = true;
				} catch (OutOfMemoryError e) {
					Log.e("BaseCommonWidgetProvider", "", e);
					hasAlbumArt = false;
				}
			} else {
				hasAlbumArt = false;
			}

			if (!hasAlbumArt) {
				if (temporaryStubId != 0) {
					views.setViewVisibility(temporaryStubId, View.VISIBLE);
				}
				views.setViewVisibility(flipperFrameId, View.VISIBLE);
			}
		} else {
			// Without refresh the art is nested inside R.layout.aZ at R.id.ad. The wrapper is
			// added even when there is no art, but then the frame is made invisible and the stub
			// shown.
			RemoteViews aaViews = new RemoteViews(packageName, R.layout.aZ);
			if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
				RemoteViews setAlbumArtViews = new RemoteViews(packageName, aaLayout);
				aaViews.addView(R.id.ad, setAlbumArtViews);
				views.setViewVisibility(flipperFrameId, View.VISIBLE);
				try {
					setAlbumArt(config, bitmap, setAlbumArtViews);
					views.addView(flipperFrameId, aaViews);
					if (temporaryStubId != 0) {
						views.setViewVisibility(temporaryStubId, View.INVISIBLE);
					}
					hasAlbumArt = true;
				} catch (OutOfMemoryError e) {
					Log.e("BaseCommonWidgetProvider", "", e);
					hasAlbumArt = false;
				}
			} else {
				hasAlbumArt = false;
			}

			if (!hasAlbumArt) {
				if (temporaryStubId != 0) {
					views.setViewVisibility(temporaryStubId, View.VISIBLE);
				}
				views.setViewVisibility(flipperFrameId, View.INVISIBLE);
				views.addView(flipperFrameId, aaViews);
			}
		}

		return hasAlbumArt;
	}
}
