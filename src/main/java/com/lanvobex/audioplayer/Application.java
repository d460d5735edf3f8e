package com.lanvobex.audioplayer;

import app.AppScannerSupport;

import android.util.SparseArray;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleMsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

/**
 * The app: owns the message and state buses (one of each per id) and serves the app-wide objects that the code
 * asks for through getSystemService.
 */
public class Application extends BasePowerWidgetApplication implements StateBus.StateBusProvider, MsgBus.MsgBusProvider {
	private final SparseArray<MsgBus> msgBuses = new SparseArray<>();
	private final SparseArray<StateBus> stateBuses = new SparseArray<>();
	private AppScannerSupport appScannerSupport;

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
			case "AppScannerSupport":
				synchronized(this) {
					if(appScannerSupport == null) {
						appScannerSupport = new AppScannerSupport(this);
					}
					return appScannerSupport;
				}
			default:
				return super.getSystemService(name);
		}
	}
}
