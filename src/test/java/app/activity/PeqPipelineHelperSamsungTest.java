/*
 * Drives PeqPipelineHelperSamsung through prepare, apply, release, reset and a second prepare,
 * with AudioEffect shadowed so that every effect the helper creates is recorded. The shadow keeps
 * the type, priority and session given at setup, marks release, reports that the app holds
 * control, and captures the short value written to parameter 0. The test checks what the helper
 * made and set through these records, without touching real audio effects. The made list is static
 * and shared, so the test clears it after building the helper, and indexes into it in creation
 * order.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.Parcel;

import com.lanvobex.audioplayer.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeqPipelineHelperSamsungTest.DeviceEffect.class)
public class PeqPipelineHelperSamsungTest {
	/** The device's effects: each one made is recorded, and the app has control of it. */
	@Implements(AudioEffect.class)
	public static class DeviceEffect extends ShadowAudioEffect {
		/**
		 * Static, so every AudioEffect's shadow appends to one list; the list order is creation
		 * order, which the indexes below rely on.
		 */
		public static final List<DeviceEffect> made = new ArrayList<>();
		@RealObject AudioEffect effect;
		public String type;
		public int priority, session;
		public boolean released;
		short volume;

		/**
		 * Replaces the framework's native setup: it records the arguments the test asserts on and
		 * returns success, so the AudioEffect constructor completes.
		 */
		@Implementation
		protected int native_setup(Object ref, String type, String uuid, int priority, int session, int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attributionSource, boolean probe) {
			this.type = type;
			this.priority = priority;
			this.session = session;
			made.add(this);
			return AudioEffect.SUCCESS;
		}

		@Implementation
		protected boolean native_hasControl() {
			return true;
		}

		@Implementation
		protected void native_release() {
			released = true;
		}

		/** Keeps the short value of parameter 0, as PeqNativeUtils.command sets it. */
		@Implementation
		protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
			// Only for a 4-byte parameter whose first byte is 0 and a 2-byte value; the bytes are
			// read little-endian, low byte masked, high byte kept signed. For -9600 the bytes are
			// 0x80, 0xDA: 0x80 | (-38 << 8) = 0xFFFFDA80, which is -9600 as a short.
			if(psize == 4 && param[0] == 0 && vsize == 2) volume = (short)((value[0] & 0xff) | (value[1] << 8));
			// Still hands the call to ShadowAudioEffect, so its own handling of the parameter is
			// kept.
			return super.native_setParameter(psize, param, vsize, value);
		}
	}

	@Test
	public void preparesAppliesReleasesAndResets() {
		assertTrue(SoLoader.isLoaded());
		Application app = RuntimeEnvironment.getApplication();
		PeqPipelineHelperSamsung helper = new PeqPipelineHelperSamsung(Looper.getMainLooper(), app.getSystemService(AudioManager.class), app.getPackageManager(), null, false);
		// Cleared after construction, so the counts below include only effects made by prepare and
		// apply.
		DeviceEffect.made.clear();

		// An unknown package leaves no uid, so the effect is applied without invalidating the track.
		assertEquals(0, helper.prepare("com.example.unknown", 7));
		helper.apply(7);
		assertEquals(1, DeviceEffect.made.size());
		DeviceEffect fx = DeviceEffect.made.get(0);
		assertEquals("09e8ede0-ddde-11db-b4f6-0002a5d5c51b", fx.type);
		assertEquals(1337, fx.priority);
		assertEquals(7, fx.session);
		assertTrue(fx.effect.getEnabled());
		assertEquals(-9600, fx.volume);

		// Applied once per prepare.
		helper.apply(7);
		// Still one effect: a second apply without a new prepare creates nothing.
		assertEquals(1, DeviceEffect.made.size());

		helper.release();
		// release marks the effect that apply made.
		assertTrue(fx.released);

		// Not prepared again until reset; then a known package's track is invalidated and the effect is made anew on
		// the prepared session.
		helper.prepare(app.getPackageName(), 9);
		helper.apply(9);
		// The count stays at 1 because prepare without a reset had no effect, so apply(9) made
		// nothing.
		assertEquals(1, DeviceEffect.made.size());
		helper.reset();
		helper.prepare(app.getPackageName(), 9);
		helper.apply(11);
		// After reset, prepare and apply(11) make two more effects: index 1 on session 11, set to
		// the same volume and then released, and index 2 on the prepared session 9, left
		// unreleased and not enabled.
		assertEquals(3, DeviceEffect.made.size());
		assertTrue(DeviceEffect.made.get(1).released);
		assertEquals(11, DeviceEffect.made.get(1).session);
		assertEquals(-9600, DeviceEffect.made.get(1).volume);
		DeviceEffect remade = DeviceEffect.made.get(2);
		assertEquals(9, remade.session);
		assertFalse(remade.released);
		assertFalse(remade.effect.getEnabled());
	}
}
