package app.activity;

import android.net.Uri;

/**
 * A category list uri with the entity it belongs to.
 */
public final class CategoryUriMatch {
	public final ListEntity entity;
	public final Uri uri;

	public CategoryUriMatch(ListEntity entity, Uri uri) {
		this.entity = entity;
		this.uri = uri;
	}

	@Override
	public String toString() {
		return "CategoryUriMatch entity=" + entity + " uri=" + uri;
	}
}
