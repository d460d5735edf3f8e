package app.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * A behaviour: an object built from a layout tag with (Context, AttributeSet, View parent), which takes over some
 * duties of its view. Behaviours are kept on their view under a resource id key and found again by it.
 */
public interface Behaviors {
	BehaviorFinder finder = new BehaviorFinder();

	class BehaviorFinder {
		/** The behaviour kept on the view under key, if it is a T */
		public static <T> T find(Class<T> type, View view, int key) {
			final Object o = view.getTag(key);
			return type.isInstance(o) ? type.cast(o) : null;
		}

		public static void attachBehavior(Object behavior, View view, int key) {
			view.setTag(key, behavior);
		}
	}

	final class Finder extends BehaviorFinder {
	}

	/**
	 * Builds behaviours from layout tags: a tag whose class (bare names are looked up in com.lanvobex.widget.base) is a
	 * Behaviors gets built for its parent view, and stands in the tree as a gone, empty view.
	 */
	final class Loader implements LayoutInflater.Factory2 {
		private static final HashMap<String, Constructor<?>> constructors = new HashMap<>();

		@Override
		public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
			final Constructor<?> c = constructorOf(name, context);
			if(c == null || parent == null) return null;
			try {
				c.newInstance(context, attrs, parent);
			} catch(ReflectiveOperationException e) {
				throw new RuntimeException("behavior=" + name, e.getCause() != null ? e.getCause() : e);
			}
			final View stub = new View(context);
			stub.setVisibility(View.GONE);
			return stub;
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			return null;
		}

		private static Constructor<?> constructorOf(String name, Context context) {
			synchronized(constructors) {
				if(constructors.containsKey(name)) return constructors.get(name);
				Constructor<?> c = null;
				try {
					final Class<?> cls = context.getClassLoader().loadClass(name.indexOf('.') == -1 ? "com.lanvobex.widget.base." + name : name);
					if(Behaviors.class.isAssignableFrom(cls)) {
						c = cls.getConstructor(Context.class, AttributeSet.class, View.class);
					}
				} catch(ClassNotFoundException | NoSuchMethodException e) {
					// not a behaviour: the inflater makes a view of it
				}
				constructors.put(name, c);
				return c;
			}
		}
	}
}
