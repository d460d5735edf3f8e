/*
 * Defines a read-only state store: typed getters look values up by an int state id, and each store
 * reports its own id and a MsgBus. A StateBusProvider found through an Android Context maps ids to
 * stores; it can hand back another provider through mainThread() and accepts register and
 * unregister calls. Helper wraps the lookup and returns null, falls back to NOOP, or throws
 * AssertionError when nothing real is found. The NOOP store and NOOP provider return defaults and
 * ignore registration.
 */
package com.lanvobex.widget;

import android.content.Context;

import com.lanvobex.utils.Utils;

/**
 * App state bus, provides state getters.
 */
public interface StateBus {
	/**
	 * Returned by lookups that fall back instead of failing: its getters yield false, 0 or null,
	 * its id is -1 and its bus is MsgBus.NOOP.
	 */
	StateBus NOOP = new NoopStateBus();

	boolean getBooleanState(int stateId);

	float getFloatState(int stateId);

	int getIntState(int stateId);

	long getLongState(int stateId);

	/** @param <T> Inferred return object type */
	<T> T getObjectState(int stateId);

	String getStringState(int stateId);

	int getStateBusId();

	MsgBus getStateMsgBus();

	interface StateBusProvider {
		StateBusProvider NOOP = new NoopStateBusProvider();

		StateBusProvider mainThread();
		StateBus getStateBus(int stateBusId);

		/** Registers a bus */
		void register(StateBus bus);
		/** Unregisters a bus */
		void unregister(StateBus bus);

		final class StateBusProviderHelper {
			public static StateBusProvider fromContext(Context context) {
				return Utils.checkNotNull(Utils.findInContext(context, StateBusProvider.class));
			}
		}
		final class NoopStateBusProvider implements StateBusProvider {
			/**
			 * Returns itself, so mainThread() on NOOP still yields NOOP, whose getStateBus gives
			 * StateBus.NOOP.
			 */
			@Override public final StateBusProvider mainThread() { return this; }
			@Override public final StateBus getStateBus(int stateBusId) { return StateBus.NOOP; }
			@Override public final void register(StateBus bus) {}
			@Override public final void unregister(StateBus bus) {}
		}
	}

	final class Helper {
		public static StateBus fromContext(Context context, int busId) {
			StateBusProvider provider = Utils.findInContext(context, StateBusProvider.class);
			// A provider equal to StateBusProvider.NOOP counts as absent here, so the caller gets
			// null rather than StateBus.NOOP.
			return (provider != null) && (provider != StateBusProvider.NOOP)? provider.getStateBus(busId) : null;
		}
		public static StateBus fromContextMainTh(Context context, int busId) {
			StateBusProvider provider = Utils.findInContext(context, StateBusProvider.class);
			// Resolves through mainThread() before getStateBus, unlike fromContext, which queries the
			// provider directly.
			return (provider != null) && (provider != StateBusProvider.NOOP)? provider.mainThread().getStateBus(busId) : null;
		}
		public static StateBus fromContextMainThOrNoop(Context context, int busId) {
			StateBusProvider provider = Utils.findInContext(context, StateBusProvider.class);
			return (provider != null) && (provider != StateBusProvider.NOOP)? provider.mainThread().getStateBus(busId) : StateBus.NOOP;
		}

		public static StateBus fromContextMainThOrThrow(Context context, int busId) {
			StateBus res = fromContextMainTh(context, busId);
			// Fails on null or NOOP; the message shows the id in hex and the name Utils.getIdName
			// gives for it.
			if (res == null || res == NOOP) { throw new AssertionError("bus=" + res + " busId=0x" + Integer.toHexString(busId) + " "+Utils.getIdName(context, busId) + " context=" + context); }
			return res;
		}

		public static StateBus fromContextOrNoop(Context context, int busId) {
			StateBusProvider provider = Utils.findInContext(context, StateBusProvider.class);
			return (provider != null) && (provider != StateBusProvider.NOOP)? provider.getStateBus(busId) : StateBus.NOOP;
		}

		public static StateBus fromContextOrThrow(Context context, int busId) {
			// Unlike fromContextMainThOrThrow, this skips mainThread() and puts only the context
			// in the error.
			StateBus res = fromContext(context, busId);
			if (res == null || res == NOOP) { throw new AssertionError(context); }
			return res;
		}
	}

	final class NoopStateBus implements StateBus {
		@Override public final boolean getBooleanState(int stateId) { return false; }
		@Override public final float getFloatState(int stateId) { return 0; }
		@Override public final int getIntState(int stateId) { return 0; }
		@Override public final long getLongState(int stateId) { return 0l; }
		@Override public final <T> T getObjectState(int stateId) { return null; }
		@Override public final String getStringState(int stateId) { return null; }
		@Override public final int getStateBusId() { return -1; }
		@Override public final MsgBus getStateMsgBus() { return MsgBus.NOOP; }
	}
}
