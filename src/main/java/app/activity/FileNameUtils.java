package app.activity;

/**
 * Splits paths into folder, file name and extension.
 */
public final class FileNameUtils {
	private FileNameUtils() {}

	/** The folder part without the trailing slash, "" when there is none */
	public static String getParent(String path) {
		int slash = path.lastIndexOf('/');
		return slash > 0? path.substring(0, slash) : "";
	}

	/** The folder part with its trailing slash, "" when there is none */
	public static String getParentDir(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** The part after the last slash */
	public static String getName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The extension of the file name without the dot, "" when there is none */
	public static String getExtension(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		return dot >= 0? name.substring(dot + 1) : "";
	}

	/** The path without the extension of its file name */
	public static String stripExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/')? path.substring(0, dot) : path;
	}

	/**
	 * The name without a leading track number and its separator, e.g. "01 - Song.mp3" gives "Song.mp3"; a name
	 * that is only a number stays as it is.
	 */
	public static String stripLeadingNumber(String name) {
		int i = 0;
		int len = name.length();
		while(i < len && Character.isDigit(name.charAt(i))) i++;
		if(i == 0) {
			return name;
		}
		while(i < len && (name.charAt(i) == ' ' || name.charAt(i) == '.' || name.charAt(i) == '-' || name.charAt(i) == '_')) i++;
		return i < len? name.substring(i) : name;
	}
}
