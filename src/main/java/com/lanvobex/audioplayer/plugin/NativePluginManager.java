package com.lanvobex.audioplayer.plugin;

import com.lanvobex.audioplayer.plugin.resampler3.Resampler3PluginService;

import java.util.HashMap;

/**
 * The player's built-in plugins by id (the app's "__NativePluginManager").
 */
public final class NativePluginManager {
	private final HashMap<String, InternalPluginService> services = new HashMap<>();

	public NativePluginManager() {
		register(new Resampler3PluginService());
	}

	public synchronized void register(InternalPluginService service) {
		services.put(service.id, service);
	}

	/** Null for an unknown or null id. */
	public synchronized InternalPluginService findService(String id) {
		return id != null ? services.get(id) : null;
	}
}
