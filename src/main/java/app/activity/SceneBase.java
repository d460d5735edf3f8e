package app.activity;

/**
 * A view that shows scenes.
 */
public interface SceneBase {
}
