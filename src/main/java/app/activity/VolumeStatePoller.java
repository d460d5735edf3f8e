/*
 * Reads the volume state code on the poll thread and hands it to the UI handler inside a
 * VolumeStateUpdater.
 */
package app.activity;

final class VolumeStatePoller implements Runnable {
	final VolumeServiceConnection owner;

	VolumeStatePoller(VolumeServiceConnection nav) {
		owner = nav;
	}

	@Override
	public final void run() {
		VolumeServiceConnection owner = this.owner;
		final int volumeStatus = owner.owner.readVolumeState();
		owner.owner.uiHandler.post(new VolumeStateUpdater(this, volumeStatus));
	}
}
