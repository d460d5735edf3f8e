package app.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.player.PlayerService;

/**
 * Keeps the player's media notification: the service hands each change to update, the subclass builds the
 * notification, and the host shows it.
 */
public abstract class NotificationHelper extends Handler {
	protected final PlayerService playerService;
	protected final NotificationHost host;
	/** The activity the notification opens */
	protected Class<?> activityClass = StartupActivity.class;
	/** Set by the subclass to 0 whenever it starts a new builder */
	protected int updateState;
	protected final StringBuilder textBuilder = new StringBuilder();
	/** The large icon's size, px */
	protected int artSize;

	private TitleFormatter lastTf;
	private boolean lastPlaying;
	private boolean foreground;

	protected NotificationHelper(Looper looper, PlayerService playerService, NotificationHost host) {
		super(looper);
		this.playerService = playerService;
		this.host = host;
		artSize = playerService.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = playerService.getSystemService(NotificationManager.class);
			nm.createNotificationChannel(new NotificationChannel("main-1", playerService.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * Brings the notification up to date with the track, the play state and whether the service is in the
	 * foreground, and shows it.
	 */
	public final void update(TitleFormatter tf, boolean playing, boolean foreground) {
		if(foreground != this.foreground) {
			this.foreground = foreground;
			onStateChanged(tf, foreground);
		}
		if(tf != lastTf) {
			lastTf = tf;
			onTrackChanged(tf);
			onTitleChanged(tf);
			updateState = 0;
		}
		if(playing != lastPlaying) {
			lastPlaying = playing;
			onPlayStateChanged(playing);
		}
		updateNotification(tf, playing, false);
		onNotificationUpdated(build());
	}

	protected abstract void onTitleChanged(TitleFormatter tf);

	/** Fills the builder; without notifyManager it also refreshes the track's art on it */
	protected abstract void updateNotification(TitleFormatter tf, boolean playing, boolean notifyManager);

	protected abstract Notification build();

	protected void onNotificationUpdated(Notification notification) {
		host.onNotificationUpdated(notification, foreground);
	}

	/** Entering or leaving the foreground: the builder starts anew */
	protected void onStateChanged(TitleFormatter tf, boolean foreground) {
		updateState = 0;
	}

	protected abstract void onTrackChanged(TitleFormatter tf);

	protected abstract void onPlayStateChanged(boolean playing);

	/** Puts the art (or the default art) on the builder; true when it is loaded later */
	protected abstract boolean loadArtwork(ArtWrapper artWrapper, boolean clearArt);

	/** Puts the track's art on the builder: once per builder, or again when force is set */
	protected final void refreshTrack(TitleFormatter tf, boolean force) {
		if(force || (updateState & 1) == 0) {
			loadArtwork(host.getArtWrapper(), false);
			updateState |= 1;
		}
	}

	protected static void applyColorize(Notification.Builder builder, boolean colorize) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setColorized(colorize);
		}
	}

	/** The bitmap scaled to fit size x size, keeping its aspect */
	protected static Bitmap scaleArt(Bitmap bitmap, int size) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if(size <= 0 || (w <= size && h <= size)) {
			return bitmap;
		}
		float scale = Math.min(size / (float)w, size / (float)h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}
}
