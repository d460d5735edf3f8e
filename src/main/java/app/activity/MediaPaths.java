/*
 * Maps between the path forms the app uses (absolute file system paths, relative document paths
 * such as "1E15-FAFA/Music", "@authority/..." provider paths and content: strings) and Storage
 * Access Framework document uris, and carries out file operations through whichever route applies.
 * Static helpers classify and convert path strings, and read the storage volume list through
 * StorageManager, partly via reflection. Operations that need a write grant go through a
 * SafResolver opened in try-with-resources. It matches a path against AllowedPathInfo records
 * built from the app's persisted tree grants and the mounted volumes, and turns the match into a
 * document uri. Those records live in a static cache shared by all resolvers and are rebuilt only
 * after bumpGeneration changes the global generation. Most failures are logged and returned as
 * null, -1, 0 or false instead of being thrown.
 */
package app.activity;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import com.lanvobex.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"JavaReflectionMemberAccess", "JavadocReference", "SameParameterValue", "unused", "AutoCloseableResource", "NewApi", "TryFinallyCanBeTryWithResources"})
public final class MediaPaths {

	// getLastModified and queryLastModified read this with getLong(0), so this column must stay
	// first.
	static final String[] LAST_MODIFIED_PROJECTION = new String[] {
			DocumentsContract.Document.COLUMN_LAST_MODIFIED,
	};

	// Arrays.binarySearch is run on this array in isDocumentProviderUri and
	// addReadOnlyPermissions, so any entries added must keep it sorted.
	private static String[] EXTERNAL_AUTHORITIES = new String[] {
			"com.android.externalstorage.documents",
	};

	// getDisplayName and the tree root lookup in resolveStorageInfo read this as getString(0).
	public static final String[] DISPLAY_NAME_PROJECTION = new String[] {
			OpenableColumns.DISPLAY_NAME,
	};

	// resolveStorageInfo reads these by position: index 0 as the name, 1 as the document flags and
	// 2 as the value stored in StorageInfo.trackProviderFlags.
	public static final String[] DOCUMENT_PROJECTION = new String[] {
			DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS, "__flags"
	};

	// getSize reads this as getLong(0); when no row comes back the size stays 0.
	static final String[] SIZE_PROJECTION = new String[] {
			OpenableColumns.SIZE,
	};

	// Wall-clock millis of the last successful delete done by a SafResolver; it is volatile so
	// getLastChangeTime sees writes made on other threads.
	protected static volatile long lastChangeTime;
	// Global version of the allowed-path cache, compared with SafResolver.cachedGeneration and
	// each resolver's localGeneration. It starts at 1 while both of those start at 0, so the first
	// lookup always collects.
	protected static volatile int generation = 1;


	// Uses a short-lived SafResolver so its provider clients are released on return; a path that
	// cannot be resolved gives 0.
	public static long getDocumentSize(Context context, String uri) {
		try (SafResolver sr = new SafResolver()) {
			return sr.getSize(context, uri);
		}
	}

	// Returns the volume part of an external storage document id, e.g. tree id "1E15-FAFA:Music"
	// gives "1E15-FAFA". Other authorities and ids without a colon give null. Because open is
	// false, a tree uri's tree id is used before its document id.
	public static String getVolumeIdFromUri(Uri uri) {
		String vid = null;
		if (isExternalStorageDocUri(uri)) {
			String did = getDocumentIdFromUri(uri, false);
			if (did != null) {
				int pos = did.indexOf(':');
				if (pos != -1) {
					vid = did.substring(0, pos);
				}
			}
		}
		return vid;
	}

	/**
	 * Converts a path to a document id: for @ paths the decoded last segment, else the first slash becomes a colon
	 */
	public static String normalizePath(String path) {
		String res;
		if (isAtPath(path)) {
			res = Uri.decode(PathNormalizer.trimName(PathNormalizer.getName(path)));
		} else {
			// Example: "1E15-FAFA/Music/a.mp3" becomes "1E15-FAFA:Music/a.mp3", and a bare volume
			// "primary" becomes "primary:", the id of that volume's root.
			int i = path.indexOf('/');
			if (i == -1) {
				res = path + ':';
			} else {
				StringBuilder sb = new StringBuilder(path);
				sb.setCharAt(i, ':');
				res = sb.toString();
			}
		}
		return res;
	}

