package app.activity;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Short vibrations on touch down and up, for views that track a drag.
 */
public final class Haptics {
	private final Vibrator vibrator;

	private Haptics(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	/** null when haptic feedback is off or the device has no vibrator */
	public static Haptics from(Context context) {
		if (!BuildFlags.hapticFeedback) return null;
		final Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		return v != null && v.hasVibrator() ? new Haptics(v) : null;
	}

	public void onPress() {
		vibrate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? VibrationEffect.EFFECT_CLICK : 20);
	}

	public void onRelease() {
		vibrate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? VibrationEffect.EFFECT_TICK : 10);
	}

	@SuppressWarnings("deprecation")
	private void vibrate(int effectOrMs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			vibrator.vibrate(VibrationEffect.createPredefined(effectOrMs));
		} else {
			vibrator.vibrate(effectOrMs);
		}
	}
}
