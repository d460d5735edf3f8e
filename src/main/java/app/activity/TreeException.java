package app.activity;

/** A tree operation named a node that isn't in the tree. */
public class TreeException extends Exception {
	public TreeException(String message) {
		super(message);
	}
}