	// @ paths always report false. Other paths first try direct file access (skipped for document
	// paths), including one setWritable attempt. They then count as writable when a persisted
	// write grant covers them. Any exception gives false.
	public static boolean isWritable(Context context, String path) {
		boolean ok = false;
		if (!isAtPath(path)) {
			try {
				if (!isDocumentPath(path)) {
					File file = new File(path);
					if (file.canWrite()) {
						return true;
					}
					file.setWritable(true);
					if (file.canWrite()) {
						return true;
					}
				}
				// Reached for document paths and for files the process cannot write directly; a
				// matching AllowedPathInfo means a SAF write grant covers the path.
				try (SafResolver sr = new SafResolver()) {
					if (sr.findAllowedPathInfo(context, path) != null) {
						ok = true;
					}
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", path, ex);
			}
		}
		return ok;
	}

	// True for the external storage authority and for any authority not found in
	// EXTERNAL_AUTHORITIES; a uri with no authority gives false.
	public static boolean isDocumentProviderUri(Uri uri) {
		boolean res = false;
		String authority = uri.getAuthority();
		if (authority != null) {
			if ("com.android.externalstorage.documents".equals(authority)) {
				res = true;
			} else if (Arrays.binarySearch(EXTERNAL_AUTHORITIES, authority) < 0) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Any non-empty path that is not absolute, content: or http(s):
	 */
	public static boolean isDocumentPath(String path) {
		// @ paths also pass this test, which is how getDocUriForPath and deleteFile route them
		// down their SAF branches.
		return path != null && path.length() > 0 && path.charAt(0) != '/' && !isContentPath(path)
				&& !(path.length() > 6
				&& path.charAt(0) == 'h'
				&& path.charAt(1) == 't'
				&& path.charAt(2) == 't'
				&& path.charAt(3) == 'p'
				&& (path.charAt(4) == ':' || path.charAt(4) == 's' && path.charAt(5) == ':'));
	}

	// Resolves through getDocUriForPath, so both absolute paths under a grant and document or @
	// paths work. Returns -1 when no uri is found, the query fails or no row comes back.
	public static long getLastModified(Context context, String path) {
		try (SafResolver sr = new SafResolver()) {
			Uri uri = sr.getDocUriForPath(context, path);
			if (uri == null) {
				return -1;
			}
			long lastModified = -1;
			try {
				Cursor cursor = context.getContentResolver().query(uri, LAST_MODIFIED_PROJECTION, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						lastModified = cursor.getLong(0);
					}
					cursor.close();
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
			return lastModified;
		}
	}

	public static boolean isTreeUri(Uri uri) {
		String path = uri.getEncodedPath();
		return path != null && path.startsWith("/tree/");
	}

	// Unlike isDocumentPath, this rejects @ paths but accepts http: strings; findAllowedPathInfo
	// uses it to choose matching against SAF paths.
	public static boolean isRelativePath(String path) {
		return path != null && path.length() > 0 && path.charAt(0) != '/' && path.charAt(0) != '@' && !isContentPath(path);
	}

	// Example: "auth" gives "@auth/".
	public static String toAtPath(String path) {
		return '@' + path + '/';
	}

	public static boolean isAtPath(String path) {
		return path != null && path.length() > 0 && path.charAt(0) == '@';
	}

	/**
	 * First single colon to slash
	 */
	private static String colonToSlash(String path) {
		String res = path;

		// Example: "1E15-FAFA:Music" gives "1E15-FAFA/Music". A string that starts with ':' or has
		// no colon comes back unchanged, and any later colons are kept.
		int i = path.indexOf(':');
		if (i != -1 && i != 0) {
			StringBuilder sb = new StringBuilder(path);
			sb.setCharAt(i, '/');
			res = sb.toString();
		}
		return res;
	}

	// Needs at least one character after "content:", so the bare scheme is not a content path. The
	// path must be non-null, because its length is read first.
	public static boolean isContentPath(String path) {
		return path.length() > 8
				&& path.charAt(0) == 'c'
				&& path.charAt(1) == 'o'
				&& path.charAt(2) == 'n'
				&& path.charAt(3) == 't'
				&& path.charAt(4) == 'e'
				&& path.charAt(5) == 'n'
				&& path.charAt(6) == 't'
				&& path.charAt(7) == ':';
	}

	// Callers can detect deletes made through SafResolver by comparing this with a value they read
	// earlier.
	public static long getLastChangeTime() {
		return lastChangeTime;
	}

	// atPath must be non-empty, because its first character is read unconditionally. Example:
	// "@auth/tree/doc" gives "auth"; a path that does not start with '@' gives null.
	public static String getAuthorityFromPath(String atPath) {
		String res = null;
		if (atPath.charAt(0) == '@') {
			int idx = atPath.indexOf('/', 1);
			if (idx == -1) {
				res = atPath.substring(1);
			} else {
				res = atPath.substring(1, idx);
			}
		}
		return res;
	}

	// Resolves through SafResolver.buildDocUri rather than getDocUriForPath, so absolute paths are
	// not mapped through rootPath; gives -1 when unresolved.
	public static long getLastModifiedQuietly(Context context, String safPath) {
		try (SafResolver sr = new SafResolver()) {
			return sr.queryLastModified(context, safPath);
		}
	}

	// Looks up the provider that serves the @ path's authority; non-@ paths and unknown providers
	// give null.
	public static ApplicationInfo getProviderApplicationInfo(Context context, String atPath) {
		ApplicationInfo appInfo = null;

		String name = getAuthorityFromPath(atPath);
		if (name != null) {
			ProviderInfo pi = context.getPackageManager().resolveContentProvider(name, 0);
			if (pi != null) {
				appInfo = pi.applicationInfo;
			}
		}
		return appInfo;
	}

	// Any failure, such as a missing document or a denied permission, is logged and returned as
	// null instead of being thrown.
	public static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri, String mode, CancellationSignal cs) {
		ParcelFileDescriptor fd = null;
		try {
			fd = context.getContentResolver().openFileDescriptor(uri, mode, cs);
		} catch (Throwable ex) {
			Log.e("SAFUtils", "", ex);
		}
		return fd;
	}

	// content: paths go straight to the resolver; everything else goes through
	// SafResolver.openFile, which returns null for absolute and http paths.
	public static ParcelFileDescriptor openDescriptor(Context context, String path, String mode) {
		ParcelFileDescriptor res;
		if (isContentPath(path)) {
			Uri uri = Uri.parse(path);
			res = openUriDescriptor(context, uri, mode, null);
		} else {
			try (SafResolver sr = new SafResolver()) {
				res = sr.openFile(context, path, mode, null);
			}
		}
		return res;
	}

	// Unlike openUriDescriptor, failures here propagate to the caller.
	public static InputStream openUriInputStream(Context context, Uri uri) throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}

	// External storage uris give the document id with its first colon turned into a slash and no
	// '@', e.g. "1E15-FAFA:Music" gives "1E15-FAFA/Music". Tree uris of other providers give "@",
	// the authority and the still-encoded tree and document parts.
	public static String getAtPathFromUri(Uri uri) {
		String atPath = null;
		if (isExternalStorageDocUri(uri)) {
			String did = getDocumentIdFromUri(uri, true);
			if (did != null) {
				atPath = colonToSlash(did);
			}
		} else if (isTreeUri(uri)) {
			//content://com.android.externalstorage.documents/tree/%2D1E15-FAFA%3AMv%2FMusic
			//content://com.android.externalstorage.documents/tree/%2D1E15-FAFA%3A
			String encodedPath = uri.getEncodedPath();
			int treeIdx = encodedPath.indexOf("/tree/");
			if (treeIdx != -1) {
				String path;
				// Example: "/tree/X/document/Y" has treeIdx 0 and docIdx 7. tree = "/X" and doc =
				// "/Y" (the -1 keeps each leading slash), giving "@auth/X/Y"; without "/document/"
				// the result is "@auth/X".
				int docIdx = encodedPath.indexOf("/document/", treeIdx + 1);
				if (docIdx == -1) {
					path = encodedPath.substring(treeIdx + 6 - 1);
					if (!Utils.isEmpty(path)) {
						atPath = '@' + uri.getAuthority() + path;
					}
				} else {
					String tree = encodedPath.substring(treeIdx + 6 - 1, docIdx);
					String doc = encodedPath.substring(docIdx + 10 - 1);
					if (!Utils.isEmpty(doc) && !Utils.isEmpty(tree)) {
						atPath = '@' + uri.getAuthority() + tree + doc;
					}
				}
			}
		}
		return atPath;
	}

	// Non external storage uris give null. With open false, a tree uri yields its tree id first.
	// Otherwise the document id is tried, falling back to the tree id when the tree uri has no
	// document part. Failures are logged, not thrown.
	protected static String getDocumentIdFromUri(Uri uri, boolean open) {
		String res = null;
		if (isExternalStorageDocUri(uri)) {
			if (!open && isTreeUri(uri)) {
				try {
					res = DocumentsContract.getTreeDocumentId(uri);
				} catch (IllegalArgumentException ex) {
					Log.e("SAFUtils", "uri=" + uri, ex);
				}
			}
			if (res == null) {
				try {
					res = DocumentsContract.getDocumentId(uri);
				} catch (IllegalArgumentException ex) {
					if (isTreeUri(uri)) {
						try {
							res = DocumentsContract.getTreeDocumentId(uri);
						} catch(IllegalArgumentException ex1) {
							Log.e("SAFUtils", "uri=" + uri, ex);
						}
					} else {
						Log.e("SAFUtils", "uri=" + uri, ex);
					}
				}
			}
		}

		return res;
	}

	// For @ paths this gives the same result as getAuthorityFromPath, but it is null- and
	// empty-safe because isAtPath is checked first.
	public static String getVolumeNameFromAtPath(String path) {
		String res = null;
		if (isAtPath(path)) {
			int i = path.indexOf('/');
			if (i == -1) {
				res = path.substring(1);
			} else {
				res = path.substring(1, i);
			}
		}

		return res;
	}

	// Runs only on API 19 to 22; other levels get null. It reads the volume list through reflected
	// StorageVolume methods and keeps only mounted volumes that have a path and a uuid. Each is
	// keyed by uuid with fsAccessible true. A reflection failure ends the scan and returns what
	// was collected so far.
	private static HashMap<String, VolumeEntry> collectLegacyVolumes(Context context) {
		HashMap<String, VolumeEntry> volumes;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			volumes = null;
		} else {
			long nano = System.nanoTime();
			volumes = new HashMap<>();
			StorageManager sm = (StorageManager)context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

			try {
				Method getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
				Object[] volumeInfos = (Object[])getVolumeListMethod.invoke(sm);

				Class<?> volumeInfoCls = Class.forName("android.os.storage.StorageVolume");
				Method getPathMethod = volumeInfoCls.getMethod("getPath");
				Method isPrimaryMethod = volumeInfoCls.getMethod("isPrimary");
				Method isRemovableMethod = volumeInfoCls.getMethod("isRemovable");
				Method getUuidMethod = volumeInfoCls.getMethod("getUuid");
				Method getStateMethod = volumeInfoCls.getMethod("getState");
				Method getDescriptionMethod = volumeInfoCls.getMethod("getDescription", Context.class);

				if (volumeInfos != null) {
					for (Object vi : volumeInfos) {
						if (vi != null) {
							String path = (String)getPathMethod.invoke(vi);
							boolean isPrimary = (Boolean)isPrimaryMethod.invoke(vi);
							boolean isRemovable = (Boolean)isRemovableMethod.invoke(vi);
							String uuid = (String)getUuidMethod.invoke(vi);
							String state = (String)getStateMethod.invoke(vi);
							String desc = (String)getDescriptionMethod.invoke(vi, context);
							// Volumes that report no uuid fall back to
							// PathNormalizer.getVolumeUuid of their path.
							if (Utils.isEmpty(uuid) && path != null) {
								uuid = PathNormalizer.getVolumeUuid(path);
							}
							if (path != null && path.length() > 0 && Environment.MEDIA_MOUNTED.equals(state) && !Utils.isEmpty(uuid)) { // Environment.MEDIA_MOUNTED="mounted"
								volumes.put(uuid, new VolumeEntry(true, uuid, PathNormalizer.addTrailingSlash(path), PathNormalizer.addTrailingSlash(uuid)));
							}
						}
					}
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
		}
		return volumes;
	}

	/**
	 * @param onlyNotVisible skip visible volumes
	 * @param addPrimary include the primary volume and volumes of type 2
	 * @param addGrants add granted folders under each volume
	 * @param addPermissions add read permissions of other providers as volumes
	 */
	public static HashMap<String, VolumeEntry> collectVolumes(Context context, boolean onlyNotVisible, boolean addPrimary, boolean addGrants, boolean addPermissions) {
		// Returns null below API 23. Walks the VolumeInfo list from the reflected getVolumes and
		// keeps mounted volumes of type 0, plus type 2 when addPrimary is set. Each is stored
		// under its fs uuid, or under the SAF path of each matching granted tree when addGrants is
		// set. A failure is logged and the partly filled map is returned.
		HashMap<String, VolumeEntry> volumes;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			volumes = null;
		} else {
			volumes = new HashMap<>();
			StorageManager sm = (StorageManager)context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
			try {
				List<UriPermission> permissions;
				// Persisted grants are fetched once and used both for per-volume grant matching
				// and for addReadOnlyPermissions.
				if (addGrants || addPermissions) {
					ContentResolver cr = context.getContentResolver();
					permissions = cr.getPersistedUriPermissions();
				} else {
					permissions = null;
				}

				Method getVolumesMethod = StorageManager.class.getMethod("getVolumes");
				List<Object> volumeInfos = (List<Object>)getVolumesMethod.invoke(sm);

				Class<?> volumeInfoCls = Class.forName("android.os.storage.VolumeInfo");
				Method getTypeMethod = volumeInfoCls.getMethod("getType");
				Method getStateMethod = volumeInfoCls.getMethod("getState");
				Method getFsUuidMethod = volumeInfoCls.getMethod("getFsUuid");
				Method isPrimaryMethod = volumeInfoCls.getMethod("isPrimary");
				Method isVisibleMethod = volumeInfoCls.getMethod("isVisible");
				Method getPathMethod = volumeInfoCls.getMethod("getPath");


				if (volumeInfos != null) {
					for (Object vi : volumeInfos) {
						if (vi != null) {
							boolean isVisible = (Boolean)isVisibleMethod.invoke(vi);
							boolean isPrimary = (Boolean)isPrimaryMethod.invoke(vi);

							// The visibility and primary filters run before the type check, so
							// primary volumes are dropped entirely when addPrimary is false.
							if (onlyNotVisible && isVisible) {
								continue;
							}
							if (!addPrimary && isPrimary) {
								continue;
							}

							int type = (Integer)getTypeMethod.invoke(vi);
							if (type == 0 || (addPrimary && type == 2)) {
								// 2 - STATE_MOUNTED
								if ((Integer)getStateMethod.invoke(vi) == 2) {
									File path = (File)getPathMethod.invoke(vi);
									String uuid = (String)getFsUuidMethod.invoke(vi);

									// A primary volume without an fs uuid is keyed as "primary",
									// so its key lines up with document ids such as
									// "primary:Music" that getPathFromUri and collectAllowedPaths
									// compare against.
									if (isPrimary && addPrimary) {
										if (Utils.isEmpty(uuid)) {
											uuid = "primary";
										}
									}
									if (!Utils.isEmpty(uuid) && path != null) {
										String safPath = PathNormalizer.addTrailingSlash(uuid);
										String fsPath = path.getAbsolutePath();
										// Type 2 paths get the Android user id (uid / 100000)
										// appended; e.g. uid 1010123 gives user 10, so fsPath ends
										// in "/10/".
										if (type == 2) {
											// Append the user id
											fsPath = PathNormalizer.addTrailingSlash(fsPath) + android.os.Process.myUid() / 100000 + '/';
										}

										boolean granted = false;
										if (addGrants && permissions != null) {
											for (UriPermission perm : permissions) {
												Uri uri = perm.getUri();
												if (uri != null) {
													String enc = uri.getPath();
													if (enc != null) {
														String rootTreePath = "/tree/" + uuid;
														// Matches grants on this volume's root or on any
														// folder in it. With uuid "1E15-FAFA",
														// "/tree/1E15-FAFA" and "/tree/1E15-FAFA:Music"
														// match, but "/tree/1E15-FAFAB" does not, because
														// the next character must be ':' or the end.
														if (enc.startsWith(rootTreePath) && (enc.length() == rootTreePath.length() || (enc.length() > rootTreePath.length() && enc.charAt(rootTreePath.length()) == ':'))) {
															granted = true;
															// Example: "/tree/1E15-FAFA:Music" gives safPath
															// "1E15-FAFA/Music/" and grantFsPath as fsPath plus
															// "Music/". The entry is keyed by safPath, so
															// several grants on one volume get separate entries.
															safPath = PathNormalizer.addTrailingSlash(colonToSlash(enc.substring(6))); // substring("/tree/")
															String grantFsPath = PathNormalizer.addTrailingSlash(PathNormalizer.addTrailingSlash(fsPath) + safPath.substring(safPath.indexOf('/') + 1));
															volumes.put(safPath, new VolumeEntry(isVisible, uuid, grantFsPath, safPath));
														}
													}
												}
											}
										}
										// The plain volume entry is added only when no grant
										// matched or grants were not requested, so a granted
										// volume appears only under its grant keys.
										if (!addGrants || !granted) {
											fsPath = PathNormalizer.addTrailingSlash(fsPath);

											volumes.put(uuid, new VolumeEntry(isVisible, uuid, fsPath, safPath));
										}
									}
								}
							}
						}
					}
				}

				// Entries for other providers' read grants are added after the volume scan, keyed
				// by their @ paths.
				if (addPermissions && permissions != null) {
					addReadOnlyPermissions(permissions, volumes);
				}
			} catch(Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
		}

		return volumes;
	}

	// Builds one AllowedPathInfo for each persisted write grant on an external storage tree whose
	// volume is known, pairing the volume's fs root with the tree id. From API 23 the volumes come
	// from collectVolumes with primary included and grants not expanded, so the map is keyed by
	// plain uuid. Earlier levels use collectLegacyVolumes. A failure on one grant skips only that
	// grant.
	static GrowableArray<AllowedPathInfo> collectAllowedPaths(Context context) {
		long nano = System.nanoTime();
		HashMap<String, VolumeEntry> volumes;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			volumes = collectVolumes(context, false, true, false, true);
		} else {
			volumes = collectLegacyVolumes(context);
		}

		GrowableArray<AllowedPathInfo> res = new GrowableArray<>(true, 16, AllowedPathInfo.class);

		try {
			ContentResolver cr = context.getContentResolver();
			for (UriPermission perm : cr.getPersistedUriPermissions()) {
				if (perm.isWritePermission()) {
					Uri uri = perm.getUri();
					if (uri != null) {
						try {
							// content://[name]/tree/[uuid]:[safUuidRelativePath]
							String id = DocumentsContract.getTreeDocumentId(uri);
							if (!Utils.isEmpty(id) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
								// The search starts at 1, so an id beginning with ':' never yields
								// an empty uuid. Example: "1E15-FAFA:Music" gives safUuid
								// "1E15-FAFA" and relative path "Music"; a root grant "1E15-FAFA:"
								// gives an empty relative path, so allowedPath is the volume root.
								int safIdx = id.indexOf(':', 1);
								if (safIdx > 0) {
									String safUuid = id.substring(0, safIdx); // [uuid] from [uuid]:[someRelativePath]
									String safUuidRelativePath = id.substring(safIdx + 1);
									VolumeEntry volume = volumes.get(safUuid);
									if (volume != null) {
										final String rootPath = volume.fsPath;
										String allowedPath = PathNormalizer.addTrailingSlash(rootPath) + safUuidRelativePath;
										String allowedSafPath = PathNormalizer.addTrailingSlash(colonToSlash(id)); // Note: id=[uuid:safUuidRelativePath
										res.add(new AllowedPathInfo(volume.fsAccessible, allowedPath, rootPath, safUuid, allowedSafPath, uri));
									}
								}
							}
						} catch(Throwable ex) {
							Log.e("SAFUtils", "", ex);
						}
					}
				}
			}
		} catch(Throwable ex) {
			Log.e("SAFUtils", "", ex);
		}

		// Sorting in descending order of lower-cased SAF path puts deeper grants before their
		// ancestors, e.g. "1e15-fafa/music/rock/" before "1e15-fafa/music/". The first prefix hit
		// in findAllowedPathInfo is therefore the most specific grant.
		Arrays.sort(res.items, 0, res.size, AllowedPathInfo.COMPARATOR);
		return res;
	}

	// Call after grants or volumes change. The next lookup by any SafResolver then rebuilds the
	// shared list instead of reusing it. Synchronization keeps concurrent bumps from being lost.
	public static synchronized void bumpGeneration() {
		generation++;
	}

	// Skips grants without read access, grants with no path or authority, and the external storage
	// provider, whose trees collectVolumes handles. Each other tree that getAtPathFromUri can map
	// becomes an entry with fsAccessible false and an empty fs path, keyed by its slash-terminated
	// @ path.
	public static void addReadOnlyPermissions(List<UriPermission> permissions, HashMap<String, VolumeEntry> volumes) {
		for (UriPermission perm : permissions) {
			Uri uri = perm.getUri();
			if (uri != null && perm.isReadPermission()) {
				String path = uri.getPath();
				String authority = uri.getAuthority();
				if (!Utils.isEmpty(authority) && (path != null && Arrays.binarySearch(EXTERNAL_AUTHORITIES, authority) < 0)) {
					String atPath = MediaPaths.getAtPathFromUri(uri);
					if (atPath != null) {
						String name = PathNormalizer.addTrailingSlash(atPath);
						volumes.put(name, new VolumeEntry(false, authority, "", name));
					}
				}
			}
		}
	}

	public static boolean canCreateDocument(Context context) {
		boolean res = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/*");
				if (context.getPackageManager().resolveActivity(intent, 0) != null) {
					res = true;
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
		}
		return res;
	}

	// Below API 23 the result is always false. API 24 and above use the public StorageVolume
	// state: "primary" selects the primary volume, and other ids are matched against getUuid. API
	// 23 uses the reflected VolumeInfo state, where 2 and 3 count as mounted. Read-only mounts
	// count; unknown uuids and errors give false.
	public static boolean isVolumeMounted(Context context, String uuid) {
		boolean res;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			res = false;
		} else {
			StorageManager sm = (StorageManager)context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
			res = false;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if ("primary".equals(uuid)) {
						StorageVolume sv = sm.getPrimaryStorageVolume();
						if (sv != null) {
							String st = sv.getState();
							if (Environment.MEDIA_MOUNTED.equals(st) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(st)) {
								res = true;
							}
						}
					} else {
						for (StorageVolume sv : sm.getStorageVolumes()) {
							if (Utils.stringsEqual(uuid, sv.getUuid())) {
								String st = sv.getState();
								res = Environment.MEDIA_MOUNTED.equals(st) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(st);
								break;
							}
						}
					}
				} else {
					Method findByUuidMethod = StorageManager.class.getMethod("findVolumeByUuid", String.class);
					Class<?> cls = Class.forName("android.os.storage.VolumeInfo");
					Method getStateMethod = cls.getMethod("getState");

					Object vi = findByUuidMethod.invoke(sm, uuid);
					if (vi != null) {
						// STATE_MOUNTED=2, STATE_MOUNTED_READ_ONLY=3
						int state = (Integer)getStateMethod.invoke(vi);
						res = state == 2 || state == 3;
					}
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
		}
		return res;
	}

	// @ paths are never renamed here. Absolute paths first try File.renameTo within the same
	// parent. If that fails or throws, or the path is not absolute, the rename goes through SAF
	// renameDocument. Other errors give false.
	public static boolean renameFile(Context context, String filePath, String name) {
		boolean ok = false;
		if (!isAtPath(filePath)) {
			try {
				if (isAbsolutePath(filePath)) {
					File oldFile = new File(filePath);
					File newFile = new File(oldFile.getParentFile(), name);
					// Returning here keeps an existing file from being replaced and skips the SAF
					// attempt.
					if (newFile.exists()) {
						return false;
					}
					if (oldFile.renameTo(newFile)) {
						return true;
					}
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "direct path=" + filePath + " newName=" + name, ex);
			}

			try (SafResolver sr = new SafResolver()) {
				Uri uri = sr.getDocUriForPath(context, filePath);
				if (uri != null) {
					Uri newUri = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
					if (newUri != null) {
						ok = true;
					}
				}
			} catch (FileNotFoundException ex) {
				Log.e("SAFUtils", "renameFileMayBeViaSAF OK ignore SAF bug path=" + filePath + " newName=" + name, ex);
				// A FileNotFoundException from renameDocument is reported as a successful rename.
				ok = true;
			} catch (Throwable ex) {
				Log.e("SAFUtils", "path=" + filePath + " newName=" + name, ex);
			}
		}
		return ok;
	}

	// Checks only scheme and authority, so both tree and document uris match.
	public static boolean isExternalStorageDocUri(Uri uri) {
		return "content".equals(uri.getScheme()) && "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isAbsolutePath(String path) {
		return path != null && path.length() > 0 && path.charAt(0) == '/';
	}



	// One persisted write grant on an external storage tree: where it lies on the file system
	// (allowedPath, rootPath), its SAF path and its tree uri. Lower-cased copies are computed once
	// so findAllowedPathInfo can prefix-match without case without converting on every lookup.
	static class AllowedPathInfo {
		public final static ReverseSafPathComparator COMPARATOR = new ReverseSafPathComparator();

		/**
		 * Copied from VolumeEntry.fsAccessible; only toString reads it.
		 */
		private boolean isFsAccessAllowed;
		private String allowedPath;
		public final String allowedPathLowerCase;
		public final String allowedSafPath;
		public final String allowedSafPathLowerCase;
		public final Uri allowedUri;

		/**
		 * Volume uuid taken from the tree id; getDocUriForPath builds document ids as uuid + ":" +
		 * relative path.
		 */
		public final String uuid;
		/**
		 * File system root of the volume the grant lies on; getDocUriForPath strips it from
		 * absolute paths and getPathFromUri puts it in front of relative parts.
		 */
		public final String rootPath;

		public AllowedPathInfo(boolean isFsAccessAllowed, String allowedPath, String rootPath, String uuid, String allowedSafPath, Uri allowedUri) {
			this.isFsAccessAllowed = isFsAccessAllowed;
			this.allowedPath = allowedPath;
			this.allowedPathLowerCase = allowedPath.toLowerCase(Locale.ROOT);
			this.allowedSafPath = allowedSafPath;
			this.allowedSafPathLowerCase = allowedSafPath.toLowerCase(Locale.ROOT);
			this.allowedUri = allowedUri;
			this.uuid = uuid;
			this.rootPath = rootPath;
		}

		@Override
		public String toString() {
			return "AllowedPathInfo@" + Integer.toHexString(hashCode()) + " allowedUri=" + allowedUri + " isFSAccessAllowed=" + isFsAccessAllowed + " uuid=" + uuid + " rootPath=" + rootPath + " allowedSAFPath=" + allowedSafPath + " allowedSAFPathLowerCase="+ allowedSafPathLowerCase + " allowedPath=" + allowedPath + " allowedPathLowerCase=" + allowedPathLowerCase;
		}

		/**
		 * Raw Comparator over AllowedPathInfo; negating the result reverses the order for the sort
		 * in collectAllowedPaths.
		 */
		static final class ReverseSafPathComparator implements Comparator {
			@Override
			public final int compare(Object o1, Object o2) {
				AllowedPathInfo sai1 = (AllowedPathInfo)o1;
				AllowedPathInfo sai2 = (AllowedPathInfo)o2;
				// reverse
				return -sai1.allowedSafPathLowerCase.compareToIgnoreCase(sai2.allowedSafPathLowerCase);
			}
		};
	}

	// Immutable holder of a result code, display name, path and mime type; toString is for
	// logging.
	public static final class FileInfo {
		public final int result;
		public final String displayName;
		public final String path;
		public final String mimeType;

		public FileInfo(int resultCode, String readableFilename, String path, String mimeType) {
			this.result = resultCode;
			this.displayName = readableFilename;
			this.path = path;
			this.mimeType = mimeType;
		}

		@Override
		public final String toString() {
			return this.getClass().getName() + " displayName=" + displayName + " path=" + path + " mimeType=" + mimeType + " res=" + result;
		}
	}

	// Result of SafResolver.resolveStorageInfo: name is the label for the path and description a
	// secondary label. flags holds the document COLUMN_FLAGS and trackProviderFlags the third
	// DOCUMENT_PROJECTION column; both stay 0 for non-@ paths.
	public static final class StorageInfo {
		public final String name;
		public final String description;
		public final int flags;
		public final int trackProviderFlags;

		public StorageInfo(String name, String description, int flags, int trackProviderFlags) {
			this.name = name;
			this.description = description;
			this.flags = flags;
			this.trackProviderFlags = trackProviderFlags;
		}

		@Override
		public final String toString() {
			return "StorageInfo@" + Integer.toHexString(hashCode()) + " name=" + name + " description=" + description + " flags=0x" + Integer.toHexString(flags) + " trackProviderFlags=0x" + Integer.toHexString(trackProviderFlags);
		}
	}

	// Map entry from collectVolumes, collectLegacyVolumes and addReadOnlyPermissions. Entries
	// keyed by a grant's SAF path or an @ path carry that key as safPath. Plain volume entries are
	// keyed by the bare uuid.
	public static final class VolumeEntry {
		/**
		 * Whether the volume is accessible via the file system
		 */
		public final boolean fsAccessible;
		/**
		 * Volume uuid or provider authority
		 */
		private String uuid;
		/**
		 * "/storage/[uuid]/..."
		 */
		public final String fsPath;
		/**
		 * SAF path of the volume
		 */
		public final String safPath;

		public VolumeEntry(boolean fsAccessible, String uuid, String fsPath, String safPath) {
			this.fsAccessible = fsAccessible;
			this.uuid = uuid;
			this.fsPath = fsPath;
			this.safPath = safPath;
		}

		@Override
		public final String toString() {
			return super.toString() + " isFsAccessible=" + fsAccessible + " uuid=" + uuid + " fsPath=" + fsPath + " safPath=" + safPath;
		}
	}

	// Resolver meant for one operation or a short run of them. It holds a snapshot of the allowed
	// paths and one cached unstable provider client per authority. Use it in try-with-resources:
	// close releases the clients and drops the snapshot.
	public static final class SafResolver implements AutoCloseable {
		/// Local generation, if SafResolver created before multi values operation, it should get same data
		/// and not re-query it several times
		private GrowableArray<AllowedPathInfo> allowedPaths;
		/**
		 * Generation the snapshot was taken at. resetCache sets it to 0, which differs from the
		 * global generation while that stays positive, forcing a re-read.
		 */
		private int localGeneration;

		private HashMap<String, ContentProviderClient> providerClients;

		/**
		 * Guards cachedAllowedPaths and cachedGeneration together, so a reader never pairs a list
		 * with the wrong generation.
		 */
		private static final Object CACHE_LOCK = new Object();
		/// Global generation allows to collect allowed paths once and use them until the generation is bumped.
		/// It should work with different SafResolver instances.
		private static GrowableArray<AllowedPathInfo> cachedAllowedPaths;
		/**
		 * Starts at 0 while the global generation starts at 1, so the first lookup in the process
		 * always collects.
		 */
		private static int cachedGeneration;


		public SafResolver() {
		providerClients = new HashMap<>(4);
	}

		/**
		 * Result codes match deleteFile: 1 deleted, -1 failed or no uri, 0 when the provider does
		 * not support deletion. Resolves through getDocUriForPath, so it serves absolute paths
		 * covered by a grant.
		 */
		private int deleteViaDocUri(Context context, String fsOrSafPath) {
			int ok = -1;

			Uri docUri = getDocUriForPath(context, fsOrSafPath);
			if (docUri == null) {
				Log.e("SAFUtils", "deleteViaDocUri FAIL getDocUriForPath fsOrSafPath=" + fsOrSafPath);
			} else {
				try {
					if (DocumentsContract.deleteDocument(context.getContentResolver(), docUri)) {
						lastChangeTime = System.currentTimeMillis();
						ok = 1;
					} else {
						ok = -1;
					}
				} catch (UnsupportedOperationException ex) {
					ok = 0;
					Log.e("SAFUtils", "docUri=" + docUri, ex);
				} catch(Throwable ex) {
					Log.e("SAFUtils", "docUri=" + docUri, ex);
				}
			}
			return ok;
		}

		/**
		 * Uses the same codes as deleteViaDocUri, except that an unresolvable path gives 0 rather
		 * than -1. Resolves through buildDocUri and serves document and @ paths.
		 */
		private int deleteFileAsNeeded(Context context, String safPath) {
			int ok = -1;

			Uri docUri = buildDocUri(context, safPath);
			if (docUri != null) {
				try {
					boolean ok2 = DocumentsContract.deleteDocument(context.getContentResolver(), docUri);
					if (ok2) {
						lastChangeTime = System.currentTimeMillis();
					}

					if (ok2) {
						ok = 1;
					} else {
						ok = -1;
					}
				} catch(UnsupportedOperationException ex) {
					ok = 0;
				} catch (Throwable e) {
					Log.e("SAFUtils", "deleteFileAsNeeded FAIL path=" + safPath + " uri=" + docUri, e);
				}
			} else {
				Log.e("SAFUtils", "deleteFileAsNeeded FAIL path=" + safPath);
				ok = 0;
			}

		return ok;
	}

		private Uri buildDocUri(Context context, String safPathOrFSpath) {
		Uri uri = null;

		if (isAtPath(safPathOrFSpath)) {
			/// @[authority]/[tree id]/[document id]
			String volumeUUID = ColumnNames.getPathSegment(1, safPathOrFSpath);
			String documentId = ColumnNames.getPathSegment(2, safPathOrFSpath);

			if (!Utils.isEmpty(volumeUUID)) {
				StringBuilder sb = new StringBuilder();
				sb.append("tree/").append(volumeUUID).append('/').append("document/");
				if (!Utils.isEmpty(documentId)) {
					sb.append(documentId);
				} else {
					sb.append(volumeUUID);
				}

				uri = new Uri.Builder()
						.scheme(ContentResolver.SCHEME_CONTENT)
						.authority(getAuthorityFromPath(safPathOrFSpath))
						.encodedPath(sb.toString())
						.build();
			}
		} else {
			AllowedPathInfo ai = this.findAllowedPathInfo(context, safPathOrFSpath);
			if (ai != null) {
				String normalizedPath = MediaPaths.normalizePath(safPathOrFSpath);
				uri = DocumentsContract.buildDocumentUriUsingTree(ai.allowedUri, normalizedPath);
			}
		}
		return uri;
	}

		private GrowableArray<AllowedPathInfo> getAllowedPaths(Context context) {
		// Thread safe; the cache is rebuilt only when the generation changes
		GrowableArray<AllowedPathInfo> paths = this.allowedPaths;
		// The volatile generation is read once. The instance snapshot is used when it matches.
		// Otherwise the static cache is checked under CACHE_LOCK and rebuilt only if it is older.
		// Collection runs while the lock is held, so concurrent resolvers wait instead of
		// collecting twice.
		int currentGeneration = generation;
		if (paths == null || this.localGeneration != currentGeneration) {
			synchronized (CACHE_LOCK) {
				paths = cachedAllowedPaths;
				if (paths == null || cachedGeneration != currentGeneration) {
					paths = collectAllowedPaths(context);
					cachedAllowedPaths = paths;
					cachedGeneration = currentGeneration;
				}
			}

			this.allowedPaths = paths;
			this.localGeneration = currentGeneration;
		}

		return paths;
	}

		/**
		 * Gives 0 both for unresolvable paths and for empty documents; query failures are logged.
		 */
		public final long getSize(Context ctx, String safPath) {
		long size = 0;
		Uri uri = buildDocUri(ctx, safPath);
		if (uri != null) {
			try {
				Cursor cursor = ctx.getContentResolver().query(uri, SIZE_PROJECTION, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						size = cursor.getLong(0);
					}
					cursor.close();
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
		}
		return size;
	}

    public final Uri getTreeUri(Context ctx, String safPath) {
		Uri uri = null;
		if (isAtPath(safPath)) {
			int startIdx = 1;
			String volumeUUID = ColumnNames.getPathSegment(startIdx, safPath);
			if (!Utils.isEmpty(volumeUUID)) {
				StringBuilder sb = new StringBuilder();
				sb.append("tree/").append(volumeUUID);

				uri = new Uri.Builder()
						.scheme(ContentResolver.SCHEME_CONTENT)
						.authority(getAuthorityFromPath(safPath))
						.encodedPath(sb.toString())
						.build();
			}
		} else {
			AllowedPathInfo ai = findAllowedPathInfo(ctx, safPath);
			if (ai != null) {
				uri = ai.allowedUri;
			}
		}

		return uri;
	}

		/**
		 * Absolute, empty and http paths give null. content: paths open through the resolver, and
		 * document or @ paths through openFileSaf.
		 */
		public final ParcelFileDescriptor openFile(Context context, String path, String mode, CancellationSignal cs) {
		ParcelFileDescriptor fd = null;
		if (path.length() > 0 && path.charAt(0) != '/') {
			if (MediaPaths.isContentPath(path)) {
				fd = MediaPaths.openUriDescriptor(context, Uri.parse(path), mode, cs);
			} else if (isDocumentPath(path)) {
				fd = openFileSaf(context, path, mode, cs);
			}
		}
		return fd;
	}

		/**
		 * Document and @ paths go through openInputStreamSaf. Unlike openFile, absolute and other
		 * non-SAF, non-content paths fall through to a plain FileInputStream.
		 */
		public final InputStream openInputStream2(Context context, String path) throws FileNotFoundException {
			InputStream res;
			if (MediaPaths.isDocumentPath(path)) {
				res = openInputStreamSaf(context, path);
			} else if (MediaPaths.isContentPath(path)) {
				Uri uri = Uri.parse(path);
				res = MediaPaths.openUriInputStream(context, uri);
			} else {
				res = new FileInputStream(path);
			}
			return res;
		}

		/**
		 * Null when the path does not resolve, the query fails or no row comes back.
		 */
		public final String getDisplayName(Context context, String safPath) {
		String name = null;
		Uri uri = buildDocUri(context, safPath);
		if (uri != null) {
			try {
				Cursor cursor = context.getContentResolver().query(uri, DISPLAY_NAME_PROJECTION, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						name = cursor.getString(0);
					}
					cursor.close();
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", ex);
			}
		}
		return name;
	}

    /**
     * Resolves through getTreeUri, so the result is the tree uri for the path; throws
     * PathNotFoundException when there is none.
     */
    public final Uri getDocUriOrThrow(Context ctx, String safPath) {
		Uri uri = getTreeUri(ctx, safPath);
		if (uri == null) throw new PathNotFoundException(safPath);
		return uri;
	}

		@Override
		public final void close() {
		// Clients are closed with close() on API 24 and above and with release() before that; a
		// failure on one client does not stop the others. resetCache then drops the snapshot, so a
		// reused instance reads the shared list again.
		if (providerClients.size() > 0) {
			for (ContentProviderClient cpi : providerClients.values()) {
				if (cpi != null) {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							cpi.close();
						} else {
							cpi.release();
						}
					} catch (Throwable ex) {
						Log.e("SAFUtils", "", ex);
					}
				}
			}
			providerClients.clear();
		}
		resetCache();
	}

		/**
		 * Returns 1 when deleted, 0 when missing or unsupported, and -1 on failure. Document and @
		 * paths go through SAF. Plain paths are deleted directly when writable; unwritable ones go
		 * through a granted document uri. A failed direct delete also takes that route up to API
		 * 22, while later levels report -1.
		 */
		public final int deleteFile(Context context, String safPathOrFsPath) {
		int ok = -1;

		if (MediaPaths.isDocumentPath(safPathOrFsPath)) {
			ok = deleteFileAsNeeded(context, safPathOrFsPath);
		} else {
			File path = new File(safPathOrFsPath);
			if (!path.exists()) {
				ok = 0;
			} else if (path.canWrite()) {
				if (path.delete()) {
					ok = 1;
				} else {
					Log.e("SAFUtils", "deleteFileAsNeeded failed to delete directly file=" + path);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						ok = -1;
					} else {
						ok = deleteViaDocUri(context, safPathOrFsPath);
					}
				}
			} else {
				ok = deleteViaDocUri(context, safPathOrFsPath);
			}
		}

		return ok;
	}

		/**
		 * Gives -1 when the path is unresolved, no row comes back or the query throws.
		 */
		public final long queryLastModified(Context context, String safPath) {
		long lastModified = -1;

		Uri uri = null;
		uri = buildDocUri(context, safPath);

		if (uri != null) {
			try {
				Cursor cursor = context.getContentResolver().query(uri, LAST_MODIFIED_PROJECTION, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						lastModified = cursor.getLong(0);
					}
					cursor.close();
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", "", null);
			}
		}

		return lastModified;
	}

		/**
		 * Keeps one unstable client per authority for this resolver. With an unstable client, a
		 * provider crash surfaces as DeadObjectException instead of ending this process.
		 * forceAcquire closes the cached client first so a fresh one is acquired. Acquisition
		 * errors are logged and give null.
		 */
		public final ContentProviderClient acquireClient(Context context, Uri uri, boolean forceAcquire) {
		String authority = uri.getAuthority();
		ContentProviderClient cpi = providerClients.get(authority);
		if (forceAcquire && cpi != null) { // drop the cached client and acquire a new one
			providerClients.remove(authority);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				cpi.close();
			} else {
				cpi.release();
			}
			cpi = null;
		}
		if (cpi == null) {
			try {
				cpi = context.getContentResolver().acquireUnstableContentProviderClient(authority);
				if (cpi != null) {
					providerClients.put(authority, cpi);
				}
			} catch (Throwable ex) {
				Log.e("SAFUtils", ex.getMessage());
			}
		}
		return cpi;
	}

