package com.lanvobex.audioplayer.plugin.resampler3;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.InternalPluginService;

/**
 * The player's resampler: its mode (an index of the audio_resampler names) and rate as the player last set them.
 */
public final class Resampler3PluginService extends InternalPluginService {
	public static final String ID = "com.lanvobex.audioplayer/plugin.resampler3";

	public volatile int modeIndex;
	public volatile int rate;

	public Resampler3PluginService() {
		super(ID, R.drawable.ic_plugin_resampler, true);
	}
}
