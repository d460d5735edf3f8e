package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.TextView;

import app.MenuSections;
import app.SpecialEntity;
import app.activity.AppSettings;
import app.activity.ColumnNames;
import app.activity.Entities;
import app.activity.Entity;
import app.activity.FilesEntity;
import app.activity.ListAction;
import app.activity.ListEntity;
import app.activity.ListSceneAction;
import app.activity.PathNormalizer;
import app.activity.UriMatch;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.base.PowerList;

import java.util.ArrayList;

/**
 * The library screen, which the window opens at a library uri (cmd_show_audiobrowser_at_uri: the track info screen's
 * links, the launcher Menu's Library at the root). It lists the uri's items, read through the library provider: at the
 * root the lists that the media browser's root lists, in a list its categories, in a category its tracks (in the
 * folder hierarchy a folder's subfolders, then its tracks). A tap on a category goes into it, a tap on a track plays
 * the list from it (the player's open-to-play command); back goes up. A "name" query parameter (the info screen's
 * links) lists the category of that name, and at the root the folder of the file at that path; one found is gone into.
 */
public class AudioBrowserActivity extends Activity implements ListAction.ListItemHandler {
	/** The levels gone into: each one's uri and title */
	private final ArrayList<Pair<Uri, CharSequence>> levels = new ArrayList<>();
	/** The shown rows' uris: categories, then from firstTrack on tracks */
	private final ArrayList<Uri> items = new ArrayList<>();
	private int firstTrack;
	private AppSettings library;
	private PowerList list;
	private ViewGroup rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		library = AppSettings.from(this);
		list = findViewById(R.id.library_list);
		rows = (ViewGroup)list.listLayout.contentView;
		list.itemHandler = this;
		// the rows are replaced after a tap: the list goes to the tapped row at once, not animated
		list.itemAction = list.keyAction = new ListSceneAction();
		final Uri uri = getIntent().getData();
		levels.add(Pair.create(uri != null ? uri : library.rootUri, getString(R.string.library)));
		show();
	}

	@Override
	public void onBackPressed() {
		if(levels.size() > 1) {
			levels.remove(levels.size() - 1);
			show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onListItem(PowerList list, ListAction.ListItem item, boolean touch) {
		final Uri uri = items.get(item.position);
		if(item.position >= firstTrack) {
			startService(new Intent(PlayerService.ACTION_API_COMMAND).putExtra("cmd", PlayerService.CMD_OPEN_TO_PLAY).setData(uri)
					.setComponent(PlayerService.getComponentName(this)));
			return;
		}
		levels.add(Pair.create(uri, ((TextView)item.view).getText()));
		list.post(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	/** Lists the last level's items */
	private void show() {
		final int last = levels.size() - 1;
		final Uri uri = levels.get(last).first;
		setTitle(levels.get(last).second);
		items.clear();
		rows.removeAllViews();
		list.scrollTo(0, 0);
		final String name = uri.getQueryParameter("name");
		final UriMatch<Entity> match = library.findMatch(uri);
		// the registry matches no uri to the library's root ("" is a path of one empty segment)
		final Entity entity = match != null ? match.getEntity() : uri.getPathSegments().isEmpty() ? library : null;
		if(entity instanceof AppSettings && name != null) {
			addRows(library.folders.getUri(), library.folders, "folders.path=?", PathNormalizer.getParent(name), null);
		} else if(entity instanceof AppSettings) {
			for(MenuSections.Section section : library.menu.sections) {
				if((section.mask & TypedPrefs.library_lists) != 0) {
					add(section.entity.getUri(), getString(section.entity.getTitleResId()));
				}
			}
		} else if(entity instanceof SpecialEntity) {
			long id = ColumnNames.getPathSegmentLong(1, uri);
			if(id == 0) id = AppSettings.Settings.root_hier_id;
			addRows(library.folders.buildUri(id).build(), library.folders, null, null, library.foldersHier.getUri());
			firstTrack = items.size();
			if(id != 0) {
				final Uri files = library.folders.buildCategoryUri(id, 0, -1).build();
				addRows(files, library.folderFiles, null, null, files);
			}
			return;
		} else if(entity instanceof ListEntity.CategoryEntity && (match.getCode() & 0xf0000000) == 0x10000000) {
			final Entities category = (Entities)entity;
			addRows(uri, category, name != null ? category.getNameColumn() + "=?" : null, name, null);
		} else if(entity instanceof Entities) {
			firstTrack = 0;
			final Uri files = uri.buildUpon().clearQuery().build();
			addRows(files, (Entities)entity, null, null, files);
			return;
		}
		firstTrack = items.size();
		if(name != null && items.size() == 1) {
			// the one category of that name
			levels.set(last, Pair.create(items.get(0), ((TextView)rows.getChildAt(0)).getText()));
			show();
		}
	}

	/**
	 * Adds the rows of the entity's list at uri (selection arg: those whose column is arg): as base/id, or without a base
	 * as the row's category (its tracks). A list of tracks is read in its own columns, whose last is the id that the
	 * player finds a track by in that list (a playlist's or the queue's entry id, else the track's).
	 */
	private void addRows(Uri uri, Entities entity, String selection, String arg, Uri base) {
		final boolean tracks = entity instanceof FilesEntity;
		try(Cursor c = getContentResolver().query(uri, tracks ? null : new String[] { entity.getIdColumn(), entity.getNameColumn() }, selection,
				arg != null ? new String[] { arg } : null, null)) {
			while(c != null && c.moveToNext()) {
				final long id = c.getLong(tracks ? c.getColumnCount() - 1 : 0);
				add(base != null ? ContentUris.withAppendedId(base, id) : ((ListEntity.CategoryEntity)entity).buildCategoryUri(id, 0, -1).build(),
						tracks && !c.isNull(2) ? c.getString(2) : c.getString(1));
			}
		}
	}

	private void add(Uri uri, CharSequence text) {
		final TextView row = (TextView)getLayoutInflater().inflate(android.R.layout.simple_list_item_activated_1, rows, false);
		row.setText(text);
		row.setOnClickListener(list);
		rows.addView(row);
		items.add(uri);
	}
}