		/**
		 * Document and @ paths go to buildDocUri. Absolute paths need a covering grant, and the
		 * part after rootPath becomes the id's relative part. With rootPath "/storage/1E15-FAFA/"
		 * and uuid "1E15-FAFA", "/storage/1E15-FAFA/Music/a.mp3" gives id "1E15-FAFA:Music/a.mp3".
		 * A path equal to rootPath leaves an empty docPath and yields null.
		 */
		public final Uri getDocUriForPath(Context context, String path) {
		Uri res = null;

		if (MediaPaths.isDocumentPath(path)) {
			res = buildDocUri(context, path);
		} else {
			AllowedPathInfo ai = this.findAllowedPathInfo(context, path);
			if (ai != null) {
				String docPath = path.substring(ai.rootPath.length());
				if (Utils.isEmpty(docPath)) {
					Log.e("SAFUtils", "bad docPath=" + docPath + " path=" + path + " info.rootPath=" + ai.rootPath, new Exception());
				} else {
					// getDocumentId throws IllegalArgumentException when the built uri has no
					// document id, and that exception is not caught here.
					res = DocumentsContract.buildDocumentUriUsingTree(ai.allowedUri, ai.uuid + ":" + docPath);
					// Validates the built uri
					String docId = DocumentsContract.getDocumentId(res);
				}
			}
		}
		return res;
	}

