/*
 * Builds the media-style playback notification through Notification.Builder: updateNotification
 * sets up the builder, text and four transport actions, and loadArtwork sets its large icon. build
 * turns the current builder state into a Notification. The builder and its cached actions are kept
 * between updates only on API 24+ when no device flag is set; otherwise, and after each state
 * change, everything is rebuilt and every action is added again. The action fields, lastPlaying
 * and the cached icons are shared state between these methods.
 */
package app.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

final public class NotificationHelperViaBuilder extends NotificationHelper {
	private Bitmap largeIconBitmap;
	private Icon largeIcon;
	private Notification.Builder builder;
	private Notification.MediaStyle mediaStyle;

	private PendingIntent contentIntent;
	private Notification.Action playPauseAction;
	private PendingIntent playPauseIntent;
	private Notification.Action nextAction;
	private Notification.Action previousAction;
	private Notification.Action stopAction;
	/**
	 * Playing state shown by the current play/pause action, compared on each update to decide
	 * whether that action must be replaced.
	 */
	private boolean lastPlaying;

	public NotificationHelperViaBuilder(Looper looper, PlayerService playerService, NotificationHost host) {
		super(looper, playerService, host);
	}

	/**
	 * Nulls the builder and cached actions so the next update rebuilds all of them;
	 * playPauseIntent and the icons are kept and reused.
	 */
	private void resetBuilderState() {
		builder = null;
		playPauseAction = null;
		nextAction = null;
		previousAction = null;
		stopAction = null;
		contentIntent = null;
	}

	@Override
	protected final void onTitleChanged(TitleFormatter tf) {
	}

	private String getString(int resId) {
		return playerService.getString(resId);
	}

