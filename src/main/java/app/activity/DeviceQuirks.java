package app.activity;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** What differs between devices and Android versions: storage volumes, the music folder list, permissions. */
public final class DeviceQuirks {
	private DeviceQuirks() {
	}

	/**
	 * True where the storage permission the scan would check no longer exists to be granted (Android 13 on); the app's
	 * storage access is asked for otherwise there.
	 */
	public static boolean needsRuntimePermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	/** True where apps still see the shared storage as plain files. */
	public static boolean isLegacyStorage() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
	}

	/** The root folders of the storage volumes (only the mounted ones when mountedOnly). */
	public static String[] getStorageRoots(Context context, boolean mountedOnly) {
		ArrayList<String> roots = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager sm = context.getSystemService(StorageManager.class);
			for (StorageVolume volume : sm.getStorageVolumes()) {
				File dir = volume.getDirectory();
				if (dir != null && (!mountedOnly || Environment.MEDIA_MOUNTED.equals(volume.getState()))) {
					roots.add(dir.getPath());
				}
			}
		}
		if (roots.isEmpty()) {
			roots.add(Environment.getExternalStorageDirectory().getPath());
		}
		return roots.toArray(new String[0]);
	}

	/** The roots of the volumes that are USB drives. */
	public static Set<String> getUsbPaths(Context context) {
		HashSet<String> paths = new HashSet<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager sm = context.getSystemService(StorageManager.class);
			for (StorageVolume volume : sm.getStorageVolumes()) {
				String description = volume.getDescription(context);
				if (volume.isRemovable() && volume.getDirectory() != null && description != null && description.contains("USB")) {
					paths.add(volume.getDirectory().getPath());
				}
			}
		}
		return paths;
	}

	/** The music folders the library is scanned from: the chosen ones, else the storage roots. */
	public static String[] getRootPaths(Context context) {
		String folders = TypedPrefs.music_folders;
		if (folders == null || folders.isEmpty()) {
			return getStorageRoots(context, true);
		}
		return folders.split("\n");
	}

	/**
	 * Sets the chosen music folders (the settings are then saved by PrefsManager). Returns 1 when they changed, 2 when
	 * they are the same, 0 when a save (fromPick false) has no folder.
	 */
	public static int updateFolderList(String[] paths, boolean fromPick) {
		if (paths.length == 0 && !fromPick) {
			return 0;
		}
		String[] sorted = paths.clone();
		Arrays.sort(sorted);
		String folders = String.join("\n", sorted);
		if (folders.equals(TypedPrefs.music_folders)) {
			return 2;
		}
		TypedPrefs.music_folders = folders;
		return 1;
	}

	/** StorageVolume.createAccessIntent gives nothing from Android 10 on: the tree picker is used instead */
	public static boolean skipAccessIntent() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
