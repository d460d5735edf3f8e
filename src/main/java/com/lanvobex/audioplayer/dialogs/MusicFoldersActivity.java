/*
 * Shows device storage roots and document-tree grants as a checkable folder tree, lets the user
 * pick which folders to keep, and saves that list. reloadFolders builds a fresh tree and starts a
 * FolderLoader; its load method scans directories on BackgroundExecutor.executor into a
 * FolderNode, and its apply method runs on the handler to merge the result into mTree and show it.
 * Expanding a folder swaps its placeholder child for a real scan of that folder. Selection lives
 * in mCheckedPaths, mSelectedPaths and per-item counts of checked descendants, which
 * setItemChecked, countSelected and FolderNode.adjustCounts keep in step. A tree picked through
 * onActivityResult is checked, written to the folder list, and the tree is reloaded.
 */
package com.lanvobex.audioplayer.dialogs;

import app.activity.AnalyticsHelper;
import app.activity.AppSettings;
import app.activity.BackgroundExecutor;
import app.activity.BuildFlags;
import app.activity.DeviceQuirks;
import app.activity.DialogParams;
import app.activity.FolderTreeAdapter;
import app.activity.GrowableArray;
import app.activity.HtmlImageGetter;
import app.activity.NodeTree;
import app.activity.PathNormalizer;
import app.activity.PrefsManager;
import app.activity.ReportHelper;
import app.activity.MediaPaths;
import app.activity.ToastHelper;
import app.activity.TreeException;
import app.activity.TreeLink;
import app.activity.TreeUpdater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.scanner.DirAndSAFScanner;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.PseudoAlertDialog;
import com.pixplicity.htmlcompat.HtmlCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import pl.polidea.treeview.TreeViewList;

/**
 * Receives the adapter's click, long-click, check and expand callbacks for folder items and drives
 * the whole load, select and save cycle.
 */
public class MusicFoldersActivity extends BaseDialogActivity implements FolderTreeAdapter.FolderListener {
	private static final String T = "MusicFoldersActivity";

	// Parent for roots
	private final FolderTreeAdapter.FolderItem mRootItem = FolderTreeAdapter.FolderItem.create(-1);
	/**
	 * Maps a folder item to the loader running for it, or mRootItem to the whole-tree load; a
	 * present key stops onItemExpand from starting a second load for the same folder, and apply
	 * removes the key when it finishes.
	 */
	final HashMap<FolderTreeAdapter.FolderItem, FolderLoader> mLoaders = new HashMap<>();
	/**
	 * Normalized paths in their original case that will be saved; the loader thread prunes it too,
	 * so every access is inside synchronized (mSelectedPaths).
	 */
	final TreeSet<String> mSelectedPaths = new TreeSet<>();
	/**
	 * Lowercased normalized paths used to mark items checked while a tree is built; it is swapped
	 * whole rather than edited, so a loader iterating the old set never sees it change.
	 */
	protected volatile HashSet<String> mCheckedPaths;
	/**
	 * Replaced with a new tree on every reload; loaders and apply always read it through the
	 * activity.
	 */
	protected NodeTree<FolderTreeAdapter.FolderItem> mTree;
	/**
	 * Lowercased normalized root paths; setIconFor only gives an icon to items whose path is in
	 * this set.
	 */
	private final HashSet<String> mRootPaths = new HashSet<>();
	/**
	 * Root paths in their original form, in the order the root load turns them into top-level
	 * items.
	 */
	private final GrowableArray<String> mStorageRoots = new GrowableArray<>(true, 16, String.class);
	private final Set<String> mUsbPaths = new HashSet<>();
	/**
	 * Guards mNeedsRescan so only one loader after each reload rebuilds the root, USB and
	 * selection lists.
	 */
	protected final Object mLoadLock = new Object();
	protected boolean mNeedsRescan = true;
	protected boolean mLoaded = false;
	protected int mNextId;
	/**
	 * Item ids collected by setIconFor while mCollectPositions is true; the first apply after a
	 * reload expands each of these items and their ancestors.
	 */
	protected ArrayList<Integer> mPositions;
	private TreeViewList mTreeView;
	private FolderTreeAdapter mAdapter;
	private boolean mCollectPositions;
	/**
	 * Set when a pick or a removal has already rewritten the folder list; onDestroy then starts a
	 * full scan unless applySelection already did and cleared it.
	 */
	protected boolean mFoldersChanged;
	private MsgBus mMsgBus;
	private MediaPaths.SafResolver mSafResolver;
	private int mFolderIcon;
	private int mSelectedIcon;
	private int mUsbIcon;
	private boolean mShowHint;
	private HtmlCompat.ImageGetter mHtmlGetter;
	/**
	 * Path of the item whose permission dialog is open; onActivityResult checks that the returned
	 * tree matches it, and handleFolderPick clears it.
	 */
	private String mClickedItemPath;
	private boolean mProviderHintShown;
	private boolean mProviderPermissionMode;
	/**
	 * Once a tree has been picked, applySelection treats a save as successful and starts a scan
	 * even when updateFolderList does not return 1.
	 */
	private boolean mFolderPicked;

	/**
	 * Adds every checked item whose parent is not checked, leaving out placeholders, empty paths
	 * and "/", so only top-most selections are kept. Result 1 from updateFolderList, or an earlier
	 * pick, saves prefs, sets RESULT_OK and starts a full scan. Result 2 means the list is
	 * unchanged and also counts as success. Any other result shows an error dialog and returns
	 * false, which keeps the dialog open.
	 */
	private boolean applySelection() {
		synchronized (mSelectedPaths) {
			for (FolderTreeAdapter.FolderItem node : mTree.nodes.keySet()) {
				FolderTreeAdapter.FolderItem parent = mTree.getParent(node);

				// For example, when Music and Music/Rock are both checked, only Music is added,
				// because Rock's parent is checked.
				if (node.checked && (parent == null || !parent.checked)) {
					if (!node.pseudo && !Utils.isNullOrEmpty(node.path) && !"/".equals(node.path)) {
						mSelectedPaths.add(PathNormalizer.normalize(node.path));
					}
				}
			}
			String[] selected = Utils.identity(mSelectedPaths.toArray(new String[mSelectedPaths.size()]));

			// Set to canceled first, so the error branch returns with a canceled result.
			setResult(RESULT_CANCELED);

			int result = DeviceQuirks.updateFolderList(selected, false);
			boolean ok;

			if (result == 1 || mFolderPicked) {
				((PrefsManager)getApplication().getSystemService("TypedPrefsManager")).save();

				ok = true;
				setResult(RESULT_OK);

				mFoldersChanged = false;
				ScanDispatcherService.startDirScanFull(this, "folders selected", false, false, false, false, false, false, false, true);
			} else if (result == 2) {
				// no change - ok
				setResult(RESULT_OK);
				ok = true;
			} else {
				ok = false;

				new PseudoAlertDialog.Builder(this).setTitle(R.string.folders_save_error)
						.setMessage(R.string.general_download_error).setPositiveButton(R.string.more_info, null).show();
			}
			return ok;
		}
	}

