/*
 * Applies a posted status code on the UI thread; applyVolumeStatus ignores a code equal to the one
 * last shown.
 */
package app.activity;

final class VolumeStateUpdater implements Runnable {
	private final int state;
	private VolumeStatePoller owner;

	VolumeStateUpdater(VolumeStatePoller nav, int state) {
		owner = nav;
		this.state = state;
	}

	@Override
	public final void run() {
		owner.owner.owner.applyVolumeStatus(state);
	}
}
