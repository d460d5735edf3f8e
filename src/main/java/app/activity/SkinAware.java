package app.activity;

/**
 * A settings row that belongs to a skin and can be found by the settings search.
 */
public interface SkinAware {
	/** Whether this row is the one that the search for key should scroll to. */
	boolean scrollToThisForKey(CharSequence key);
}
