package app;

import app.activity.AppSettings;
import app.activity.Entities;

/**
 * The library's menu: its lists in order, each shown when its bit is set in TypedPrefs.library_lists.
 */
public final class MenuSections {
	public static final class Section {
		public final Entities.TopLevel entity;
		public final int mask;

		Section(Entities.TopLevel entity, int mask) {
			this.entity = entity;
			this.mask = mask;
		}
	}

	public final Section[] sections;

	public MenuSections(AppSettings library) {
		sections = new Section[] {
				new Section(library.foldersHier, 4),
				new Section(library.albums, 8),
				new Section(library.artists, 0x4000),
				new Section(library.genres, 0x1000),
				new Section(library.playlists, 0x200),
		};
	}
}
