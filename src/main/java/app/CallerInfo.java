/*
 * A request's client by package name and uid, as BaseBrowser.getCallerInfo builds it from the
 * current browser request.
 */
package app;

/**
 * Who is calling a service.
 */
public final class CallerInfo {
	public static final class Entry {
		private final String packageName;
		public final int uid;

		public Entry(String packageName, int uid) {
			this.packageName = packageName;
			this.uid = uid;
		}

		public String getPackageName() {
			return packageName;
		}
	}
}
