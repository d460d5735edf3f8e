package app.activity;

/** Paths of storage volumes */
public final class FileUtils {
	private FileUtils() {}

	/** The volume of a document path "volume:relative/path" (a leading '/' aside): "primary" or the volume's uuid */
	public static String toVolumeName(String documentPath) {
		final int start = documentPath.startsWith("/") ? 1 : 0;
		final int colon = documentPath.indexOf(':', start);
		return colon >= 0 ? documentPath.substring(start, colon) : documentPath.substring(start);
	}
}
