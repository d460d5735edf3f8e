/*
 * Defines a message bus: subscribers register with a bus and receive messages made of what, arg1,
 * arg2 and an object. It also gives ways to find a bus from an Android Context. A MsgBusProvider
 * maps a bus id to a bus, and the Helper methods wrap that lookup. They differ in what they do
 * when no real bus comes back: return null, throw AssertionError, or log and fall back to NOOP.
 * NOOP is a shared bus that does nothing, so a field can hold a non-null bus before one is bound.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.Log;

import com.lanvobex.utils.Utils;

/**
 * Tracks subscribers and dispatches messages to them.
 */
public interface MsgBus {
	/**
	 * A single shared instance that Helper compares by identity, so a provider that returns NOOP
	 * is treated as having no bus.
	 */
	MsgBus NOOP = new NoopMsgBus();
	/** Other names of NOOP: a field not bound to a bus yet */
	MsgBus EMPTY = NOOP, NONE = NOOP, DEFAULT = NOOP;

	void dispatchLocal(Object src, int what, int arg1, int arg2, Object obj);

	void dispatch(Object src, int what, int arg1, int arg2, Object obj);

	void post(int what, int arg1, int arg2, Object obj);

	void subscribe(MsgBusSubscriber subscriber);
	void unsubscribe(MsgBusSubscriber subscriber);

	int getId();
	void setId(int id);

	interface MsgBusProvider {
		MsgBus getBus(int busId);

		final class MsgBusProviderHelper {
			public static MsgBusProvider fromContext(Context context) {
				return Utils.findInContext(context, MsgBusProvider.class);
			}
			public static MsgBusProvider fromContextOrThrow(Context context) {
				MsgBusProvider res = Utils.findInContext(context, MsgBusProvider.class);
				if (res == null) { throw new AssertionError(); }
				return res;
			}
		}
	}

	interface MsgBusSubscriber {
		void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj);
	}

	final class Helper {
		/** @noinspection UnusedReturnValue*/
		/** Subscribes to the bus found for context. Throws AssertionError if no bus is found. */
		public static MsgBus subscribeTo(Context context, int busId, MsgBusSubscriber subscriber) {
			MsgBus bus = fromContextOrThrow(context, busId);
			bus.subscribe(subscriber);
			return bus;
		}

		/** Unsubscribes from the bus found for context. Throws AssertionError if no bus is found. */
		public static void unsubscribeFrom(Context context, int busId, MsgBusSubscriber subscriber) {
			fromContextOrThrow(context, busId).unsubscribe(subscriber);
		}

		public static MsgBus fromContext(Context context, int busId) {
			MsgBusProvider provider = Utils.findInContext(context, MsgBusProvider.class);
			return provider != null? provider.getBus(busId) : null;
		}

		public static MsgBus fromContextOrThrow(Context context, int busId) {
			// A context that is itself a provider is asked directly. Otherwise the search goes
			// through fromContext, which yields null when Utils.findInContext finds no provider.
			MsgBus res = (context instanceof MsgBusProvider)? ((MsgBusProvider)context).getBus(busId) : fromContext(context, busId);
			if (res == null || res == MsgBus.NOOP) { throw new AssertionError("bus=" + res + " context=" + context); }
			return res;
		}

		public static MsgBus fromContextOrNoop(Context context, int busId) {
			MsgBus res = (context instanceof MsgBusProvider)? ((MsgBusProvider)context).getBus(busId) : fromContext(context, busId);
			// A missing bus and NOOP are both logged with a new Exception, so the log shows the
			// caller's stack, but neither case throws.
			if (res == null || res == MsgBus.NOOP) {
				Log.e("MsgBus.Helper", "busId=" + busId, new Exception());
			}

			// Null becomes NOOP, and NOOP is returned as it is, so this method never returns null.
			return res != null? res : MsgBus.NOOP;
		}
	}

	final class NoopMsgBus implements MsgBus {
		@Override public final String toString() { return "NoopMsgBus"; }
		@Override public final void dispatch(Object src, int what, int arg1, int arg2, Object obj) {}
		@Override public final void post(int what, int arg1, int arg2, Object obj) {}
		@Override public final void subscribe(MsgBusSubscriber subscriber) {}
		@Override public final void unsubscribe(MsgBusSubscriber subscriber) {}
		/**
		 * The id -1 marks the unbound bus, and setId is ignored, so NOOP's id can't change.
		 */
		@Override public final int getId() { return -1; }
		@Override public final void setId(int id) {}
		@Override public final void dispatchLocal(Object src, int what, int arg1, int arg2, Object obj) {}
	}
}
