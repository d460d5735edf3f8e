package app.activity;

/**
 * A view that SceneTransition opens over the scrim and that animates its own content with the open
 * and close of the scene.
 */
public interface ScalableView {
	void onClearScene();

	void setOpenDuration(int ms);

	void setCloseDuration(int ms);
}