	/**
	 * Cancels pending loads before setting RESULT_CANCELED, so a late apply does not touch the
	 * tree of a dialog that is closing.
	 */
	private void cancelSelection() {
		clearNodeFlags();
		setResult(RESULT_CANCELED);
		dismissDialog();
	}

	/**
	 * Marks every running loader cancelled, so its apply does nothing. It also resets each
	 * loader's folder to loading=false and needsLoad=true, so the folder is loaded again on its
	 * next expand. Children added for those folders are dropped, except under the invisible
	 * mRootItem.
	 */
	private void clearNodeFlags() {
		for (FolderTreeAdapter.FolderItem folder : mLoaders.keySet()) {
			FolderLoader loader = mLoaders.get(folder);
			if (loader != null) {
				loader.cancelled = true;
			}
			folder.loading = false;
			folder.needsLoad = true;

			if (folder != mRootItem) {
				mTree.clearChildren(folder);
			}
		}
		mLoaders.clear();
	}

	/**
	 * Resets every piece of load state, shows the spinner with save disabled, and builds an empty
	 * tree with allowRoot off. It seeds both selection sets from DeviceQuirks.getRootPaths and
	 * starts a root load. That root load gets no items, so its folderId is null and it builds the
	 * top level. mTreeView must already be set, since it is used here.
	 */
	private void reloadFolders() {
		// Bumped before anything else, while the old loaders are being cancelled.
		MediaPaths.bumpGeneration();

		clearNodeFlags();
		mLoaded = false;
		mPositions = new ArrayList<>();
		mShowHint = false;

		mRootPaths.clear();
		mStorageRoots.clear();

		synchronized (mLoadLock) {
			// Makes the next load refresh the root, USB and grant lists under the lock, because a
			// loader from a cancelled round may still be reading them.
			mNeedsRescan = true;
		}
		mTreeView.setAdapter(null);
		findViewById(R.id.save).setEnabled(false);
		mTreeView.setVisibility(View.INVISIBLE);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);

		mTree = new NodeTree<>();
		mTree.allowRoot = false;
		String[] roots = DeviceQuirks.getRootPaths(this);

		synchronized (mSelectedPaths) {
			for (String root : roots) {
				if (!Utils.isNullOrEmpty(root) && !"/".equals(root)) {
					// Root paths "/", null and empty are skipped, the same as in applySelection.
					mSelectedPaths.add(PathNormalizer.normalize(root));
				}
			}
		}

		mCheckedPaths = toLowerPathSet(roots);