	@Override
	protected final void updateNotification(TitleFormatter tf, boolean playing, boolean notifyManager) {
		// The builder is recreated on every update unless running on 24+ without any of the device flags
		final boolean firstNotification = builder == null
				|| !(!BuildFlags.needsOpaqueArt && !BuildFlags.needsBuilderRebuild && !BuildFlags.needsActionRebuild && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

		if(firstNotification) {
			resetBuilderState();

			// Always true here, since resetBuilderState has just nulled it; the tap intent's
			// action depends on the status_lib preference, and FLAG_UPDATE_CURRENT refreshes an
			// existing PendingIntent's extras.
			if(contentIntent == null) {
				if(TypedPrefs.status_lib) {
					contentIntent = PendingIntent.getActivity(playerService, 0,
							new Intent(playerService, activityClass)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
									.setAction("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT"),
							PendingIntent.FLAG_UPDATE_CURRENT
					);
				} else {
					contentIntent = PendingIntent.getActivity(playerService, 0,
							new Intent(playerService, activityClass)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
									.setAction("com.lanvobex.audioplayer.ACTION_OPEN_MAIN"),
							PendingIntent.FLAG_UPDATE_CURRENT
					);
				}
			}

			updateState = 0;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On API 26+ the builder needs a channel id; the older constructor takes none.
				builder = new CompatNotificationBuilder(playerService, "main-1");
			} else {
				builder = new CompatNotificationBuilder(playerService);
			}
			mediaStyle = new Notification.MediaStyle();
			builder
					.setOngoing(true)
					.setShowWhen(false)
					.setLocalOnly(true)
					.setCategory(Notification.CATEGORY_TRANSPORT)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setPriority(TypedPrefs.notify_prio)
					.setContentIntent(contentIntent)
					.setStyle(mediaStyle);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
			}

			builder.setSmallIcon(R.drawable.ic_stat_note);
			// The outer check adds nothing beyond the inner one, so black is set only on API 24
			// and 25.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
					builder.setColor(Color.BLACK);
				}
			}
		}

		String title = tf.formatTitle(playerService.trackInfo, AppPrefs.settings.title_filename);
		String artist = tf.formatArtist(AppPrefs.settings.use_albumartist, playerService.artistName);
		String album = tf.formatAlbum(playerService.albumName, false);

		// textBuilder is an inherited buffer reused across updates, so it is emptied before the
		// artist and optional album are appended.
		textBuilder.setLength(0);
		textBuilder.append(artist);
		// The album is left out only when the album id is 1000 and hide_unknown_album is on.
		if(tf.albumId != 1000 || !AppPrefs.settings.hide_unknown_album) {
			textBuilder.append(" - ").append(album);
		}
		int trackIndex = tf.trackIndex;
		int trackCount = tf.trackCount;
		String trackInfoText;
		// Index is zero-based, so index 0 of 12 tracks gives "1/12"; a negative index or a count
		// of 0 gives null, which clears the sub text.
		if(trackIndex >= 0 && trackCount > 0) {
			trackInfoText = new StringBuilder().append(trackIndex + 1).append("/").append(trackCount).toString();
		} else {
			trackInfoText = null;
		}

		builder.setContentTitle(title);
		builder.setContentText(textBuilder);
		builder.setSubText(trackInfoText);

		// Set when an already added play/pause action had to be replaced
		boolean needUpdate = false;

		ComponentName componentName = PlayerService.getComponentName(playerService);

		if(previousAction == null) {
			// All four service PendingIntents share request code 0 and the same action; their
			// distinct MIME types make the intents unequal under Intent.filterEquals, so each gets
			// its own PendingIntent instead of reusing one.
			PendingIntent pendingIntent = PendingIntent.getService(playerService, 0,
					new Intent("com.lanvobex.audioplayer.API_COMMAND")
							.putExtra("cmd", 6)
							.setComponent(componentName)
							.setType("application/x.command+previous")
							.putExtra("fromNotification", true)
							.putExtra("src", "NotificationHelperViaBuilder"),
					0);
			previousAction = new Notification.Action.Builder(R.drawable.ic_stat_previous, getString(R.string.Prev), pendingIntent).build();
			builder.addAction(previousAction);
		}
		if(playPauseIntent == null) {
			playPauseIntent = PendingIntent.getService(playerService, 0,
					new Intent("com.lanvobex.audioplayer.API_COMMAND")
							.putExtra("cmd", 1)
							.putExtra("keepService", true)
							.setComponent(componentName)
							.setType("application/x.command+toggle_play_pause")
							.putExtra("fromNotification", true)
							.putExtra("src", "NotificationHelperViaBuilder"),
					0
			);
		}

		// Runs when the action does not exist yet or the play state flipped; the small icon
		// changes along with the button.
		if(playPauseAction == null || lastPlaying != playing) {
			lastPlaying = playing;
			builder.setSmallIcon(playing ? R.drawable.ic_stat_note_play : R.drawable.ic_stat_note);
			// A new action is only appended when none was added before; replacing one in place
			// needs the whole action list reset below.
			boolean replace = playPauseAction != null;
			playPauseAction = new Notification.Action.Builder((playing ? R.drawable.btn_pause : R.drawable.btn_play), getString(playing ? R.string.Pause : R.string.Play), playPauseIntent).build();
			if(!replace) {
				builder.addAction(playPauseAction);
			} else {
				needUpdate = true;
			}
		}

		// Actions are added in the order previous, play/pause, next, stop, which the compact-view
		// indices below depend on.
		if(nextAction == null) {
			PendingIntent pendingIntent = PendingIntent.getService(playerService, 0,
					new Intent("com.lanvobex.audioplayer.API_COMMAND")
							.putExtra("cmd", 7)
							.setComponent(componentName)
							.setType("application/x.command+next")
							.putExtra("fromNotification", true)
							.putExtra("src", "NotificationHelperViaBuilder"),
					0);
			nextAction = new Notification.Action.Builder(R.drawable.ic_stat_next, getString(R.string.Next), pendingIntent).build();
			builder.addAction(nextAction);
		}
		if(stopAction == null) {
			PendingIntent pendingIntent = PendingIntent.getService(playerService, 0,
					new Intent("com.lanvobex.audioplayer.API_COMMAND")
							.putExtra("cmd", 4)
							.setComponent(PlayerService.getComponentName(playerService))
							.setType("application/x.command+stop")
							.putExtra("fromNotification", true)
							.putExtra("src", "NotificationHelperViaBuilder"),
					0);
			stopAction = new Notification.Action.Builder(R.drawable.ic_stat_stop, getString(R.string.Stop), pendingIntent).build();
			builder.addAction(stopAction);

			// Index 0 is previous and 3 is stop, so prefer_nav shows previous, play/pause and
			// next; otherwise play/pause, next and stop.
			if(TypedPrefs.notify_prefer_nav) {
				mediaStyle.setShowActionsInCompactView(0, 1, 2);
			} else {
				mediaStyle.setShowActionsInCompactView(1,2,3);
			}
		}

		// Only reached when a kept builder already holds the four actions; on API 24+ setActions
		// swaps the list so the new play/pause action takes slot 1.
		if(needUpdate) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setActions(previousAction, playPauseAction, nextAction, stopAction);
			} else {
				builder.addAction(previousAction);
				builder.addAction(playPauseAction);
				builder.addAction(nextAction);
				builder.addAction(stopAction);
			}
		}

		if(!notifyManager) {
			refreshTrack(tf, true);
		}
	}

	@Override
	protected final Notification build() {
		// Relies on updateNotification having run since the last reset, as that is what sets
		// builder.
		return builder.build();
	}

	@Override
	protected final void onNotificationUpdated(Notification notification) {
		super.onNotificationUpdated(notification);
	}

	@Override
	protected final void onStateChanged(TitleFormatter tf, boolean foreground) {
		// Dropping the builder before the superclass handles the change makes the next update
		// build a fresh notification.
		resetBuilderState();
		super.onStateChanged(tf, foreground);
	}

	@Override
	protected final void onTrackChanged(TitleFormatter tf) {
	}

	@Override
	protected final void onPlayStateChanged(boolean playing) {
	}

	@Override
	protected final boolean loadArtwork(final ArtWrapper artWrapper, boolean clearArt) {
		Bitmap scaledBmp = null;
		Bitmap artBmp = null;

		if(!artWrapper.isEmpty()) {
			artBmp = artWrapper.getBitmap();
		}
		// No usable art: the default art is used, in a form that depends on API level and the
		// opaque-art flag.
		if(artBmp == null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(BuildFlags.needsOpaqueArt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Built once and cached; if decoding or drawing fails it stays null, a null
					// icon is set, and the next call tries again.
					if(largeIconBitmap == null) {
						try {
							// Opaque copy of the default art drawn over a white background
							Bitmap bitmap2 = BitmapFactory.decodeResource(playerService.getResources(), R.drawable.ic_stat_note_art_default);
							Bitmap bitmap;
							bitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							canvas.drawColor(0xFFFFFFFF);
							canvas.drawBitmap(bitmap2, new Matrix(), new Paint());
							// Detaches the canvas from the finished bitmap before it is marked
							// opaque and stored.
							canvas.setBitmap(null);
							bitmap.setHasAlpha(false);

							largeIconBitmap = bitmap;
						} catch(Throwable e) {
							Log.e("NotificationHelperViaBuilder", "", e);
						}
					}

					builder.setLargeIcon(largeIconBitmap);
					applyColorize(builder, TypedPrefs.notify_colorize);
				} else {
					// The resource Icon is created once and reused, and colorize is forced off for
					// the default art.
					if(largeIcon == null) {
						largeIcon = Icon.createWithResource(playerService, R.drawable.ic_stat_note_art_default);
					}

					builder.setLargeIcon(largeIcon);
					applyColorize(builder, false);
				}
			} else {
				// Below API 23 the decoded resource bitmap is used as is and cached in the same
				// field.
				if(largeIconBitmap == null) {
					largeIconBitmap = BitmapFactory.decodeResource(playerService.getResources(), R.drawable.ic_stat_note_art_default);
				}
				builder.setLargeIcon(largeIconBitmap);
			}
		} else {
			try {
				// If scaling or colorizing throws, scaledBmp may still be null, and the large icon
				// is then cleared.
				scaledBmp = scaleArt(artBmp, artSize);
				applyColorize(builder, TypedPrefs.notify_colorize);
			} catch(Exception e) {
				Log.e("NotificationHelperViaBuilder", "", e);
			}
			builder.setLargeIcon(scaledBmp);
		}
		// Returns false on every path, whether or not art was found.
		return false;
	}

	/**
	 * Subclass of Notification.Builder whose content view override only defers to the framework;
	 * the two constructors match the channel and no-channel branches used in updateNotification.
	 */
	public static final class CompatNotificationBuilder extends Notification.Builder {
		public CompatNotificationBuilder(Context context) {
			super(context);
		}

		public CompatNotificationBuilder(Context context, String channelId) {
			super(context, channelId);
		}

		@Override
		public final RemoteViews createContentView() {
			return super.createContentView();
		}
	}
}
