package app.activity;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemProperties;

/**
 * Bluetooth absolute volume, as the player plays to it: 1 when the Bluetooth output takes its volume from the
 * player (absolute volume on), 0 when the player's volume is applied to the audio (absolute volume turned off in
 * the developer options), -1 without a Bluetooth output. Valid while the player service is bound.
 */
final class AbsVolumeController {
	private final AudioManager audioManager;
	private BoundServiceConnection connection;

	AbsVolumeController(AudioManager audioManager, BoundServiceConnection connection) {
		this.audioManager = audioManager;
		this.connection = connection;
	}

	int getState() {
		final BoundServiceConnection connection = this.connection;
		if(connection == null || !connection.isConnected()) {
			throw new IllegalStateException("player service not bound");
		}
		boolean bluetooth = false;
		for(AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if(device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
				bluetooth = true;
			}
		}
		if(!bluetooth) {
			return -1;
		}
		return SystemProperties.getBoolean("persist.bluetooth.disableabsvol", false) ? 0 : 1;
	}

	void release() {
		connection = null;
	}
}
