package app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaSessionManager;

import app.activity.MediaObjectState;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.widget.StateBus;

import java.util.HashSet;
import java.util.List;

/**
 * The media-browser service base: roots as Root objects, the caller of the current request, and reloads that reach
 * the service as onRefreshChildren. Media clients get the token of the player's media session.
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

	/** The player's media session (one for the process), null until the first player has made it */
	protected MediaSessionCompat mediaSession;
	/** The app's media state, which holds the player's session */
	private MediaObjectState media;
	/** The session whose token media clients get: the service takes one token only */
	private MediaSessionCompat tokenSession;

	/** Paths given to reloadChildren whose next load is a refresh. */
	private final HashSet<String> refreshing = new HashSet<>();

	@Override
	public void onCreate() {
		super.onCreate();
		media = StateBus.Helper.fromContextMainThOrNoop(this, R.id.prefs_state).getObjectState(R.id.bus_obj_state_media);
		takeSession();
		if(mediaSession == null) {
			// the player makes its session as it starts
			startService(new Intent().setComponent(PlayerService.getComponentName(this)));
		}
	}

	@Override
	public void onDestroy() {
		mediaSession = null;
		super.onDestroy();
	}

	/** Follows the player's session, which the next players reuse: its token goes to media clients */
	private void takeSession() {
		final MediaSessionCompat session = media != null ? media.sessionCompat : null;
		if(session != null && tokenSession == null) {
			tokenSession = session;
			setSessionToken(session.getSessionToken());
		}
		mediaSession = session != null && session == tokenSession ? session : null;
	}

	/** Null rejects the client. */
	public abstract Root onGetRoot(String clientPackageName, Bundle rootHints);

	@Override
	public final BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		takeSession();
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
		final MediaSessionManager.RemoteUserInfo info;
		try {
			info = getCurrentBrowserInfo();
		} catch(IllegalStateException e) {
			return null;
		}
		return info != null ? new CallerInfo.Entry(info.getPackageName(), info.getUid()) : null;
	}

	public Bundle getRootHints() {
		return getBrowserRootHints();
	}

	/** Puts the player's queue on the player's media session, which the media state holds now. */
	protected void applyState(List<MediaSessionCompat.QueueItem> queue) {
		takeSession();
		if(mediaSession != null) {
			mediaSession.setQueue(queue);
		}
	}
}
