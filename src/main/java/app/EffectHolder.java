package app;

import android.media.audiofx.AudioEffect;

/**
 * Holds the audio effect that PeqNativeUtils.commandFromHolder sends its commands to (null when there is none).
 */
public class EffectHolder {
	public AudioEffect audioEffect;
}