		/**
		 * path must be non-empty. content: strings are parsed as they are, document and @ paths
		 * resolve through getDocUriForPath, and everything else, http: strings included, is
		 * treated as a file and passed to FileUris.toUri with rootPath.
		 */
		public final Uri resolveToUri(Context context, String rootPath, String path) {
		Uri ret = null;
		if (path.charAt(0) != '/') {
			if (MediaPaths.isContentPath(path)) {
				ret = Uri.parse(path);
				return ret;
			}
			if (MediaPaths.isDocumentPath(path)) {
				ret = getDocUriForPath(context, path);
				return ret;
			}
		}

		return FileUris.toUri(context, rootPath, new File(path));
	}

		/**
		 * Like openFileSaf, but it resolves through getDocUriForPath, so absolute paths under a
		 * grant work. It uses the ContentResolver directly, without cached clients.
		 */
		public final ParcelFileDescriptor openDescriptorForPath(Context context, String safPath, String mode) {
		ParcelFileDescriptor fd = null;
		Uri uri = getDocUriForPath(context, safPath);
		if (uri != null) {
			try {
				fd = context.getContentResolver().openFileDescriptor(uri, mode);
			} catch (Throwable e) {
				Log.e("SAFUtils", "", e);
			}
		}
		return fd;
	}

