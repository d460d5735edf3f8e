package ui;

/**
 * A view that the views inside it ask for a value, such as the id of the track they show.
 */
public interface ValueHost {
	/** Marks a host that views look for among their parents */
	interface Tag {
	}

	/** A host that gives a value: 0 when it has none */
	interface Source extends Tag {
		long getValue();
	}
}
