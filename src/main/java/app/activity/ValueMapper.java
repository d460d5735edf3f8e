package app.activity;

import android.content.res.Resources;

/**
 * Maps a knob's 0..1 progress to the value it stands for, and formats that value.
 */
public interface ValueMapper {
	boolean isIntegral();

	double toProgress(double value);

	double toValue(double progress, boolean withFlush);

	String formatValue(Resources resources, double value);
}