		/**
		 * Uses a cached provider client first and retries once with a fresh client after
		 * DeadObjectException. When no client can be acquired, it falls back to
		 * ContentResolver.openFileDescriptor. Every other failure is logged and yields null.
		 */
		public final ParcelFileDescriptor openFileSaf(Context context, String path, String mode, CancellationSignal cs) {
		ParcelFileDescriptor fd = null;
		Uri docUri = buildDocUri(context, path);
		if (docUri == null) {
			Log.e("SAFUtils", "openFDSAF FAIL !docUri safPath=" + path, null);
		} else {
			try {
				ContentProviderClient pr = acquireClient(context, docUri, false);
				if (pr != null) {
					try {
						return pr.openFile(docUri, mode, cs);
					} catch(DeadObjectException ex) {
						// The provider died, retry with a newly acquired client
						pr = acquireClient(context, docUri, true);
						if (pr != null) {
							return pr.openFile(docUri, mode, cs);
						}
					}
				}
				fd = context.getContentResolver().openFileDescriptor(docUri, mode, cs);
			} catch (Throwable ex) {
				Log.e("SAFUtils", "openFDSAF ex=" + ex.getClass().getName() + ": " + ex.getMessage() + " safPath=" + path + " docUri=" + docUri);
			}
		}
		return fd;
	}

