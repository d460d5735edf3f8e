package app.activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The live settings views and preferences, held weakly.
 */
public final class ViewRegistry {
	private static final Set<Object> objects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	private ViewRegistry() {}

	/** Adds o, or removes it when registered is false. */
	public static synchronized void register(Object o, boolean registered) {
		if(registered) {
			objects.add(o);
		} else {
			objects.remove(o);
		}
	}
}
