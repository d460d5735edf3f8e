package app.activity;

import android.util.Log;

/**
 * The multi-sound parameter channel of the audio system (API 30 and above), where AudioManager no longer takes
 * these keys: the parameters go to android.media.AudioSystem.setParameters, a platform method outside the public API.
 */
public final class MultiSoundControl {
	/** Returns the audio system's status, or -1 when the call is not possible. */
	public static int setParameters(String keyValuePairs) {
		try {
			return (Integer) Class.forName("android.media.AudioSystem").getMethod("setParameters", String.class).invoke(null, keyValuePairs);
		} catch (Throwable th) {
			Log.e("MultiSoundControl", keyValuePairs, th);
			return -1;
		}
	}
}
