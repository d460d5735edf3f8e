package app.activity;

/**
 * The base of the app's activities.
 */
public abstract class ThemedActivity extends RetainingActivity {
}
