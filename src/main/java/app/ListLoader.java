package app;

import app.activity.AppSettings;
import app.activity.FilesEntity;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Turns a media client's search into a library search.
 */
public final class ListLoader {
	/**
	 * From search text, or from a search's extras (the text in SearchManager.QUERY, or the title, album or artist
	 * asked for; the list by MediaStore.EXTRA_MEDIA_FOCUS): tracks unless the focus names albums, artists, genres or
	 * playlists. Null when there is no text.
	 */
	public static EntityQuery create(Context context, AppSettings library, Object query) {
		String text = null;
		String focus = null;
		if(query instanceof Bundle) {
			final Bundle extras = (Bundle)query;
			focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
			for(String key : new String[] { SearchManager.QUERY, MediaStore.EXTRA_MEDIA_TITLE, MediaStore.EXTRA_MEDIA_ALBUM, MediaStore.EXTRA_MEDIA_ARTIST }) {
				text = extras.getString(key);
				if(!TextUtils.isEmpty(text)) break;
			}
		} else if(query != null) {
			text = query.toString();
		}
		if(text == null || text.trim().isEmpty()) {
			return null;
		}
		if(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus)) {
			return new EntityQuery(library.albums, text.trim());
		} else if(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus)) {
			return new EntityQuery(library.artists, text.trim());
		} else if(MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE.equals(focus)) {
			return new EntityQuery(library.genres, text.trim());
		} else if(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE.equals(focus)) {
			return new EntityQuery(library.playlists, text.trim());
		}
		return new EntityQuery(new FilesEntity.Found(library.filesEntity.getUri()), text.trim());
	}
}
