/*
 * Declares the width and height getters for a scene.
 */
package app.activity;

public interface SceneSizes extends SceneBase {

	public int getSceneWidth();

	public int getSceneHeight();
}
