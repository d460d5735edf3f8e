package app.activity;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Matches a uri's path to the code (and value) it was added with. A pattern is a '/'-separated path whose
 * segments match literally, except "#" (any number) and "*" (any segment). The empty path stands for the root.
 */
public final class PathMatcher<T> {
	public static final int NO_MATCH = -1;

	private final ArrayList<String[]> patterns = new ArrayList<>();
	private final ArrayList<Integer> codes = new ArrayList<>();
	private final ArrayList<T> values = new ArrayList<>();

	/** rootValue: the value of the root path, which matches with code 0. */
	public PathMatcher(T rootValue) {
		add("", 0, rootValue);
	}

	public void add(String path, int code, T value) {
		patterns.add(path.isEmpty() ? new String[0] : path.split("/"));
		codes.add(code);
		values.add(value);
	}

	/** The code of the first pattern that matches uri's path, or NO_MATCH. */
	public int match(Uri uri) {
		int i = find(uri);
		return i == -1 ? NO_MATCH : codes.get(i);
	}

	/** The value of the first pattern that matches uri's path, or null. */
	public T getValue(Uri uri) {
		int i = find(uri);
		return i == -1 ? null : values.get(i);
	}

	private int find(Uri uri) {
		java.util.List<String> segments = uri.getPathSegments();
		next:
		for(int i = 0; i < patterns.size(); i++) {
			String[] p = patterns.get(i);
			if(p.length != segments.size()) continue;
			for(int j = 0; j < p.length; j++) {
				String s = segments.get(j);
				if("#".equals(p[j])) {
					if(s.isEmpty()) continue next;
					for(int k = 0; k < s.length(); k++) {
						if(!Character.isDigit(s.charAt(k))) continue next;
					}
				} else if(!"*".equals(p[j]) && !p[j].equals(s)) {
					continue next;
				}
			}
			return i;
		}
		return -1;
	}
}
