package app.activity;

/**
 * Marks the kind of action a list selection is made for.
 */
public interface FocusedTarget {
}
