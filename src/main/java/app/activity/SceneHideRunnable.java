/*
 * Closes the given transition's scene with animation when run.
 */
package app.activity;

final class SceneHideRunnable implements Runnable {
	private SceneTransition t;


	SceneHideRunnable(SceneTransition t) {
		this.t = t;
	}


	@Override
	public final void run() {
		t.closeScene(true);
	}
}
