/*
 * Follow-up passed to restoreDefaults that reapplies the helper's settings when it runs.
 */
package app.activity;

final class RestoreDefaultsRunnable implements Runnable {
	private RestoreDefaultsClickListener owner;

	RestoreDefaultsRunnable(RestoreDefaultsClickListener nav) {
		owner = nav;
	}

	@Override
	public final void run() {
		owner.owner.applySettings();
	}
}
