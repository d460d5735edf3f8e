package app;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.StateBus;

import app.activity.ArtWrapper;
import app.activity.PlaybackInfo;
import app.activity.TitleFormatter;
import app.activity.Track;

/**
 * The widget layer under every widget provider: the per-widget build state, and the player's current state as the
 * widgets and their configure screens show it (getInstance(context).getPlaybackInfo(context)).
 */
public class WidgetUpdater extends AppWidgetProvider {
	/**
	 * What a widget was last built from: the PlaybackInfo version decides whether its art is refreshed in place.
	 */
	public static class WidgetState {
		public int widgetId;
		public int version;
	}

	private static WidgetUpdater instance;

	public static synchronized WidgetUpdater getInstance(Context context) {
		if (instance == null) {
			instance = new WidgetUpdater();
		}
		return instance;
	}

	/**
	 * A fresh PlaybackInfo filled from the state the player publishes on its state bus; "no track" while nothing
	 * is loaded.
	 */
	public PlaybackInfo getPlaybackInfo(Context context) {
		final PlaybackInfo info = new PlaybackInfo();
		final StateBus bus = StateBus.Helper.fromContextMainThOrNoop(context, R.id.stateBusServiceId);
		final TitleFormatter tf = bus.getObjectState(R.id.state_current_track);
		if (tf != null) {
			final Track track = tf.track;
			info.hasTrack = true;
			info.title = tf.formatTitle(track.title, false);
			info.artist = track.artist;
			info.album = track.album;
			info.position = tf.trackIndex;
			info.trackCount = tf.trackCount;
			info.navigationEnabled = true;
			info.version = track.trackSerial;
			final ArtWrapper art = bus.getObjectState(R.id.state_album_art);
			info.artwork = art != null ? art.getBitmap() : null;
		}
		info.playing = bus.getIntState(R.id.playbackState) == R.id.statePlaying;
		info.repeatLevel = bus.getIntState(R.id.state_repeat_mode);
		info.shuffleLevel = bus.getIntState(R.id.state_shuffle_mode);
		info.updateTime = System.currentTimeMillis();
		return info;
	}
}
