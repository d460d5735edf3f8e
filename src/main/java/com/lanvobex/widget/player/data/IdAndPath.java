package com.lanvobex.widget.player.data;

/**
 * A library file: its folder_files id and its path. What the window's commands and the info screen are told a track by.
 */
public final class IdAndPath {
	public final long id;
	public final String path;

	public IdAndPath(long id, String path) {
		this.id = id;
		this.path = path;
	}
}
