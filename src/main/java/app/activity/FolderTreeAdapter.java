/*
 * Adapts a NodeTree of folders to a list view, showing only the rows the tree reports as visible.
 * The adapter keeps a snapshot of those rows and takes a fresh one each time the tree changes or
 * notifyDataSetChanged is called. Row clicks and check changes go to the FolderListener, which is
 * the same object as the context. Loading a folder's children is left to the listener, while
 * expanding and collapsing loaded folders is done on the tree directly.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.util.List;

/**
 * The rows of a folder tree: each shown folder with its icon, name, count of checked folders beneath and a check box.
 * A click expands or collapses the folder (asking the listener to load an unloaded one); the check box checks it.
 */
public class FolderTreeAdapter extends BaseAdapter {
	public interface FolderListener {
		void onItemClick(FolderItem folder);

		void onItemLongClick(FolderItem folder);

		void setItemChecked(FolderItem folder, boolean checked);

		void onItemExpand(FolderItem folder);
	}

	/** A folder of the tree. Items are told apart by position, their id. */
	public static class FolderItem {
		public int position;
		public final String path;
		public final String name;
		public String label;
		public Drawable icon;
		public int iconType;
		public int depth;
		public boolean checked;
		/** Checked folders beneath */
		public int count;
		/** 0, or 1 when the folder couldn't be read */
		public int errorCode;
		public boolean pseudo;
		public boolean needsLoad;
		public boolean loading;
		public boolean fromSaf;
		public boolean hasDocumentAccess;
		public long lastSeen;

		public FolderItem(int position, String path, String name) {
			this.position = position;
			this.path = path;
			this.name = name;
		}

		public static FolderItem create(int position) {
			return new FolderItem(position, null, null);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof FolderItem && ((FolderItem)o).position == position;
		}

		@Override
		public int hashCode() {
			return position;
		}

		@Override
		public String toString() {
			return "FolderItem#" + position + " " + path;
		}
	}

	private final Context context;
	private final FolderListener listener;
	private final NodeTree<FolderItem> tree;
	private List<FolderItem> rows;

	/**
	 * The context must also be the listener; the type bound makes the compiler check that one
	 * object is both.
	 */
	public <A extends Context & FolderListener> FolderTreeAdapter(A context, NodeTree<FolderItem> tree) {
		this.context = context;
		this.listener = context;
		this.tree = tree;
		rows = tree.visibleItems();
		// Every change to the tree refreshes the row snapshot, so getCount and getItem never read
		// a stale list.
		tree.addListener(this::notifyDataSetChanged);
	}

	@Override
	public void notifyDataSetChanged() {
		rows = tree.visibleItems();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public FolderItem getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's own position field, not its index in the visible rows, so it stays
		// the same while rows above it collapse.
		return rows.get(position).position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.folder_tree_item, parent, false);
		final FolderItem folder = getItem(position);
		float density = context.getResources().getDisplayMetrics().density;
		// Indents by 24dp for each level of depth; for example depth 2 at density 2.0 gives 96 px.
		v.setPaddingRelative((int)(folder.depth * 24 * density), 0, 0, 0);

		ImageView icon = v.findViewById(R.id.folder_icon);
		if (folder.icon != null) {
			icon.setImageDrawable(folder.icon);
		} else {
			icon.setImageResource(folder.iconType != 0 ? folder.iconType : R.drawable.ic_folder);
		}
		((TextView)v.findViewById(R.id.folder_title)).setText(folder.name);
		TextView summary = v.findViewById(R.id.folder_summary);
		// Loading takes precedence over the count of checked folders, which takes precedence over
		// the label; a null label with neither of the others hides the summary.
		String text = folder.loading ? context.getString(R.string.loading)
				: folder.count > 0 ? context.getString(R.string.folders_checked_count, folder.count) : folder.label;
		summary.setText(text);
		summary.setVisibility(text != null ? View.VISIBLE : View.GONE);

		CheckBox check = v.findViewById(R.id.folder_check);
		// A recycled view still holds the previous folder's listener, so it is cleared before
		// setChecked to keep that listener from firing for the wrong folder.
		check.setOnCheckedChangeListener(null);
		check.setChecked(folder.checked);
		check.jumpDrawablesToCurrentState();
		check.setOnCheckedChangeListener((button, checked) -> {
			listener.setItemChecked(folder, checked);
			notifyDataSetChanged();
		});
		v.setOnClickListener(view -> {
			listener.onItemClick(folder);
			// An unloaded folder is only asked for once while it is loading; the refresh then
			// shows its loading text. A loaded folder with no children does nothing on click.
			if (folder.needsLoad) {
				if (!folder.loading) {
					listener.onItemExpand(folder);
					notifyDataSetChanged();
				}
			} else if (tree.isExpanded(folder)) {
				tree.collapse(folder);
			} else if (!tree.childrenOf(folder).isEmpty()) {
				tree.expand(folder);
			}
		});
		v.setOnLongClickListener(view -> {
			listener.onItemLongClick(folder);
			// Returning true consumes the long press, so it does not also count as a click.
			return true;
		});
		return v;
	}
}
