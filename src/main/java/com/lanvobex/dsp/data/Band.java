package com.lanvobex.dsp.data;

import android.content.res.Resources;

import app.activity.ValueMapper;

import com.lanvobex.utils.Utils;

/**
 * One equalizer band. The gain is kept normalized to -1..1, which is ±15 dB. serial names the band,
 * changeSerial grows with each change of its filter, so views rebuild only what changed.
 */
public class Band {
	/** Gain knob: ±15 dB mapped to 0..1 progress */
	public static final ValueMapper GAIN_VALUE = new Range("%.1f dB", -15, 15, false);
	/** Q knob: 0.1..10, logarithmic */
	public static final ValueMapper Q_VALUE = new Range("%.2f", 0.1, 10, true);

	private static int nextSerial = 1;

	public final int serial;
	public int changeSerial;
	public int color;
	public int type;
	public int channels;
	/** -1..1 */
	public float gain;
	public float q = 1;
	public float frequency;
	public boolean parametric;

	public final ValueMapper gainBandValue = GAIN_VALUE;
	public final ValueMapper qBandValue = Q_VALUE;

	public Band(float frequency, float gain, boolean parametric) {
		this.serial = nextSerial++;
		this.frequency = frequency;
		this.gain = gain;
		this.parametric = parametric;
	}

	public final float getGain() {
		return gain;
	}

	/** The gain in dB, as the gain knob shows it */
	public final double getGainKnobValue() {
		return gain * 15;
	}

	public final float getFrequency() {
		return frequency;
	}

	/** The gain as 0..1 */
	public final float getNormalizedGain() {
		return (gain + 1) / 2;
	}

	/** Marks the filter as changed, so its response is rebuilt */
	public final void changed() {
		changeSerial++;
	}

	/** Maps a band value between min and max to a knob's 0..1 progress, linearly or on a log scale */
	static final class Range implements ValueMapper {
		private final String format;
		private final double min, max;
		private final boolean log;

		Range(String format, double min, double max, boolean log) {
			this.format = format;
			this.min = min;
			this.max = max;
			this.log = log;
		}

		@Override public boolean isIntegral() {
			return false;
		}

		@Override public double toProgress(double value) {
			return log ? Math.log(value / min) / Math.log(max / min) : (value - min) / (max - min);
		}

		@Override public double toValue(double progress, boolean withFlush) {
			return log ? min * Math.pow(max / min, progress) : min + progress * (max - min);
		}

		@Override public String formatValue(Resources resources, double value) {
			return Utils.formatString(format, value);
		}
	}
}
