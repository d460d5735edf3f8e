package androidx.media;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A media client of a browser service, connected the way the media framework connects one (through the service's
 * own connection records): while the service answers, it knows the client and its root hints, and the lists it sends
 * to a subscribed id, at once or later, reach this client.
 */
public final class TestBrowserClient {
	/** Each list sent to a subscription, by id, in order */
	public final List<String> loads = new ArrayList<>();
	public final HashMap<String, List<MediaBrowserCompat.MediaItem>> children = new HashMap<>();
	private final MediaBrowserServiceCompat service;
	private final String pkg;
	private final Bundle rootHints;
	private final Object record;
	private final Binder binder = new Binder();
	private final Field current;

	public TestBrowserClient(MediaBrowserServiceCompat service, String pkg, Bundle rootHints) {
		this.service = service;
		this.pkg = pkg;
		this.rootHints = rootHints;
		try {
			Class<?> callbacksType = Class.forName("androidx.media.MediaBrowserServiceCompat$ServiceCallbacks");
			Object callbacks = Proxy.newProxyInstance(callbacksType.getClassLoader(), new Class<?>[] { callbacksType }, (proxy, m, args) -> {
				if(m.getName().equals("asBinder")) return binder;
				if(m.getName().equals("onLoadChildren")) {
					loads.add((String)args[0]);
					children.put((String)args[0], (List<MediaBrowserCompat.MediaItem>)args[1]);
				}
				return null;
			});
			Constructor<?> ctor = Class.forName("androidx.media.MediaBrowserServiceCompat$ConnectionRecord").getDeclaredConstructor(
					MediaBrowserServiceCompat.class, String.class, int.class, int.class, Bundle.class, callbacksType);
			ctor.setAccessible(true);
			record = ctor.newInstance(service, pkg, Process.myPid(), Process.myUid(), rootHints, callbacks);
			current = MediaBrowserServiceCompat.class.getDeclaredField("mCurConnection");
			current.setAccessible(true);
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void setCurrent(Object record) {
		try {
			current.set(service, record);
		} catch(IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The root the service gives this client, or null when it refuses it. */
	@SuppressWarnings("unchecked")
	public MediaBrowserServiceCompat.BrowserRoot connect() throws ReflectiveOperationException {
		setCurrent(record);
		try {
			MediaBrowserServiceCompat.BrowserRoot root = service.onGetRoot(pkg, Process.myUid(), rootHints);
			if(root != null) {
				Field connections = MediaBrowserServiceCompat.class.getDeclaredField("mConnections");
				connections.setAccessible(true);
				((Map<IBinder, Object>)connections.get(service)).put(binder, record);
			}
			return root;
		} finally {
			setCurrent(null);
		}
	}

	/** Subscribes to id and waits for its first list. */
	public List<MediaBrowserCompat.MediaItem> browse(String id) throws ReflectiveOperationException {
		int n = loads.size();
		Method add = MediaBrowserServiceCompat.class.getDeclaredMethod("addSubscription", String.class, record.getClass(), IBinder.class, Bundle.class);
		add.setAccessible(true);
		add.invoke(service, id, record, binder, null);
		awaitLoads(n + 1);
		return children.get(id);
	}

	/** The search's results, once sent. */
	public List<MediaBrowserCompat.MediaItem> search(String query, Bundle extras) {
		final Answer<List<MediaBrowserCompat.MediaItem>> answer = new Answer<>();
		setCurrent(record);
		try {
			service.onSearch(query, extras, answer);
		} finally {
			setCurrent(null);
		}
		for(int i = 0; !answer.sent && i < 500; i++) {
			step();
		}
		return answer.value;
	}

	/** Runs the main looper until count lists have arrived (or 5 s have passed). */
	public void awaitLoads(int count) {
		for(int i = 0; loads.size() < count && i < 500; i++) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(10);
		} catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final class Answer<T> extends MediaBrowserServiceCompat.Result<T> {
		T value;
		boolean sent;

		Answer() {
			super("search");
		}

		@Override
		void onResultSent(T result) {
			value = result;
			sent = true;
		}
	}
}
