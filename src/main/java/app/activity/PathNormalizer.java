package app.activity;

/**
 * Path string helpers. Folder paths end with '/', so a name or parent keeps the form the path has.
 */
public final class PathNormalizer {
	private PathNormalizer() {}

	/** The last segment of path, with its trailing '/' if path has one: "/a/b/" gives "b/", "/a/c.mp3" gives "c.mp3". */
	public static String getName(String path) {
		int end = path.length();
		int i = path.lastIndexOf('/', end >= 2 && path.charAt(end - 1) == '/' ? end - 2 : end - 1);
		return path.substring(i + 1);
	}

	/** name without a trailing '/'. */
	public static String trimName(String name) {
		return stripTrailingSlash(name);
	}

	/** The folder that holds path, ending with '/': "/a/b/" and "/a/b" give "/a/". */
	public static String getParent(String path) {
		return path.substring(0, path.length() - getName(path).length());
	}

	/** The form folder paths are kept and compared in: ending with '/'. */
	public static String normalize(String path) {
		return addTrailingSlash(path);
	}

	/** A document path's volume separator as a slash: "ABCD-1234:Music" gives "ABCD-1234/Music". */
	public static String toSlashPath(String path) {
		int colon = path.indexOf(':');
		return colon < 0 ? path : path.substring(0, colon) + '/' + path.substring(colon + 1);
	}

	public static String addTrailingSlash(String path) {
		return path.endsWith("/") ? path : path + '/';
	}

	public static String stripTrailingSlash(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** The volume uuid of a file system path on a removable volume, "/storage/XXXX-XXXX/..." gives "XXXX-XXXX", else null. */
	public static String getVolumeUuid(String fsPath) {
		if(!fsPath.startsWith("/storage/")) return null;
		int end = fsPath.indexOf('/', 9);
		String uuid = fsPath.substring(9, end == -1 ? fsPath.length() : end);
		return uuid.length() == 9 && uuid.charAt(4) == '-' ? uuid : null;
	}
}