		/**
		 * Wraps the descriptor so that closing the stream closes it; a null descriptor becomes
		 * FileNotFoundException.
		 */
		public final InputStream openInputStreamSaf(Context ctx, String safPath) throws FileNotFoundException {
		InputStream input;
		ParcelFileDescriptor fd = openFileSaf(ctx, safPath, "r", null);
		if (fd == null) {
			throw new FileNotFoundException(safPath);
		} else {
			input = new ParcelFileDescriptor.AutoCloseInputStream(fd);
		}
		return input;
	}

    /**
     * Only external storage uris map; others give null. simpleType returns getAtPathFromUri's
     * slash form of the document id. Otherwise "primary:Music/a" becomes the external storage
     * directory plus "Music/a". Other volumes use the rootPath of the first grant on that uuid,
     * and fall back to the document path "<uuid>/rest" when there is no grant or its root is
     * empty.
     */
    public final String getPathFromUri(Context context, Uri uri, boolean simpleType) {
		String path = null;
		if (MediaPaths.isExternalStorageDocUri(uri)) {
			if (simpleType) {
				path = getAtPathFromUri(uri);
			} else {
				try {
					String did = getDocumentIdFromUri(uri, true);
					if (did != null) {
						int pos = did.indexOf(':');
						if (pos != -1 && pos != 0) {
							String volumeId = did.substring(0, pos);
							String rest = did.substring(pos + 1);
							if ("primary".equals(volumeId)) {
								path = PathNormalizer.addTrailingSlash(Utils.resolvePath(Environment.getExternalStorageDirectory().getAbsolutePath())) + rest;
							} else {
								GrowableArray<AllowedPathInfo> paths = getAllowedPaths(context);
								for (int i = 0; i < paths.size; i++) {
									AllowedPathInfo ai = paths.items[i];
									if (ai.uuid.equals(volumeId)) {
										if (!Utils.isEmpty(ai.rootPath)) {
											return ai.rootPath + rest;
										} else {
											break;
										}
									}
								}

								path = volumeId + "/" + rest;
							}
						}
					}
				} catch (Throwable ex) {
					Log.w("SAFUtils", ex.getMessage() + " uri=" + uri, null);
				}
			}
		}
		return path;
	}

