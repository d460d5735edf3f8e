package common;

/** Waveform helpers. */
public final class WaveUtils {
	private WaveUtils() {
	}

	/** Resamples src to n points, each the peak of the source span it covers. */
	public static float[] resample(float[] src, int n) {
		float[] res = new float[n];
		for (int i = 0; i < n; i++) {
			int from = (int)((long)i * src.length / n);
			int to = Math.max(from + 1, (int)((long)(i + 1) * src.length / n));
			float peak = 0;
			for (int j = from; j < to && j < src.length; j++) {
				peak = Math.max(peak, Math.abs(src[j]));
			}
			res[i] = peak;
		}
		return res;
	}
}
