package com.lanvobex.audioplayer.equalizer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CoefsTest {
	private static final int RATE = 42000;

	/**
	 * |H| in dB of a second-order section with the RBJ cookbook coefficients, worked out here from the transfer
	 * function in its pole-zero-free form: the analog prototype's magnitude, mapped through the bilinear transform.
	 */
	private static double expected(int type, double f0, double q, double gainDb, double f) {
		double a = Math.pow(10, gainDb / 40);
		// bilinear warping: the analog frequency at which the digital one at f is seen, relative to f0
		double w = Math.tan(Math.PI * f / RATE) / Math.tan(Math.PI * f0 / RATE);
		double w2 = w * w;
		double num, den;
		switch(type) {
			case Coefs.TYPE_LOW_SHELF: {
				// H(s) = A (s^2 + sqrt(A)/Q s + A) / (A s^2 + sqrt(A)/Q s + 1)
				double k = Math.sqrt(a) / q;
				num = a * a * (sq(a - w2) + sq(k * w));
				den = sq(1 - a * w2) + sq(k * w);
				break;
			}
			case Coefs.TYPE_HIGH_SHELF: {
				// H(s) = A (A s^2 + sqrt(A)/Q s + 1) / (s^2 + sqrt(A)/Q s + A)
				double k = Math.sqrt(a) / q;
				num = a * a * (sq(1 - a * w2) + sq(k * w));
				den = sq(a - w2) + sq(k * w);
				break;
			}
			default:
				// H(s) = (s^2 + s A/Q + 1) / (s^2 + s/(A Q) + 1)
				num = sq(1 - w2) + sq(w * a / q);
				den = sq(1 - w2) + sq(w / (a * q));
		}
		return 10 * Math.log10(num / den);
	}

	private static double sq(double v) {
		return v * v;
	}

	private static void check(int type, float f0, float q, float gainDb) {
		int n = 64;
		float[] out = new float[n];
		Coefs.native_filter_evaluate_freqs(RATE, f0, type, q, 20f, 21000f, n, gainDb, out);
		for(int i = 0; i < n; i++) {
			double f = 20 * Math.pow(21000 / 20.0, i / (double)(n - 1));
			assertEquals("type " + type + " at " + f + " Hz", expected(type, f0, q, gainDb, Math.min(f, RATE / 2.0 - 1)), out[i], 0.01);
		}
	}

	@Test
	public void peakAndShelfResponses() {
		check(Coefs.TYPE_PEAK, 1000, 1.4f, 9);
		check(Coefs.TYPE_PEAK, 120, 0.7f, -12);
		check(Coefs.TYPE_LOW_SHELF, 200, 0.707f, 6);
		check(Coefs.TYPE_HIGH_SHELF, 6000, 0.707f, -8);

		// the landmarks: a peak's gain at its frequency, a low shelf's at DC, a high shelf's at Nyquist
		float[] one = new float[2];
		Coefs.native_filter_evaluate_freqs(RATE, 1000, Coefs.TYPE_PEAK, 2, 1000, 1000, 2, 7.5f, one);
		assertEquals(7.5, one[0], 1e-3);
		Coefs.native_filter_evaluate_freqs(RATE, 300, Coefs.TYPE_LOW_SHELF, 0.707f, 1, 21000, 2, 5, one);
		assertEquals(5, one[0], 0.01);
		assertEquals(0, one[1], 0.01);
		Coefs.native_filter_evaluate_freqs(RATE, 3000, Coefs.TYPE_HIGH_SHELF, 0.707f, 1, 21000, 2, -4, one);
		assertEquals(0, one[0], 0.01);
		assertEquals(-4, one[1], 0.01);
	}
}