    /**
     * Only absolute paths under a write grant map. Example: with allowedPath
     * "/storage/1E15-FAFA/Music" and allowedSafPath "1E15-FAFA/Music/",
     * "/storage/1E15-FAFA/Music/a.mp3" leaves rest "/a.mp3". Its leading slash is dropped, giving
     * "1E15-FAFA/Music/a.mp3".
     */
    public final String getSafPath(Context context, String path) {
		String safPath = null;
		if (isAbsolutePath(path)) {
			AllowedPathInfo ai = this.findAllowedPathInfo(context, path);
			if (ai != null) {
				String rest = path.substring(ai.allowedPathLowerCase.length());
				safPath = ai.allowedSafPath + (rest.startsWith("/") ? rest.substring(1) : rest);
			}
		}
		return safPath;
	}

		/**
		 * Produces a name and description for any path form. @ paths ask the provider for the
		 * document's name and flags and are labelled with the provider's name. Document paths and
		 * /storage/XXXX-XXXX paths are reduced to a volume uuid and named after that volume.
		 * Emulated storage is named sdcardName, and other paths use their last name and parent.
		 * When nothing better is found, the path without its trailing slash becomes the name.
		 */
		public final StorageInfo resolveStorageInfo(Context ctx, String path, String sdcardName) {
		String description = null;
		String name = null;
		String volumeUuid = null;
		int docFlags = 0;
		int providerFlags = 0;
		// Length of the part of the path that names the volume, used at the end to tell the volume
		// root from paths inside it; -1 when no uuid was parsed.
		int uuidPrefixLength = -1;

		try {
			ContentResolver cr = ctx.getContentResolver();
			if (MediaPaths.isAtPath(path)) {
				String authority = getAuthorityFromPath(path);
				if (!Utils.isEmpty(authority)) {
					String treeName = null;
					Uri docUri = getDocUriForPath(ctx, path);
					if (docUri != null) {
						try (Cursor c = cr.query(docUri, DOCUMENT_PROJECTION, null, null, null)) {
							if (c != null) {
								if (c.moveToNext()) {
									name = c.getString(0);
									docFlags = c.getInt(1);
									providerFlags = c.getInt(2);
								}
							}
						} catch (Throwable ex) {
							Log.e("SAFUtils", "", ex);
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// Root document of the tree, its name is appended to the description
						Uri treeRootUri;
						if (MediaPaths.isAtPath(path)) {
							String volumeUUID = ColumnNames.getPathSegment(1, path);
							if (!Utils.isEmpty(volumeUUID)) {
								StringBuilder sb = new StringBuilder();
								sb.append("tree/").append(volumeUUID).append('/').append("document/");
								sb.append(volumeUUID);
								treeRootUri = new Uri.Builder()
										.scheme(ContentResolver.SCHEME_CONTENT)
										.authority(getAuthorityFromPath(path))
										.encodedPath(sb.toString())
										.build();
							} else {
								treeRootUri = null;
							}
						} else {
							AllowedPathInfo ai = findAllowedPathInfo(ctx, path);
							if (ai != null) {
								treeRootUri = DocumentsContract.buildDocumentUriUsingTree(ai.allowedUri, DocumentsContract.getTreeDocumentId(ai.allowedUri));
							} else {
								treeRootUri = null;
							}
						}

						// treeName is set only when the document is inside the tree but is not its
						// root, so a tree root is not labelled with its own name twice.
						if (treeRootUri != null && !treeRootUri.equals(docUri)) {
							try {
								if (DocumentsContract.isChildDocument(cr, treeRootUri, docUri)) {
									try (Cursor c = cr.query(treeRootUri, DISPLAY_NAME_PROJECTION, null, null, null)) {
										if (c != null && c.moveToNext()) {
											treeName = c.getString(0);
										}
									}
								}
							} catch (Throwable ex) {
								Log.e("SAFUtils", "", ex);
							}
						}
					}

					// Provider label, or the provider application label, or its package name
					ProviderInfo pi = ctx.getPackageManager().resolveContentProvider(authority, 0);
					if (pi != null) {
						if (pi.labelRes != 0) {
							description = ctx.getPackageManager().getResourcesForApplication(pi.applicationInfo).getString(pi.labelRes);
							if (Utils.isEmpty(description)) {
								description = null;
							}
						}
						if (Utils.isEmpty(description)) {
							String label = Utils.emptyIfNull(ctx.getPackageManager().getApplicationLabel(pi.applicationInfo)).toString();
							description = Utils.isEmpty(label) ? pi.applicationInfo.packageName : label;
						}
					}

					// Example: provider label "Files" and tree root name "Docs" give the
					// description "Files / Docs".
					if (Utils.notEmpty(treeName)) {
						if (Utils.notEmpty(description)) {
							description += " / " + treeName;
						} else {
							description = treeName;
						}
					}
					// A document with no name falls through to the final fallback, keeping the
					// description built so far.
					if (!Utils.isEmpty(name)) {
						return new StorageInfo(name, description, docFlags, providerFlags);
					}
				}
			} else if (MediaPaths.isDocumentPath(path)) {
				// Example: "1E15-FAFA/Music" and "1E15-FAFA:Music" both give uuid "1E15-FAFA" and
				// a prefix length of 9.
				String docPath = colonToSlash(path);
				int sep = docPath.indexOf('/');
				volumeUuid = sep == -1 ? docPath : docPath.substring(0, sep);
				uuidPrefixLength = volumeUuid.length();
			} else if (path.startsWith("/storage/")) {
				// Index 18 is the first character after "/storage/emulated/".
				// "/storage/emulated/0" and "/storage/emulated/0/" are named sdcardName.
				// "/storage/emulated/0/Music" is named by its last name, with sdcardName as
				// description. Other paths in this branch keep the whole path as their name.
				if (path.regionMatches(9, "emulated/", 0, 9)) {
					// /storage/emulated/[user id]/...
					if (path.length() > 18 && Character.isDigit(path.charAt(18)) && (19 == path.length() || path.charAt(19) == '/')) {
						if (path.length() > 20) {
							return new StorageInfo(PathNormalizer.getName(path), sdcardName, 0, 0);
						}
						return new StorageInfo(sdcardName, null, 0, 0);
					}
					return new StorageInfo(PathNormalizer.stripTrailingSlash(path), null, 0, 0);
				}
				// Example: "/storage/1E15-FAFA/Music" has slashIdx 18, a nine-character segment
				// with '-' at index 13, giving uuid "1E15-FAFA" and prefix length 18. Other
				// /storage/ names use their last name and parent.
				int slashIdx = path.indexOf('/', 9);
				if (slashIdx == -1) {
					slashIdx = path.length();
				}
				// /storage/XXXX-XXXX
				if (slashIdx - 9 == 9 && path.charAt(13) == '-') {
					volumeUuid = path.substring(9, slashIdx);
					uuidPrefixLength = 18;
				} else {
					return new StorageInfo(PathNormalizer.stripTrailingSlash(PathNormalizer.getName(path)), PathNormalizer.stripTrailingSlash(Utils.resolvePath(PathNormalizer.getParent(path))), 0, 0);
				}
			} else {
				return new StorageInfo(PathNormalizer.stripTrailingSlash(PathNormalizer.getName(path)), PathNormalizer.stripTrailingSlash(Utils.resolvePath(PathNormalizer.getParent(path))), 0, 0);
			}

			if (Utils.notEmpty(volumeUuid)) {
				// The primary volume is named after the device: Build.MODEL or the
				// "bluetooth_name" secure setting, depending on BuildFlags.useModelName, falling
				// back to MODEL when that is empty or unreadable.
				if ("primary".equals(volumeUuid)) {
					try {
						if (BuildFlags.useModelName) {
							name = android.os.Build.MODEL;
						} else {
							name = Settings.Secure.getString(cr, "bluetooth_name");
						}
					} catch (Throwable ex) {
						Log.e("SAFUtils", ex.getMessage());
						name = null;
					}
					if (Utils.isEmpty(name)) {
						name = android.os.Build.MODEL;
					}
				} else {
					StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
					// API 23 and above name the volume with the reflected
					// getBestVolumeDescription. Earlier levels scan getVolumeList for the uuid and
					// use its user label, or else its description.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Object volInfo = StorageManager.class.getMethod("findVolumeByUuid", String.class).invoke(sm, volumeUuid);
						if (volInfo != null) {
							Method getBestVolumeDescription = StorageManager.class.getMethod("getBestVolumeDescription", Class.forName("android.os.storage.VolumeInfo"));
							name = (String)getBestVolumeDescription.invoke(sm, volInfo);
						} else {
							name = null;
						}

						// The disk description becomes the description when it differs from the volume description
						Object diskVolInfo = StorageManager.class.getMethod("findVolumeByUuid", String.class).invoke(sm, volumeUuid);
						// diskDescription becomes the description only when the disk exists, has a
						// non-empty description and that description differs from the volume name;
						// otherwise the earlier description stays.
						Object diskInfo;
						String diskDescription;
						if (diskVolInfo == null
								|| (diskInfo = Class.forName("android.os.storage.VolumeInfo").getMethod("getDisk").invoke(diskVolInfo)) == null
								|| !Utils.notEmpty(diskDescription = (String)diskInfo.getClass().getMethod("getDescription").invoke(diskInfo))
								|| Utils.stringsEqual(diskDescription, name)) {
							diskDescription = description;
						}
						description = diskDescription;
					} else {
						Object[] volumes = (Object[])StorageManager.class.getMethod("getVolumeList").invoke(sm);
						Class<?> cls = Class.forName("android.os.storage.StorageVolume");
						Method getDescriptionMethod = cls.getMethod("getDescription", Context.class);
						Method getUuidMethod = cls.getMethod("getUuid");
						Method getUserLabelMethod = cls.getMethod("getUserLabel");

						if (volumes != null) {
							for (Object vi : volumes) {
								if (vi != null && Utils.stringsEqual((String)getUuidMethod.invoke(vi), volumeUuid)) {
									name = (String)getUserLabelMethod.invoke(vi);
									String volumeDescription = (String)getDescriptionMethod.invoke(vi, ctx);
									if (!Utils.notEmpty(name)) {
										if (Utils.notEmpty(volumeDescription)) {
											name = volumeDescription;
										} else {
											name = null;
										}
									}
									// The volume description becomes the description only when it
									// adds something beyond the name.
									if (Utils.notEmpty(volumeDescription) && !Utils.stringsEqual(volumeDescription, name)) {
										description = volumeDescription;
									}

									break;
								}
							}
						}
					}
				}

				if (name != null) {
					// Paths deeper than the volume prefix are named by their last name, with the
					// volume name as description. With prefix 18, "/storage/1E15-FAFA/" (length
					// 19) counts as the root and gets the volume name, while
					// "/storage/1E15-FAFA/Music" counts as inside.
					if (uuidPrefixLength > 0 && (path.length() > uuidPrefixLength && path.charAt(uuidPrefixLength) != '/' || path.length() > 1 + uuidPrefixLength)) {
						return new StorageInfo(PathNormalizer.stripTrailingSlash(PathNormalizer.getName(path)), name, docFlags, providerFlags);
					}
					return new StorageInfo(PathNormalizer.stripTrailingSlash(name), description, docFlags, providerFlags);
				}
			}
		} catch (Throwable ex) {
			Log.e("SAFUtils", "", ex);
		}

		// Reached when no branch returned: an unnamed volume, an @ document without a name, an
		// unmatched uuid, or after an exception.
		StorageInfo si = new StorageInfo(PathNormalizer.stripTrailingSlash(path), description, docFlags, providerFlags);
		return si;
	}