		FolderLoader loader = new FolderLoader(this);
		startLoad(loader);
		mLoaders.put(mRootItem, loader);
	}

	/**
	 * Sets every non-pseudo descendant's checked flag to selectAll and recomputes parent.count as
	 * the number of checked descendants, then returns it. For example, with parent A holding
	 * leaves B and C, selecting adds 1 for B plus 0 from B's own subtree, then the same for C, so
	 * A.count is 2. A pseudo placeholder assigns rather than adds, setting the count to 1 when
	 * selecting and 0 when clearing, so unloaded content counts as one. On a TreeException the
	 * count so far is returned.
	 */
	private int countSelected(FolderTreeAdapter.FolderItem parent, boolean selectAll) {
		NodeTree<FolderTreeAdapter.FolderItem> tree = mTree;

		parent.count = 0;

		try {
			Iterator<TreeLink<FolderTreeAdapter.FolderItem>> i = tree.iterateChildren(parent);
			while (i.hasNext()) {
				TreeLink<FolderTreeAdapter.FolderItem> l = i.next();
				FolderTreeAdapter.FolderItem folder = l.item;
				if (!folder.pseudo) {
					if (selectAll) {
						folder.checked = true;
						parent.count++;
					} else {
						folder.checked = false;
					}
					parent.count += countSelected(folder, selectAll);
				} else {
					if (selectAll) {
						parent.count = 1;
					} else {
						parent.count = 0;
					}
				}
			}
		} catch (TreeException ex) {
			Log.e(T, "", ex);
		}
		return parent.count;
	}

	private static HashSet<String> toLowerPathSet(String[] paths) {
		HashSet<String> map = new HashSet<>();
		for (String path : paths) {
			// Lowercases with Locale.ROOT before normalizing, so lookups do not depend on case or
			// on the device locale.
			map.add(PathNormalizer.normalize(path.toLowerCase(Locale.ROOT)));
		}
		return map;
	}

	/**
	 * Handles request 20002 once onActivityResult has accepted the tree. A single-segment pick
	 * that is not an at-path gets Music, Download, Podcasts and Playlists appended directly to its
	 * normalized form. Any other pick is taken as it is. Each configured root that is not a prefix
	 * of the pick is kept. Roots that contain the pick are dropped from mSelectedPaths instead.
	 * The list is then written and the tree reloaded.
	 */
	private void handleFolderPick(int requestCode, int resultCode, Intent data, String probePath) {
		if ((resultCode == RESULT_OK) && (requestCode == 20002) && data != null) {
			mFolderPicked = true;

			if (probePath != null) {
				GrowableArray<String> selection = new GrowableArray<>(String.class);

				String[] autoSelect = new String[] { "Music", "Download", "Podcasts", "Playlists" };

				// String.split drops trailing empty strings, so "Music/" gives one segment, while
				// "/Music" gives two, "" and "Music".
				boolean autoSelectMode = probePath.split("/").length == 1; // a single path segment was picked
				probePath = PathNormalizer.normalize(probePath);

				if (autoSelectMode && !MediaPaths.isAtPath(probePath)) {
					// Try adding subfolders for auto-select mode
					for (int i = 0; i < autoSelect.length; i++) {
						String subath = autoSelect[i];
						selection.add(probePath + subath);
					}
				} else {
					selection.add(probePath);
				}
				if (selection.size > 0) {
					String[] roots = DeviceQuirks.getRootPaths(this);
					
					for (int i = 0; i < roots.length; i++) {
						String root = PathNormalizer.normalize(roots[i]);
						if (!probePath.startsWith(root)) {
							selection.add(root);
						} else {
							synchronized (mSelectedPaths) {
								mSelectedPaths.remove(root);
							}
						}
					}
	
					String[] selected = Utils.identity(selection.toArray());
					int result = DeviceQuirks.updateFolderList(selected, true);
					if (result == 1) {
						((PrefsManager)getApplication().getSystemService("TypedPrefsManager")).save();
					}
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
			mFoldersChanged = true;

			reloadFolders();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// Cleared on every result, accepted or not, so a later pick is not checked against a stale
		// item.
		mClickedItemPath = null;
	}

	/**
	 * Runs load on the executor and posts apply with its result to the handler, so tree changes
	 * and view updates happen there. A null node only comes from a loader that was already
	 * cancelled, and apply checks cancelled before it uses the node.
	 */
	private void startLoad(final FolderLoader loader, final FolderTreeAdapter.FolderItem... items) {
		BackgroundExecutor.executor.execute(new Runnable() {
			@Override
			public void run() {
				final FolderNode node = loader.load(items);
				handler.post(new Runnable() {
					@Override
					public void run() {
						loader.apply(node);
					}
				});
			}
		});
	}

	/**
	 * Collects the subdirectories found by one scan into entries and records nothing for files.
	 * The scanner is reused across nested scans, so callers reset it before each scan.
	 */
	static final class FolderScanner extends DirAndSAFScanner implements DirAndSAFScanner.FlagsListener {
		private FolderLoader mLoader;
		GrowableArray<DirEntry> entries = new GrowableArray<>(true, 50, DirEntry.class);
		public boolean checkEmpty;

		public FolderScanner(Context context, FolderLoader loader) {
			super(context, false, null, false, false);
			mLoader = loader;
		}

		@Override
		public final Object startDirectory(String absPath, String displayName, String finalPath, long mtime, int fromDepth, Object arg6) {
			// Names starting with ".." are skipped, so parent links and dot-dot names never become
			// items.
			if (!displayName.startsWith("..")) {
				String normalized = PathNormalizer.normalize(absPath);
				entries.add(new DirEntry(normalized, displayName));
			}
			return null;
		}

		@Override
		public final boolean endDirectory(String absPath, Object arg1) {
			// Returns false once the loader is cancelled, or in checkEmpty mode once any entry has
			// been collected; checkEmpty scans only need to know whether entries.size is above 0.
			return (!checkEmpty || entries.size == 0) && !mLoader.cancelled;
		}

		public final void reset() {
			checkEmpty = false;
			entries.clear();
		}

		@Override
		public final boolean fileFound(String absPath, int position, int size, int classId, long id, long dateModified, String title, String displayName, String sortKey, Object arg9) {
			return false;
		}

		@Override
		public final void onFlags(int flags) {
			// Flags are attached to the most recently added entry, so they only land on the right
			// directory when reported right after that directory's startDirectory.
			if (entries.size > 0) {
				DirEntry dir = entries.items[entries.size - 1];
				if (dir != null) {
					dir.flags = flags;
				}
			}
		}
	}

	/**
	 * One subdirectory found by a scan. Its flags are read only for document-tree parents, with
	 * bit 2 meaning hidden and bit 1 meaning flat.
	 */
	static class DirEntry implements Comparable {
		public final String path;
		public final String displayName;
		public int flags; // hidden or flat

		public DirEntry(String path, String displayName) {
			this.path = path;
			this.displayName = displayName;
		}

		@Override
		public int compareTo(Object another) {
			DirEntry r = (DirEntry)another;
			return displayName.compareToIgnoreCase(r.displayName);

		}

		@Override
		public String toString() {
			return new StringBuilder("DirEntry@").append(hashCode()).append(" displayNAme=").append(displayName).append(" path=").append(path).toString();
		}

	}

	/**
	 * One background load, either the whole top level when folderId is null or the children of one
	 * expanded folder. It owns its own SafResolver, which load closes before returning.
	 */
	final class FolderLoader {
		private MusicFoldersActivity activity = MusicFoldersActivity.this;

		/**
		 * Set from the main thread in clearNodeFlags and read on the background thread during
		 * scans.
		 */
		volatile boolean cancelled;
		private FolderTreeAdapter.FolderItem folderId;
		private MediaPaths.SafResolver resolver = new MediaPaths.SafResolver();
		private final Context appContext;

		public FolderLoader(Context context) {
			appContext = context.getApplicationContext();
		}

		/**
		 * Under mLoadLock, the first loader after a reload does several things. It drops selected
		 * document paths whose display name is empty or fails to resolve, reloads USB paths, and
		 * rebuilds the storage roots. It skips the legacy emulated root unless a checked path lies
		 * under it, and it adds persisted URI grants as roots. It then scans either the roots or
		 * the expanded folder into a FolderNode.
		 */
		protected final FolderNode load(FolderTreeAdapter.FolderItem... folderIds) {
			this.folderId = folderIds.length == 0 || folderIds[0] == null ? null : folderIds[0];

			// In root mode addChild pushes items into the tree as they are found; in subfolder
			// mode they queue in pending for apply on the handler thread.
			FolderNode node = new FolderNode(this.folderId == null, Utils.identity(activity.mTree), Utils.identity(activity.mCheckedPaths));

			if (!cancelled) {
				synchronized (activity.mLoadLock) {
					if (activity.mNeedsRescan) {
						synchronized (activity.mSelectedPaths) {
							for (Iterator<String> i = activity.mSelectedPaths.iterator(); i.hasNext();) {
								String path = i.next();
								if (MediaPaths.isDocumentPath(path)) {
									String displayName = null;
									try {
										displayName = resolver.getDisplayName(appContext, path);
									} catch (Throwable ex) {
										Log.e(T, path, ex);
									}
									if (Utils.isNullOrEmpty(displayName)) {
										i.remove();
									}
								}
							}
						}

						activity.mRootPaths.clear();

						Set<String> usbPaths = DeviceQuirks.getUsbPaths(activity.getApplicationContext());
						activity.mUsbPaths.clear();
						for (String path : usbPaths) {
							String normalized = PathNormalizer.normalize(path.toLowerCase(Locale.ROOT));
							activity.mUsbPaths.add(normalized);
						}
						String[] storageRoots = DeviceQuirks.getStorageRoots(appContext, true);
						String legacyRoot = PathNormalizer.normalize("/storage/emulated/legacy");

						for (String root : storageRoots) {
							if (legacyRoot.equalsIgnoreCase(root)) {
								boolean selected = false;
								for (String selectedPath : activity.mCheckedPaths) {
									if (selectedPath.startsWith(legacyRoot)) {
										selected = true;
										break;
									}
								}
								if (!selected) {
									continue;
								}
							}
							activity.mStorageRoots.add(root);
							activity.mRootPaths.add(PathNormalizer.normalize(root.toLowerCase(Locale.ROOT)));
						}
						// The document trees granted from other providers ("@authority/tree/") are roots too.
						HashMap<String, MediaPaths.VolumeEntry> granted = new HashMap<>();
						MediaPaths.addReadOnlyPermissions(appContext.getContentResolver().getPersistedUriPermissions(), granted);
						for (String root : granted.keySet()) {
							activity.mStorageRoots.add(root);
							activity.mRootPaths.add(PathNormalizer.normalize(root.toLowerCase(Locale.ROOT)));
						}
						activity.mNeedsRescan = false;
					}
				}
				try {
					System.currentTimeMillis();
					FolderScanner scanner = new FolderScanner(activity.getApplicationContext(), this);
					try {
						if (this.folderId == null) {
							node.attach(null);

							for (int i = 0; i < activity.mStorageRoots.size; i++) {
								String root = Utils.lastSegment(activity.mStorageRoots.items[i]);
								String normalizedPath = PathNormalizer.normalize(root).toLowerCase(Locale.ROOT);
								int index = activity.mNextId++;

								// The folders_card string is passed to resolveStorageInfo as the
								// fallback name for a removable card.
								MediaPaths.StorageInfo storageInfo = Utils.identity(resolver).resolveStorageInfo(appContext, root, activity.getString(R.string.folders_card));
								FolderTreeAdapter.FolderItem folder = new FolderTreeAdapter.FolderItem(index, root, storageInfo.name);
								folder.depth = 0;

								folder.hasDocumentAccess = MediaPaths.isDocumentPath(root);
								if (Utils.hasText(storageInfo.description)) {
									folder.label = storageInfo.description;
								}

								folder.fromSaf = MediaPaths.isAtPath(root);
								activity.setIconFor(normalizedPath, index, folder);

								node.addChild(folder, this.folderId, root);

								// Provider flag bit 2 (hidden) adds a placeholder without
								// scanning, so the root loads on expand. Bit 1 (flat) gives the
								// root no children at all.
								if (folder.fromSaf && storageInfo.trackProviderFlags != 0) {
									if ((storageInfo.trackProviderFlags & 2) != 0) { // hidden
										activity.addHiddenChild(folder, root, 1, node, normalizedPath);
										continue;
									} else if ((storageInfo.trackProviderFlags & 1) != 0) { // flat
										continue;
									}
								}

								// A fromSaf root passes maxDepth 0 and others pass 1. Both drop to
								// 0 or below after the decrement in scanDirectory, so each root
								// lists only its direct children, each checked for content. A
								// failed scan clears hasDocumentAccess.
								if (!activity.scanDirectory(this, scanner, root, 1, node, folder.fromSaf ? 0 : 1, false, folder)) {
									folder.hasDocumentAccess = false;
									continue;
								}
							}
						} else {
							// The folder must hold exactly one placeholder child. It is stored in
							// firstChild so apply can remove it, and any other shape is only
							// logged.
							if (this.folderId.needsLoad) {
								List<FolderTreeAdapter.FolderItem> pseudoChildren = activity.mTree.childrenOf(this.folderId);
								if (pseudoChildren.size() == 1) {
									FolderTreeAdapter.FolderItem toRemove = pseudoChildren.get(0);
									if (toRemove.pseudo) {
										// Pseudo child is replaced once the real children are applied
										if (node.firstChild == null) {
											node.firstChild = toRemove;
										} else {
											Log.e(T, "", new Exception());
										}
									} else {
										Log.e(T, "scanFolders bad child to remove=" + toRemove);
									}
								} else {
									Log.e(T, "scanFolders wrong num. of children=" + pseudoChildren.size() + " in folderId=" + this.folderId, new Exception());
								}
								node.attach(this.folderId);

								// maxDepth 1 lists just this folder's children. collectEntries
								// stamps lastSeen on each new item.
								activity.scanDirectory(this, scanner, this.folderId.path, this.folderId.depth + 1, node, 1, true, this.folderId);

								// last tells apply which folder to expand and to mark as loaded.
								if (node.last == null) {
									node.last = this.folderId;
								} else {
									Log.e(T, "", new Exception());
								}
							} else {
								Log.e(T, "scanFolders already loaded folderId=" + this.folderId, new Exception());
							}
						}
					} finally {
						scanner.close();
					}

				} catch (Throwable th) {
					Log.w(T, "", th);
				}
				// Reset here on the background thread, even when the scan threw, so the item stops
				// showing as loading.
				if (this.folderId != null) {
					this.folderId.loading = false;
				}
			} else {
				node = null;
			}
			resolver.close();
			return node;
		}

		/**
		 * Always removes itself from mLoaders, then returns early if the activity is gone or the
		 * load was cancelled. The first apply after a reload expands the collected positions and
		 * shows the tree. For a subfolder load, it removes the placeholder and replays the queued
		 * children into the tree. It then adjusts ancestor counts, expands the folder and clears
		 * needsLoad, so expanding it again does not reload it.
		 */
		protected final void apply(FolderNode node) {
			activity.mLoaders.remove(this.folderId);

			if (!activity.isActivityGone() && !cancelled) {
				try {
					if (!activity.mLoaded) {
						if (activity.mPositions != null) {
							activity.mTree.clearChildren(null);
							FolderTreeAdapter.FolderItem cur = FolderTreeAdapter.FolderItem.create(-1);

							for (int position : activity.mPositions) {

								cur.position = position;
								activity.mTree.expand(cur);
								for (FolderTreeAdapter.FolderItem parent = cur;;) {
									parent = activity.mTree.getParent(parent);
									if (parent == null) {
										break;
									}
									activity.mTree.expand(parent);
								}
							}
							activity.mPositions = null;
						}

						activity.showTree();
					}

					if (!node.isRoot) {
						if (node.firstChild != null) {
							FolderTreeAdapter.FolderItem parent = node.tree.getParent(node.firstChild);

							// Undoes the +1 that addChild gave the ancestors under this same
							// condition. adjustCounts starts at the placeholder itself, which is
							// removed on the next line.
							if (node.firstChild.count > 0 || (parent != null && parent.checked)) {
								node.adjustCounts(node.firstChild, -1);
							}
							node.tree.removeNode(node.firstChild);
							node.firstChild = null;
						}
						node.updater.add(node.parent);

						int num = node.pending.size();
						// pending holds pairs, child at even indexes and its parent right after,
						// so num/2 children are replayed.
						for (int i = 0; i < num; i += 2) {
							FolderTreeAdapter.FolderItem child = node.pending.get(i);
							FolderTreeAdapter.FolderItem parent = node.pending.get(i + 1);

							node.updater.update(child, child.depth);
							if (parent != null) {
								if (child.checked || (parent.needsLoad && child.pseudo && child.count > 0)) {
									node.adjustCounts(parent, 1);
								}
							}
							child.lastSeen = AnimationUtils.currentAnimationTimeMillis();
						}
						if (node.last != null) {
							node.tree.expand(node.last);
							node.last.needsLoad = false;
							node.last = null;
						}
					}
					node.pending.clear();
					node.parent = null;

				} catch (Throwable th) {
					Log.w(T, "", th);
				}
			}
		}
	}

	/**
	 * Results of one load. selected is the mCheckedPaths set taken when the load began, so toggles
	 * made during the scan do not affect which new items start checked.
	 */
	public static final class FolderNode {
		final ArrayList<FolderTreeAdapter.FolderItem> pending;
		final TreeUpdater<FolderTreeAdapter.FolderItem> updater;
		final NodeTree<FolderTreeAdapter.FolderItem> tree;
		final boolean isRoot;
		private int count;
		private HashSet<String> selected;
		FolderTreeAdapter.FolderItem firstChild;
		FolderTreeAdapter.FolderItem parent;
		FolderTreeAdapter.FolderItem last;

		public FolderNode(boolean isRoot, NodeTree<FolderTreeAdapter.FolderItem> tree, HashSet<String> selected) {
			this.tree = tree;
			this.updater = new TreeUpdater<>(tree);

			this.isRoot = isRoot;
			pending = new ArrayList<>();
			this.selected = selected;
		}

		/**
		 * In root mode the parent goes straight to the updater; in subfolder mode it is kept for
		 * apply, which adds it on the handler thread.
		 */
		public final void attach(FolderTreeAdapter.FolderItem parent) {
			if (isRoot) {
				updater.add(parent);
			} else {
				this.parent = parent;
			}
		}

		/**
		 * Adds count to the given item and to every ancestor up to the top. For example, +1 on a
		 * depth-2 item raises its own count, its parent's and its root's.
		 */
		final void adjustCounts(FolderTreeAdapter.FolderItem parent, int count) {
			while (parent != null) {
				parent.count += count;
				parent = tree.getParent(parent);
			}
		}

		/**
		 * A child starts checked when its parent is checked or its lowercased normalized path is
		 * in the set taken at load start. It then raises ancestor counts, either at once in root
		 * mode or later in apply.
		 */
		public final void addChild(FolderTreeAdapter.FolderItem child, FolderTreeAdapter.FolderItem parent, String absPath) {
			boolean checked = false;
			if ((parent != null && parent.checked) || selected.contains(PathNormalizer.normalize(absPath.toLowerCase(Locale.ROOT)))) {
				checked = true;
				child.checked = true;
			}
			if (isRoot) {
				updater.update(child, child.depth);

				if (parent != null) {
					if (checked || (parent.needsLoad && child.pseudo && child.count > 0)) {
						adjustCounts(parent, 1);
					}
				}
			} else {
				pending.add(child);
				pending.add(parent);
			}
			count++;
		}
	}

	@Override
	public final void onItemClick(final FolderTreeAdapter.FolderItem folder) {
		if (folder.errorCode != 0) {
			final String clickedPath = folder.path;
			mClickedItemPath = clickedPath;
			if (MediaPaths.isAtPath(clickedPath)) {
				Uri initUri = null;
				if (mSafResolver != null) {
					initUri = mSafResolver.getTreeUri(this, clickedPath);
				}
				mProviderPermissionMode = true;
				MsgBus.Helper.fromContextOrThrow(this, R.id.data).post(R.id.msg_dialog_save_and_open_msg_and_string_dialog, 0, 0, new DialogParams(true, false, initUri, null, null, "", "", null, true));
			} else {
				mProviderPermissionMode = false;
				MsgBus.Helper.fromContextOrThrow(this, R.id.data).post(R.id.msg_dialog_save_and_open_msg_and_string_dialog, 0, 0, new DialogParams(clickedPath));
			}
		}
	}

	@Override
	public final void onItemLongClick(final FolderTreeAdapter.FolderItem folder) {
		// Removal is offered only for document-tree items, and removeFolder checks the same
		// condition again before acting.
		if (MediaPaths.isDocumentPath(folder.path)) {
			new PseudoAlertDialog.Builder(this)
			.setTitle(R.string.pref_remove_folder)
			.setMessage(R.string.pref_remove_folder_summary)
			.setIconAttribute(R.attr.dialog_icon_attention)
			.setPositiveButton(R.string.delete_recoverable, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeFolder(folder);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
	}

	/**
	 * Releases the persisted read and write grant for the item's tree, logging a failure and
	 * carrying on. It then removes every selected path that starts with the item's path, writes
	 * the shorter list and reloads the tree.
	 */
	protected final void removeFolder(FolderTreeAdapter.FolderItem folder) {
		MediaPaths.SafResolver resolver = mSafResolver;
		if (MediaPaths.isDocumentPath(folder.path) && resolver != null) {
			String path = folder.path;
			Uri treeUri = resolver.getTreeUri(this, path);
			if (treeUri != null) {
				try {
					getContentResolver().releasePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} catch (Throwable ex) {
					Log.e(T, "", ex);
				}
			}

			String[] selected;

			synchronized (mSelectedPaths) {
				for (Iterator<String> it = mSelectedPaths.iterator(); it.hasNext();) {
					String selectedPath = it.next();
					if (selectedPath.startsWith(path)) {
						it.remove();
					}
				}
				selected = Utils.identity(mSelectedPaths.toArray(new String[mSelectedPaths.size()]));
			}
			int result = DeviceQuirks.updateFolderList(selected, true);
			if (result == 1) {
				((PrefsManager)getApplication().getSystemService("TypedPrefsManager")).save();
			}

			mFoldersChanged = true;
			reloadFolders();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String probePath = null;

		if ((resultCode == RESULT_OK) && (requestCode == 20002) && data != null && data.getData() != null) {
			Uri treeUri = data.getData();

			if (!MediaPaths.isTreeUri(treeUri)) {
				Log.e(T, "onActivityResult IGNORE bad provider uri=" + treeUri);
				ToastHelper.showToast(this, R.string.folders_provider_bad);
				return;
			}

			String clickedPath = mClickedItemPath;
			if (clickedPath != null || mProviderPermissionMode) {
				String authority = clickedPath != null ? MediaPaths.getAuthorityFromPath(clickedPath) : null;
				// && binds tighter than ||, so the first three conditions form one group, and the
				// clicked-path checks form the other.
				if (!DeviceQuirks.isLegacyStorage() && mProviderPermissionMode && MediaPaths.isExternalStorageDocUri(treeUri) || (clickedPath != null &&
						((authority != null && !authority.equals(treeUri.getAuthority())) || (authority == null && !MediaPaths.isExternalStorageDocUri(treeUri)) ||
								(authority == null && MediaPaths.isExternalStorageDocUri(treeUri) && !Utils.sameVolume(MediaPaths.getVolumeIdFromUri(treeUri), PathNormalizer.toSlashPath(clickedPath)))))) {

					Log.e(T, "onActivityResult IGNORE bad authority provider uri=" + treeUri + " vs clickedItemPath=" + clickedPath + " mProviderPermissionSelectionMode=" + mProviderPermissionMode);
					ToastHelper.showToast(this, mProviderPermissionMode ? R.string.folders_provider_bad : R.string.folders_device_bad);
					return;
				}
			}
			probePath = MediaPaths.getAtPathFromUri(treeUri);
			if (probePath != null && MediaPaths.isRelativePath(probePath)) {
				String newSelectedPath = PathNormalizer.normalize(probePath);

				for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
					Uri oldTreeUri = permission.getUri();
					if (oldTreeUri != null) {
						// Only when the new tree is an external storage document URI is it tested
						// for lying under an existing grant; a pick inside a granted tree shows a
						// 5000 ms toast and is dropped.
						if (MediaPaths.isExternalStorageDocUri(treeUri)) {
							String oldPermissionPath = MediaPaths.getAtPathFromUri(oldTreeUri);
							if (!Utils.isNullOrEmpty(oldPermissionPath)) {
								oldPermissionPath = PathNormalizer.normalize(oldPermissionPath);
								if (newSelectedPath.startsWith(oldPermissionPath)) {
									Log.e(T, "onActivityResult IGNORED as probePath=" + newSelectedPath + " oldPermissionPath=" + oldPermissionPath + " uri=" + treeUri + " permUri=" + oldTreeUri);
									ToastHelper.showToastWithDuration(this, R.string.folders_provider_bad_sub, 5000);
									return;
								}
							}
						}
					}
				}
			}

		}

		handleFolderPick(requestCode, resultCode, data, probePath);
	}


	@Override
	public void onBusMsg(MsgBus msgBus, int id, int arg0, int arg1, Object obj) {
		if (id == R.id.msg_folder_saf_suggest && BuildFlags.scopedStorage && !AppSettings.Settings.file_access_legacy) {
			PseudoAlertDialog.Builder builder = new PseudoAlertDialog.Builder(this).setTitle(R.string.device)
				.setMessage(getString(R.string.settings_flags_file_access_legacy) + "\n\n" + getString(R.string.folders_storage_localtree_warn))
				.setNeutralButton(R.string.restart_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppSettings.Settings.file_access_legacy = true;
						((PrefsManager)getApplication().getSystemService("TypedPrefsManager")).save();
						final Toast toast = Toast.makeText(MusicFoldersActivity.this, " ", Toast.LENGTH_SHORT);
						toast.show();
						// The restart runs 100 ms later, cancelling the blank toast just before
						// it.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								toast.cancel();
								SettingsHelperBase.restart(MusicFoldersActivity.this, new Intent(MusicFoldersActivity.this, StartupActivity.class), true);
							}
						}, 100L);
					}
				}).setNegativeButton(R.string.later, null).setPreferVerticalButtons(true);

			AnalyticsHelper.track();

			builder.setPositiveButton(R.string.report_bug, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ReportHelper.report(MusicFoldersActivity.this, "folders, android 10");
				}
			});
			builder.show();
		}
		super.onBusMsg(msgBus, id, arg0, arg1, obj);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		if (id == R.id.save) {
			if (applySelection()) { // may return false if there is an error, not a cancel
				setResult(RESULT_OK);
				dismissDialog();
			}
		} else if (id == R.id.cancel) {
			cancelSelection();
		} else if (id == R.id.add) {
			mClickedItemPath = null;
			mProviderPermissionMode = true;
			DialogParams params;

			if (!mProviderHintShown) {
				mProviderHintShown = true;
				String title = getString(R.string.folders_provider_select);
				String message = getString(R.string.folders_provider_select_hint);
				String extraText = getString(R.string.folders_device_bad);
				params = new DialogParams(true, true, null, title, message, "", "", extraText, true);
			} else {
				params = new DialogParams(true, true, null, null, null, "", null, null, true);
			}
			MsgBus.Helper.fromContextOrThrow(this, R.id.data).post(R.id.msg_dialog_save_and_open_msg_and_string_dialog, 0, 0, params);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isFinishing()) {
			mSafResolver = new MediaPaths.SafResolver();
			mTreeView = findViewById(R.id.children);
			findViewById(R.id.save).setEnabled(false);
			mMsgBus = MsgBus.Helper.fromContextOrThrow(this, R.id.service);
			mMsgBus.subscribe(this);
	
			reloadFolders();
	
			FastButton saveButton = findViewById(R.id.save);
			saveButton.setOnClickListener(this);
			FastButton cancelButton = findViewById(R.id.cancel);
			cancelButton.setOnClickListener(this);
			FastButton addButton = findViewById(R.id.add);
			addButton.setOnClickListener(this);
	
			mCollectPositions = false;
	
			TextView label = findViewById(R.id.labelLabel);
			label.setText(getString(R.string.storage_folders_summary));
			label.setVisibility(View.VISIBLE);
	
			saveButton.setText(R.string.dialog_save);
			cancelButton.setText(R.string.cancel);
	
			TextView lb = findViewById(R.id.empty);
			lb.setText(R.string.empty);
		
			lb = findViewById(R.id.loading_text);
			lb.setText(R.string.loading);
		
			setTitle(R.string.folders);
	
			mHtmlGetter = new HtmlImageGetter(this, 0, 0);
	
			mFolderIcon = R.drawable.ic_folder;
			mSelectedIcon = R.drawable.ic_folder_music;
			mUsbIcon = R.drawable.ic_mediafolder_usb2;

			DialogBehavior.of(this).wrapContent = true;
			DialogBehavior b = DialogBehavior.of(this);
			b.setDelay(R.string.loading, 500);
		}
	}

	@Override
	public void onDestroy() {
		clearNodeFlags();
		if (mMsgBus != null) {
			mMsgBus.unsubscribe(this);
			mMsgBus = null;
		}

		if (mFoldersChanged) {
			mFoldersChanged = false;
			ScanDispatcherService.startDirScanFull(this, "folders selected", false, false, false, false, false, false, false, true);
		}

		if (mSafResolver != null) {
			mSafResolver.close();
			mSafResolver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		applyTheme(this);
	}

	@Override
	public final void onCancelRequested() {
		cancelSelection();
		super.onCancelRequested();
	}

	/**
	 * Hides the spinner and either shows the tree with save enabled or, when the tree is empty,
	 * shows the empty label and hides save. mLoaded stops later applies from showing the tree
	 * again.
	 */
	protected final void showTree() {
		findViewById(R.id.loading).setVisibility(View.GONE);
		if (mTree.size() > 0) {
			mAdapter = new FolderTreeAdapter(this, mTree);
			mTreeView.setAdapter(mAdapter);
			mTreeView._ׅ_4 = true;
			mTreeView._ׅ();
			mTreeView._ׅ_2._ׅ_3();
			findViewById(R.id.save).setEnabled(true);
			mTreeView.setVisibility(View.VISIBLE);
		} else {
			mTreeView.setVisibility(View.GONE);
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.save).setVisibility(View.GONE);
		}
		mLoaded = true;

		if (mShowHint) {
			TextView hint = findViewById(R.id.hint);
			String text = getString(R.string.folders_storage_localtree_hint);
			// Keeps the text after the last "> ". For "Step> Open", lastIndexOf returns 4 and
			// substring(5) gives " Open", which is prefixed with the please string and a space.
			int index = text.lastIndexOf("> ");
			if (index > 0) {
				text = text.substring(index + 1);
			}
			text = getString(R.string.please) + " " + text;

			hint.setText(HtmlCompat.fromHtml(this, text, 63, mHtmlGetter));
			hint.setVisibility(View.VISIBLE);
		}
		
		DialogBehavior.of(this).refresh();
	}

	@Override
	public final void setItemChecked(final FolderTreeAdapter.FolderItem folderId, final boolean checked) {
		NodeTree<FolderTreeAdapter.FolderItem> tree = mTree;
		final String path = folderId.path;
		FolderTreeAdapter.FolderItem parent = tree.getParent(folderId);

		if (parent == null || !parent.checked) {
			String lowerCase = PathNormalizer.normalize(path.toLowerCase(Locale.ROOT));
			// Changed on a copy that is then swapped in, because background loads iterate the current set.
			HashSet<String> checkedPaths = new HashSet<>(mCheckedPaths);

			for (Iterator<String> it = checkedPaths.iterator(); it.hasNext();) {
				String selectedPath = it.next();

				if (selectedPath.startsWith(lowerCase)) {
					it.remove();
				}
			}
			if (checked) {
				checkedPaths.add(lowerCase);
			} else {
				checkedPaths.remove(lowerCase);
			}
			mCheckedPaths = checkedPaths;
		}
		if (checked != folderId.checked) {
			if (checked) {
				synchronized (mSelectedPaths) {
					boolean processed = false;
					// The set is sorted, so an ancestor already selected is met first and stops
					// the loop with processed true, leaving this path out. Selected paths under
					// this one are removed on the way.
					for (Iterator<String> it = mSelectedPaths.iterator(); it.hasNext();) {
						String selectedPath = it.next();
						if (path.equals(selectedPath)) {
							continue;
						} else {
							boolean startsWith = path.startsWith(selectedPath);
							if (startsWith) {
								processed = true;
							} else {
								if (selectedPath.startsWith(path)) {
									it.remove();
								}
								continue;
							}
							break;
						}
					}
					if (!processed) {
						mSelectedPaths.add(PathNormalizer.normalize(path));
					}
				}

				folderId.checked = true;
				int count = folderId.count;
				countSelected(folderId, true);
				// The +1 is the folder itself. For example, with count 0 and two children,
				// countSelected gives 2, so diff is 3 and each ancestor gains 3.
				int diff = folderId.count - count + 1;
				FolderTreeAdapter.FolderItem parent1 = tree.getParent(folderId);
				while (parent1 != null) {
					parent1.count += diff;
					parent1 = tree.getParent(parent1);
				}
			} else {
				synchronized (mSelectedPaths) {
					mSelectedPaths.remove(PathNormalizer.normalize(path));
					folderId.checked = false;
					// Unchecking a child also unchecks each checked ancestor, and diff grows by
					// one for each such ancestor. For example, if parent P (count 1) and its child
					// C (count 0) are checked and C is unchecked, diff is 1, P drops to 0 and is
					// unchecked, and diff becomes 2. A grandparent with count 2 then drops to 0.
					int diff = folderId.count + 1;
					countSelected(folderId, false);
					FolderTreeAdapter.FolderItem parent1 = tree.getParent(folderId);
					while (parent1 != null) {
						parent1.count -= diff;
						if (parent1.checked) {
							parent1.checked = false;
							mSelectedPaths.remove(PathNormalizer.normalize(parent1.path));
							diff++;
						}
						// A count that would go below 0 is clamped and logged.
						if (parent1.count < 0) {
							parent1.count = 0;
							Log.e(T, "", new Exception());
						}
						parent1 = tree.getParent(parent1);
					}
				}
			}
		}
	}

	@Override
	public final void onItemExpand(final FolderTreeAdapter.FolderItem folderId) {
		if (!mLoaders.containsKey(folderId)) {
			folderId.loading = true;

			final MusicFoldersActivity activity = this;
			activity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!activity.mLoaders.containsKey(folderId)) {
						if (folderId.needsLoad) {
							FolderLoader loader = activity.new FolderLoader(activity.getApplicationContext());
							activity.startLoad(loader, folderId);

							activity.mLoaders.put(folderId, loader);
						} else {
							Log.e(T, "loadSubFolders bad folderId=" + folderId, new Exception());
						}
					}
				}
			}, 150L);
		}
	}

	/**
	 * Returns false when cancelled or when the path is not found, setting errorCode to 1;
	 * otherwise it returns true. Children are added sorted by display name, recursing while
	 * maxDepth stays above 0. At the deepest level each child either gets a placeholder from
	 * document-tree flags or is probed with a checkEmpty scan and gets a placeholder if it has any
	 * subdirectory.
	 */
	private boolean scanDirectory(FolderLoader loader, FolderScanner scanner, String absPath, int depth, FolderNode node, int maxDepth, boolean collectEntries, FolderTreeAdapter.FolderItem parent) {
		if (loader.cancelled) {
			return false;
		}
		scanner.reset();
		try {
			scanner.scan(absPath, null);
			parent.errorCode = 0;
		} catch (MediaPaths.PathNotFoundException ex) {
			parent.errorCode = 1;
			return false;
		}
		GrowableArray<DirEntry> entries = scanner.entries;
		// The scanner is reused by the nested scans below, so its entries are taken out and
		// replaced before the loop.
		scanner.entries = new GrowableArray<>(true, 50, DirEntry.class);
		final int num = entries.size;
		maxDepth--;
		if (num > 0) {
			Arrays.sort(entries.items, 0, num);

			for (int i = 0; i < num; i++) {
				if (loader.cancelled) {
					return false;
				}
				DirEntry dir = entries.items[i];
				String path = dir.path;
				String normalizedPath = PathNormalizer.normalize(path.toLowerCase(Locale.ROOT));
				int nodeId = mNextId++;
				FolderTreeAdapter.FolderItem folder = new FolderTreeAdapter.FolderItem(nodeId, path, dir.displayName);

				folder.depth = depth;

				folder.fromSaf = parent.fromSaf;
				setIconFor(normalizedPath, nodeId, folder);
				if (collectEntries) {
					folder.lastSeen = AnimationUtils.currentAnimationTimeMillis();
				}
				node.addChild(folder, parent, path);
				
				if (maxDepth > 0) {
					scanDirectory(loader, scanner, path, depth + 1, node, maxDepth, collectEntries, folder);
				} else {
					boolean checkPath = true;
					if (parent.fromSaf) {
						if ((dir.flags) != 0) {
							if ((dir.flags & 2) != 0) { // hidden
								addHiddenChild(folder, path, depth + 1, node, normalizedPath);
								checkPath = false;
							} else if ((dir.flags & 1) != 0) { // flat
								checkPath = false;
							}
						}
					}
					if (checkPath) {
						String path1 = path;
						int newDepth = depth + 1;
						scanner.reset();
						scanner.checkEmpty = true;
						// A PathNotFoundException here is not caught in this method and reaches
						// the catch in load, which logs it.
						scanner.scan(path1, null);
						if (scanner.entries.size > 0) {
							addHiddenChild(folder, path1, newDepth, node, normalizedPath);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Adds a pseudo child so the folder shows as expandable and loads on expand. Its count is 1
	 * when any checked path lies under the folder, so ancestor counts include selections that are
	 * not loaded yet.
	 */
	private void addHiddenChild(FolderTreeAdapter.FolderItem folder, String absPath, int depth, FolderNode node, String normalizedPath) {
		folder.needsLoad = true;
		FolderTreeAdapter.FolderItem newChild = FolderTreeAdapter.FolderItem.create(mNextId++);
		newChild.pseudo = true;
		newChild.depth = depth;
		newChild.fromSaf = folder.fromSaf;
		for (String selectedPath : mCheckedPaths) {
			if (selectedPath.startsWith(normalizedPath)) {
				newChild.count = 1;
				break;
			}
		}

		node.addChild(newChild, folder, absPath);
	}

	/**
	 * Only top-level root items get icons. Provider roots use the providing app's icon, looked up
	 * by the path's last segment. Other roots use the USB icon when "usb" appears in the path or
	 * label, mSelectedIcon when the path is a known USB path, and the plain folder icon otherwise.
	 */
	private void setIconFor(String normalizedPath, int nodeId, FolderTreeAdapter.FolderItem folder) {
		int iconType = 0;
		if (mRootPaths.contains(normalizedPath)) {
			final boolean collectPositions = this.mCollectPositions;
			if (collectPositions && mPositions != null) {
				mPositions.add(nodeId);
			}
			if (MediaPaths.isAtPath(folder.path)) {
				String authority = Utils.lastSegment(folder.path);
				ApplicationInfo appInfo = null;
				appInfo = MediaPaths.getProviderApplicationInfo(this, authority);
				if (appInfo != null) {
					folder.icon = Utils.loadAppIcon(getPackageManager(), appInfo);
				}
			} else {
				folder.icon = null;
				if (folder.path.toLowerCase(Locale.ROOT).contains("usb") || Utils.lastSegment(folder.label).toLowerCase(Locale.ROOT).contains("usb")) {
					iconType = mUsbIcon;
				} else if (mUsbPaths.contains(normalizedPath)) {
					iconType = mSelectedIcon;
				} else {
					iconType = mFolderIcon;
				}
			}
			folder.iconType = iconType;
		}
	}

}
