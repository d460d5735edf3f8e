/*
 * Fans bus messages out to subscribers: dispatch calls every subscriber except the sender on the
 * caller's thread, while post queues a dispatch without a sender on the main looper.
 */
package com.lanvobex.widget;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's message bus: dispatch calls the subscribers at once, post hands the message to the main looper first.
 */
public class SimpleMsgBus implements MsgBus {
	/**
	 * Copy-on-write lets a subscriber subscribe or unsubscribe inside onBusMsg without breaking
	 * the running loop.
	 */
	private final CopyOnWriteArrayList<MsgBusSubscriber> subscribers = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int id;

	public SimpleMsgBus(int id) {
		this.id = id;
	}

	@Override public void dispatchLocal(Object src, int what, int arg1, int arg2, Object obj) {
		dispatch(src, what, arg1, arg2, obj);
	}

	@Override public void dispatch(Object src, int what, int arg1, int arg2, Object obj) {
		for(MsgBusSubscriber s : subscribers) {
			if(s != src) {
				s.onBusMsg(this, what, arg1, arg2, obj);
			}
		}
	}

	@Override public void post(final int what, final int arg1, final int arg2, final Object obj) {
		// A null source matches no subscriber, so posted messages reach all of them.
		handler.post(() -> dispatch(null, what, arg1, arg2, obj));
	}

	@Override public void subscribe(MsgBusSubscriber subscriber) {
		// addIfAbsent keeps one entry per subscriber, so none gets a message twice.
		subscribers.addIfAbsent(subscriber);
	}

	@Override public void unsubscribe(MsgBusSubscriber subscriber) {
		subscribers.remove(subscriber);
	}

	@Override public int getId() { return id; }
	@Override public void setId(int id) { this.id = id; }
}
