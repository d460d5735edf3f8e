package com.lanvobex.audioplayer;

import android.util.SparseArray;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.PseudoAlertDialogAPI;
import com.lanvobex.widget.SimpleMsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;
import com.lanvobex.widget.base.PseudoAlertDialog;

/**
 * The app: owns the message and state buses (one of each per id) and serves the app-wide objects that the code
 * asks for through getSystemService.
 */
public class Application extends BasePowerWidgetApplication implements StateBus.StateBusProvider, MsgBus.MsgBusProvider {
	private final SparseArray<MsgBus> msgBuses = new SparseArray<>();
	private final SparseArray<StateBus> stateBuses = new SparseArray<>();
	private PseudoAlertDialog.BuilderFactory dialogBuilderFactory;

	@Override
	public MsgBus getBus(int busId) {
		synchronized(msgBuses) {
			MsgBus bus = msgBuses.get(busId);
			if(bus == null) {
				msgBuses.put(busId, bus = new SimpleMsgBus(busId));
			}
			return bus;
		}
	}

	@Override
	public StateBus.StateBusProvider mainThread() {
		return this;
	}

	@Override
	public StateBus getStateBus(int stateBusId) {
		synchronized(stateBuses) {
			StateBus bus = stateBuses.get(stateBusId);
			if(bus == null) {
				stateBuses.put(stateBusId, bus = new SimpleStateBus(stateBusId));
			}
			return bus;
		}
	}

	@Override
	public void register(StateBus bus) {
		synchronized(stateBuses) {
			stateBuses.put(bus.getStateBusId(), bus);
		}
	}

	@Override
	public void unregister(StateBus bus) {
		synchronized(stateBuses) {
			if(stateBuses.get(bus.getStateBusId()) == bus) {
				stateBuses.remove(bus.getStateBusId());
			}
		}
	}

	@Override
	public Object getSystemService(String name) {
		switch(name) {
			case PseudoAlertDialogAPI.BuilderFactory.SERVICE_NAME:
				synchronized(this) {
					if(dialogBuilderFactory == null) dialogBuilderFactory = new PseudoAlertDialog.BuilderFactory();
					return dialogBuilderFactory;
				}
			default:
				return super.getSystemService(name);
		}
	}
}
