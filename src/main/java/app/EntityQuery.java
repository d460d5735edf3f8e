package app;

import app.activity.Entities;

/**
 * A library search: the list searched and the text its rows are filtered by.
 */
public final class EntityQuery {
	public final Entities.Listing entity;
	public final String text;

	public EntityQuery(Entities.Listing entity, String text) {
		this.entity = entity;
		this.text = text;
	}
}
