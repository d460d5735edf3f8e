package app.activity;

import android.support.v4.media.session.MediaSessionCompat;

import java.util.Collections;
import java.util.List;

/**
 * The app's media state (state bus prefs_state, object bus_obj_state_media) that media sessions start from: the
 * player's playback and its queue.
 */
public final class MediaObjectState {
	public static final class Playback {
		private volatile List<MediaSessionCompat.QueueItem> queue = Collections.emptyList();

		public List<MediaSessionCompat.QueueItem> getQueue() {
			return queue;
		}

		public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
			this.queue = queue;
		}
	}

	private final Playback playback = new Playback();
	/** The player's media session, whose controller the app's screens follow */
	public volatile MediaSessionCompat sessionCompat;

	public Playback getPlayback() {
		return playback;
	}
}
