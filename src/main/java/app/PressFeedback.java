package app;

import android.content.Context;

import app.activity.Haptics;

/**
 * Feedback while a slider thumb is held: a tap when it is taken and when it is let go.
 */
public final class PressFeedback {
	private final Haptics haptics;
	private boolean active;

	private PressFeedback(Haptics haptics) {
		this.haptics = haptics;
	}

	public static PressFeedback create(Context context) {
		return new PressFeedback(Haptics.from(context));
	}

	public void startFeedback() {
		if (!active) {
			active = true;
			if (haptics != null) haptics.onPress();
		}
	}

	public void stopFeedback() {
		if (active) {
			active = false;
			if (haptics != null) haptics.onRelease();
		}
	}
}
