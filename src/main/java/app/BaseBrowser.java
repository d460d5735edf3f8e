package app;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaSessionManager;

import java.util.HashSet;
import java.util.List;

/**
 * The media-browser service base: roots as Root objects, the caller of the current request, and reloads that reach
 * the service as onRefreshChildren. It owns the media session whose token media clients get.
 */
public abstract class BaseBrowser extends MediaBrowserServiceCompat {
	/** A browse root: its id and the extras sent with it. */
	public static class Root {
		public final String rootId;
		public final Bundle extras;

		public Root(String rootId, Bundle extras) {
			this.rootId = rootId;
			this.extras = extras;
		}
	}

	protected MediaSessionCompat mediaSession;

	/** Paths given to reloadChildren whose next load is a refresh. */
	private final HashSet<String> refreshing = new HashSet<>();

	@Override
	public void onCreate() {
		super.onCreate();
		mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
		setSessionToken(mediaSession.getSessionToken());
	}

	@Override
	public void onDestroy() {
		if(mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		super.onDestroy();
	}

	/** Null rejects the client. */
	public abstract Root onGetRoot(String clientPackageName, Bundle rootHints);

	@Override
	public final BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		final Root root = onGetRoot(clientPackageName, rootHints);
		return root != null ? new BrowserRoot(root.rootId, root.extras) : null;
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result, Bundle options) {
		final boolean refresh;
		synchronized(refreshing) {
			refresh = refreshing.remove(parentId);
		}
		if(refresh) {
			onRefreshChildren(parentId, result);
		} else {
			onLoadChildren(parentId, result);
		}
	}

	/** A load that follows reloadChildren of the path. */
	public void onRefreshChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		onLoadChildren(parentId, result);
	}

	/** Tells the clients subscribed to the path to load it again. */
	public void reloadChildren(String path) {
		synchronized(refreshing) {
			refreshing.add(path);
		}
		notifyChildrenChanged(path);
	}

	/** The client of the request being handled, or null outside a request. */
	public CallerInfo.Entry getCallerInfo() {
		final MediaSessionManager.RemoteUserInfo info = getCurrentBrowserInfo();
		return info != null ? new CallerInfo.Entry(info.getPackageName(), info.getUid()) : null;
	}

	public Bundle getRootHints() {
		return getBrowserRootHints();
	}

	/** Puts the player's queue on the media session. */
	protected void applyState(List<MediaSessionCompat.QueueItem> queue) {
		if(mediaSession != null) {
			mediaSession.setQueue(queue);
		}
	}
}
