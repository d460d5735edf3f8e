package app;

import app.activity.Entities;

import android.net.Uri;

import com.lanvobex.audioplayer.R;

/**
 * The folder hierarchy ("folders_hier", a folder as "folders_hier/5"): browsed as each folder's subfolders, then its
 * files.
 */
public class SpecialEntity extends Entities implements Entities.TopLevel {
	/** The hierarchy under another root */
	public static class Alt extends SpecialEntity {
		public Alt(Uri uri) {
			super(uri);
		}
	}

	public SpecialEntity(Uri uri) {
		super(uri);
	}

	@Override
	public int getTitleResId() {
		return R.string.list_folders;
	}

	@Override
	public int getIconResId() {
		return R.styleable.LibraryIcons_libIconFolders;
	}
}