		/**
		 * Matching is done without case on a lower-cased copy. Relative paths are compared with
		 * allowedSafPath. Other non-@ paths are compared with allowedPath, skipping entries
		 * without one. @ paths never match. Because the list is sorted deepest first, the first
		 * prefix hit is the most specific grant.
		 */
		protected final AllowedPathInfo findAllowedPathInfo(Context context, String inPath) {
			AllowedPathInfo res = null;
			final String path = inPath.toLowerCase(Locale.ROOT);
			GrowableArray<AllowedPathInfo> paths = getAllowedPaths(context);

			if (isRelativePath(path)) {
				for (int i = 0; i < paths.size; ++i) {
					AllowedPathInfo ai = paths.items[i];
					if (path.startsWith(ai.allowedSafPathLowerCase)) {
						res = ai;
						break;
					}
				}
			} else if (!MediaPaths.isAtPath(path)) {
				for (int i = 0; i < paths.size; ++i) {
					AllowedPathInfo ai = paths.items[i];
					if (ai.allowedPathLowerCase.length() > 0 && path.startsWith(ai.allowedPathLowerCase)) {
						res = ai;
						break;
					}
				}
			}
			return res;
		}



		/**
		 * Drops only this instance's snapshot; the shared static cache is kept, so the next lookup
		 * reuses it unless the generation has changed.
		 */
		public final void resetCache() {
		this.allowedPaths = null;
		this.localGeneration = 0;
	}
	}

	// Unchecked exception thrown by SafResolver.getDocUriOrThrow, with the unresolved path as its
	// message.
	public static final class PathNotFoundException extends RuntimeException {
		private static final long serialVersionUID = 196043151530178666L;
		public PathNotFoundException() {}
		public PathNotFoundException(String s) {super(s);}
	}

	public static interface Listener {

		/**
		 * Resolves the path and may handle it, returns a result code
		 */
		int resolvePathAndMayBeHandleIt(String path, boolean resolve);

	}
}
