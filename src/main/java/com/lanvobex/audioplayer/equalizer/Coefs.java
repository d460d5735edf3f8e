package com.lanvobex.audioplayer.equalizer;

/**
 * Biquad filter maths of the equalizer (RBJ cookbook forms): the response of one band filter.
 */
public final class Coefs {
	/** Peaking filter, boosts or cuts around the frequency */
	public static final int TYPE_PEAK = 0;
	/** Low shelf, boosts or cuts below the frequency */
	public static final int TYPE_LOW_SHELF = 1;
	/** High shelf, boosts or cuts above the frequency */
	public static final int TYPE_HIGH_SHELF = 2;

	private Coefs() {}

	/**
	 * Fills out[0..n) with the response in dB of a biquad of the given type at n frequencies spaced
	 * logarithmically from fromHz to toHz (both included). An unknown type is taken as a peak.
	 */
	public static void native_filter_evaluate_freqs(int sampleRate, float freqHz, int type, float q, float fromHz, float toHz, int n, float gainDb, float[] out) {
		final double a = Math.pow(10, gainDb / 40.0);
		final double w0 = 2 * Math.PI * freqHz / sampleRate;
		final double cos = Math.cos(w0);
		final double alpha = Math.sin(w0) / (2 * (q > 0 ? q : 0.707));
		final double sqa2 = 2 * Math.sqrt(a) * alpha;
		final double b0, b1, b2, a0, a1, a2;
		switch (type) {
			case TYPE_LOW_SHELF:
				b0 = a * ((a + 1) - (a - 1) * cos + sqa2);
				b1 = 2 * a * ((a - 1) - (a + 1) * cos);
				b2 = a * ((a + 1) - (a - 1) * cos - sqa2);
				a0 = (a + 1) + (a - 1) * cos + sqa2;
				a1 = -2 * ((a - 1) + (a + 1) * cos);
				a2 = (a + 1) + (a - 1) * cos - sqa2;
				break;
			case TYPE_HIGH_SHELF:
				b0 = a * ((a + 1) + (a - 1) * cos + sqa2);
				b1 = -2 * a * ((a - 1) + (a + 1) * cos);
				b2 = a * ((a + 1) + (a - 1) * cos - sqa2);
				a0 = (a + 1) - (a - 1) * cos + sqa2;
				a1 = 2 * ((a - 1) - (a + 1) * cos);
				a2 = (a + 1) - (a - 1) * cos - sqa2;
				break;
			default:
				b0 = 1 + alpha * a;
				b1 = -2 * cos;
				b2 = 1 - alpha * a;
				a0 = 1 + alpha / a;
				a1 = -2 * cos;
				a2 = 1 - alpha / a;
				break;
		}
		final double ratio = n > 1 ? Math.log(toHz / fromHz) / (n - 1) : 0;
		for (int i = 0; i < n; i++) {
			final double w = 2 * Math.PI * fromHz * Math.exp(ratio * i) / sampleRate;
			final double c1 = Math.cos(w), s1 = Math.sin(w), c2 = Math.cos(2 * w), s2 = Math.sin(2 * w);
			// |b0 + b1 e^-jw + b2 e^-2jw|^2 over the same for a
			final double nr = b0 + b1 * c1 + b2 * c2, ni = b1 * s1 + b2 * s2;
			final double dr = a0 + a1 * c1 + a2 * c2, di = a1 * s1 + a2 * s2;
			out[i] = (float)(10 * Math.log10((nr * nr + ni * ni) / (dr * dr + di * di)));
		}
	}
}
