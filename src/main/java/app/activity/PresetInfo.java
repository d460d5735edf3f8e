/*
 * Immutable snapshot of the current preset. Two snapshots are equal only when every field matches.
 * hashCode mixes just id and position, which stays consistent with equals because equal snapshots
 * share both values.
 */
package app.activity;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The current visualizer preset as PresetNowPlaying read it: the preset row, its container and where it stands in
 * the loaded list.
 */
public final class PresetInfo
{
	public final long id;
	public final Uri contentUri;
	public final String containerUri;
	public final String containerLabel;
	public final int containerType;
	public final String fragment;
	public final String author;
	public final String name;
	public final int rating;
	public final int generation;
	public final int position;
	public final int count;
	public final int sortOrder;
	public final int mode;

	public PresetInfo(long id, Uri contentUri, String containerUri, String containerLabel, int containerType, String fragment, String author, String name, int rating, int generation, int position, int count, int sortOrder, int mode)
	{
		this.id = id;
		this.contentUri = contentUri;
		this.containerUri = containerUri;
		this.containerLabel = containerLabel;
		this.containerType = containerType;
		this.fragment = fragment;
		this.author = author;
		this.name = name;
		this.rating = rating;
		this.generation = generation;
		this.position = position;
		this.count = count;
		this.sortOrder = sortOrder;
		this.mode = mode;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof PresetInfo)) return false;
		final PresetInfo p = (PresetInfo)o;
		// contentUri is compared null-safely by hand, and the strings with TextUtils.equals, so
		// two nulls count as equal.
		return id == p.id && containerType == p.containerType && rating == p.rating && generation == p.generation && position == p.position
				&& count == p.count && sortOrder == p.sortOrder && mode == p.mode && (contentUri == null ? p.contentUri == null : contentUri.equals(p.contentUri))
				&& TextUtils.equals(containerUri, p.containerUri) && TextUtils.equals(containerLabel, p.containerLabel) && TextUtils.equals(fragment, p.fragment)
				&& TextUtils.equals(author, p.author) && TextUtils.equals(name, p.name);
	}

	@Override
	public int hashCode()
	{
		// Folds the high 32 bits of id into the low ones, then adds position; for example id 5 and
		// position 2 give 5*31+2 = 157.
		return (int)(id ^ (id >>> 32)) * 31 + position;
	}

	@Override
	public String toString()
	{
		// Leaves out the labels, rating, generation and sortOrder, so two unequal snapshots can
		// print the same.
		return "PresetInfo id=" + id + " fragment=" + fragment + " container=" + containerUri + " pos=" + position + "/" + count + " mode=" + mode;
	}
}
