/*
 * Stores state values by id and hands them out converted to the type a reader asks for; setState
 * records the value under a lock, then posts it on this bus's own message bus with what set to the
 * state id.
 */
package com.lanvobex.widget;

import android.util.SparseArray;

/**
 * The app's state bus: holds state values by id and announces each change on its message bus (what = stateId).
 */
public class SimpleStateBus implements StateBus {
	private final SparseArray<Object> states = new SparseArray<>();
	private final MsgBus msgBus;
	private final int id;

	public SimpleStateBus(int id) {
		this.id = id;
		this.msgBus = new SimpleMsgBus(id);
	}

	public void setState(int stateId, Object value) {
		synchronized(states) {
			states.put(stateId, value);
		}
		// Posting outside the lock keeps states unlocked while subscribers run; they run later on
		// the main thread and may read a newer value.
		msgBus.post(stateId, 0, 0, value);
	}

	@Override public boolean getBooleanState(int stateId) {
		Object v = getObjectState(stateId);
		// A number counts as true when its int value is nonzero, so 0.4f reads as false.
		return v instanceof Boolean ? (Boolean)v : v instanceof Number && ((Number)v).intValue() != 0;
	}

	@Override public float getFloatState(int stateId) {
		Object v = getObjectState(stateId);
		return v instanceof Number ? ((Number)v).floatValue() : 0;
	}

	@Override public int getIntState(int stateId) {
		Object v = getObjectState(stateId);
		return v instanceof Number ? ((Number)v).intValue() : v instanceof Boolean && (Boolean)v ? 1 : 0;
	}

	@Override public long getLongState(int stateId) {
		Object v = getObjectState(stateId);
		return v instanceof Number ? ((Number)v).longValue() : 0L;
	}

	@SuppressWarnings("unchecked")
	@Override public <T> T getObjectState(int stateId) {
		synchronized(states) {
			return (T)states.get(stateId);
		}
	}

	@Override public String getStringState(int stateId) {
		Object v = getObjectState(stateId);
		return v != null ? v.toString() : null;
	}

	@Override public int getStateBusId() { return id; }
	@Override public MsgBus getStateMsgBus() { return msgBus; }
}
