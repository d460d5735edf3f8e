/*
 * Drives a volume audio effect on a playback session through a small state machine. prepare
 * records the session and looks up the package's uid (state 1). apply creates and enables the
 * effect, sends a level command and, when a uid is known, invalidates that track through platform
 * parameters and recreates the effect (state 2). release sends a final level and frees the effect
 * (state 4), and reset returns to state 0. All effect commands share one preallocated
 * little-endian buffer.
 */
package app.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvobex.equalizer.eq.PeqNativeUtils;
import com.lanvobex.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class PeqPipelineHelperSamsung implements PeqPipeline.PipelineListener {
	private static final UUID VOLUME_TYPE_UUID = UUID.fromString("09e8ede0-ddde-11db-b4f6-0002a5d5c51b");
	private static final UUID IMPLEMENTATION_UUID = UUID.fromString("119341a0-8469-11df-81f9-0002a5d5c51b");
	/**
	 * Fixed 18-byte command: four ints, then a short at offset 16 that sendVolumeCommand
	 * overwrites with each level; replyBuffer receives the 4-byte reply.
	 */
	private ByteBuffer commandBuffer;
	private byte[] replyBuffer;
	private int bufferLength = 18;
	private AudioEffect volumeEffect;
	private int maxRetries = 5;
	private String packageName;
	private int trackUid;
	private int sessionId = Integer.MIN_VALUE;
	/**
	 * 0 idle, 1 prepared, 2 applied, 4 released; the public methods check it so that work happens
	 * only in that order.
	 */
	private int state = 0;

	private Handler handler;
	private final Handler secondaryHandler;

	private Object lock = new Object();
	private final PackageManager packageManager;
	private final boolean disableVolume;
	private AudioManager audioManager;
	/**
	 * One-element out-parameter that createVolumeEffect sets when a construction attempt throws;
	 * prepare clears it.
	 */
	private final boolean[] invalidated = new boolean[1];

	private void releaseVolumeEffect() {
		AudioEffect volumeEffect = this.volumeEffect;
		if( volumeEffect != null ) {
			try {
				volumeEffect.release();
			} catch (Throwable th) {
				Log.e("PeqPipelineHelperSamsung", "", th);
			}
			// Cleared even when release throws, so the next setup builds a fresh effect.
			this.volumeEffect = null;
		}
	}

	/**
	 * Returns new Volume FX. Releases prev mVolumeFX
	 * @return null on fail
	 */
	private AudioEffect createVolumeEffect(int audioSessionId, boolean[] outInvalidated) {
		AudioEffect audioEffect = null;
		releaseVolumeEffect();

		// Up to 3 attempts to create the effect
		for(int i = 3; i-- > 0; ) {
			try {
				// Reflection on the four-argument constructor; the first success is stored and
				// ends the loop, and if all three attempts throw, null is returned with
				// volumeEffect already released.
				audioEffect = AudioEffect.class.getConstructor(UUID.class, UUID.class, int.class, int.class).newInstance(new Object[] {VOLUME_TYPE_UUID, IMPLEMENTATION_UUID, 1337, audioSessionId} );
				this.volumeEffect = audioEffect;
			} catch (Throwable th) {
				if(outInvalidated != null) outInvalidated[0] = true;
				Log.e("PeqPipelineHelperSamsung", "createVFX FAIL th=" + th.getMessage(), null);
				continue;
			}
			break;
		}
		return audioEffect;
	}

	private boolean sendVolumeCommand(int command) {
		AudioEffect volumeFX = this.volumeEffect;
		ByteBuffer buffer = this.commandBuffer;
		if( volumeFX != null && buffer != null ) {
			short s0 = (short) command;
			try {
				// Only the trailing short changes, so the first 16 bytes stay as the constructor
				// wrote them; a command value outside the short range is truncated by the cast.
				buffer.putShort(16, s0);
				PeqNativeUtils.command(volumeFX, 5, buffer.array(), this.replyBuffer);
				return true;
			} catch (Throwable th) {
				Log.e("PeqPipelineHelperSamsung", "", th);
			}
		}
		return false;
	}

	private boolean setupVolumeEffect(int audioSessionId, boolean[] outInvalidated) {
		AudioEffect audioeffect = this.volumeEffect;
		if( audioeffect == null ) {
			audioeffect = createVolumeEffect(audioSessionId, outInvalidated);
		}
		if( audioeffect == null ) {
			Log.e("PeqPipelineHelperSamsung", "setupVolumeFX FAIL !mVolumeFX sessionId=" + audioSessionId, new Exception());
			return false;
		}

		// An effect without control cannot be driven, so it is released and the next apply tries
		// to create it again.
		if( !audioeffect.hasControl() ) {
			Log.e("PeqPipelineHelperSamsung", "setupVolumeFX FAIL has no control sessionId=" + audioSessionId, new Exception());
			releaseVolumeEffect();
			return false;
		}

		try {
			audioeffect.setEnabled(true);
		} catch (Throwable t) {
			Log.e("PeqPipelineHelperSamsung", "", t);
		}

		return sendVolumeCommand( Utils.clamp(-9600, -9600, 0) );
	}


	@Override
	public void apply(final int audioSessionId) {
		// Runs only after prepare; a second apply sees state 2 and returns.
		if(state != 1) return;

		if( !disableVolume ) setupVolumeEffect( (audioSessionId), invalidated);

		// With a known uid, the effect is dropped before the track is invalidated and then rebuilt
		// on the session id saved by prepare, not on the argument.
		if( !disableVolume && trackUid != 0 ) {
			releaseVolumeEffect();

			// The parameter depends on SDK level: R and later go through MultiSoundControl, Q
			// through AudioManager with the same key, and older levels use invalidateTrack.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
				MultiSoundControl.setParameters("l_multi_sound_invalidate_track=" + trackUid);
			} else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				audioManager.setParameters("l_multi_sound_invalidate_track=" + trackUid);
			} else {
				audioManager.setParameters("invalidateTrack=" + trackUid);
			}

			createVolumeEffect(sessionId, null);
		}

		state = 2;
	}

	@Override
	public int prepare(String packageName, int fxSessionId) {
		if( state == 0 ) {
			// The uid lookup runs only when the package changes; on failure the previous uid and
			// package stay, and the method still returns 0.
			if( !Utils.stringEquals(packageName, this.packageName) ) {
				try {
					ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
					trackUid = appInfo.uid;
					this.packageName = packageName;
				} catch (Throwable th) {
					Log.e("PeqPipelineHelperSamsung", packageName, th);
				}
			}

			sessionId = fxSessionId;

			state = 1; // Prepared
			invalidated[0] = false;
		}
		return 0;
	}

	@Override
	public void release() {
		// Repeat calls return early, so callbacks are cleared and the final level is sent once per
		// cycle.
		if(state == 4) return;

		state = 4;

		handler.removeCallbacksAndMessages(null);
		if(!disableVolume) {
			// The final level is sent only if prepare ran and an effect exists.
			if (sessionId != Integer.MIN_VALUE) {
				if (volumeEffect != null) {
					sendVolumeCommand(-9600);
				}
			}
		}

		releaseVolumeEffect();
	}

	@Override
	public void reset() {
		if( state == 4 ) {
			sessionId = Integer.MIN_VALUE;
			state = 0; // Allow prepare() again.
		}
	}


	public PeqPipelineHelperSamsung(Looper looper, AudioManager audioManager, PackageManager packageManager, Looper looper2, boolean disableVolume) {
		handler = new Handler(looper);
		this.audioManager = audioManager;
		this.packageManager = packageManager;
		this.disableVolume = disableVolume;
		// No secondary handler is made when volume handling is disabled or no second looper is
		// given.
		this.secondaryHandler = (looper2 == null || disableVolume) ? null : new Handler(looper2);
		if (commandBuffer == null) {
			ByteBuffer buffer = ByteBuffer.allocate(bufferLength);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0);
			buffer.putInt(4);
			buffer.putInt(2);
			buffer.putInt(0);
			buffer.putShort((short) 0);
			commandBuffer = buffer;
			replyBuffer = new byte[4];
		}
	}
}
