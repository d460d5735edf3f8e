package ui;

/**
 * A view that takes part in its scene layout's scene changes with a style of its own.
 */
public interface SceneItem {
}
