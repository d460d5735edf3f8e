package app;

import android.content.Context;

import com.lanvobex.audioplayer.R;

import java.util.Locale;

/**
 * Texts and icons for the player's audio values.
 */
public final class ValueFormatter {
	/** A gain in dB, with its sign. */
	public static CharSequence format(Context context, int gain) {
		return String.format(Locale.ROOT, "%+d %s", gain, context.getString(R.string.db_short));
	}

	/** The icon of an output device type as the player reports it (state_volume_device): 2 is a headset. */
	public static int iconFor(int device) {
		return device == 2 ? R.drawable.ic_output_headset : R.drawable.ic_output_speaker;
	}
}
