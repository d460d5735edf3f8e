/*
 * The genres list: a CategoryList over uri, given the names genres and genre.
 */
package app;

import app.activity.CategoryList;

import android.net.Uri;

/**
 * The library's genres.
 */
public class GenresTable extends CategoryList {
	public GenresTable(Uri uri) {
		super(uri, "genres", "genre");
	}
}
