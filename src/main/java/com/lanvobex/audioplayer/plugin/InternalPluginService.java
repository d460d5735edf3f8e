package com.lanvobex.audioplayer.plugin;

/**
 * A plugin built into the player (decoder, resampler, output), found by its id through NativePluginManager.
 */
public class InternalPluginService {
	/** A plugin that describes its current state. */
	public interface DetailedService {
		CharSequence getSummary();
		/** Null when the plugin has nothing to say for the mode. */
		CharSequence getDetail(int spdifMode);
	}

	public final String id;
	private final int iconRes;
	private final boolean iconTinted;

	public InternalPluginService(String id, int iconRes, boolean iconTinted) {
		this.id = id;
		this.iconRes = iconRes;
		this.iconTinted = iconTinted;
	}

	/** 0 for the default plugin icon. */
	public int getIconRes() {
		return iconRes;
	}

	public boolean isIconTinted() {
		return iconTinted;
	}
}
