package app;

/** Per-view scene params held by a scene layout */
public interface SceneLayoutParams {
}
