package app.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.SparseArray;

import app.GenresTable;
import app.MenuSections;
import app.SpecialEntity;

import com.lanvobex.audioplayer.R;

/**
 * The library: the uri registry of the library's content provider (RestProvider), matching each uri to a code
 * (upper 4 bits the entity kind: 0x1 QueryEntity, 0x2 ListEntity, 0x3 SelectEntity, 0 a plain table) and the
 * entity that serves it; and the library's settings. One instance, served by the Application as "RestLibrary".
 */
public class AppSettings extends Entities implements Entities.TopLevel {
	/** The library settings, kept in the app's preferences by PrefsManager. */
	public static class Settings {
		public static boolean title_filename;
		public static boolean use_albumartist = true;
		public static boolean hide_unknown_album;
		public static boolean queue_no_shuffle;
		public static boolean file_access_legacy;
		/** The folder that the folder hierarchy starts at; 0 for the storage roots. */
		public static long root_hier_id;
	}

	public final String authority;
	public final Uri rootUri;

	public final FolderEntity folders;
	public final FilesEntity.FolderFilesEntity folderFiles;
	public final FilesEntity filesEntity;
	public final FolderFilesTable filesTable = new FolderFilesTable();
	public final CategoryList albums;
	public final FilesEntity albumFiles;
	public final CategoryList artists;
	public final FilesEntity artistFiles;
	public final CategoryList albumArtists;
	public final FilesEntity albumArtistFiles;
	public final CategoryList composers;
	public final FilesEntity composerFiles;
	public final CategoryList genres;
	public final FilesEntity genreFiles;
	public final PlaylistsTable playlists;
	public final PlaylistsTable.Entry playlistEntries;
	public final QueueEntity queueEntity;
	/** A file outside the library, now playing's raw mode */
	public final FilesEntity.RawEntity rawEntity;
	/** Now playing's list before it has one: all files */
	public final CategoryUriMatch categoryUriMatch;
	public final TableEntity eqPresets;
	public final TableEntity reverbPresets;
	public final TableEntity storages;
	/** The folder hierarchy that media clients browse */
	public final SpecialEntity foldersHier;
	/** The lists of the library's menu */
	public final MenuSections menu;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final SparseArray<Entity> entities = new SparseArray<>();

	public AppSettings(String authority) {
		this(authority, new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path("/").build());
	}

	private AppSettings(String authority, Uri rootUri) {
		super(rootUri);
		this.authority = authority;
		this.rootUri = rootUri;
		String byTrack = "folder_files.track_number, folder_files.name COLLATE NOCASE";
		String byAlbum = "folder_files.album_tag COLLATE NOCASE, " + byTrack;
		String files = FilesEntity.FILES_AND_FOLDERS;

		add(0, "", this);
		add(0x1000000A, "folders", folders = new FolderEntity(uri("folders")));
		add(0x1000001E, "folders/#/files", folderFiles = new FilesEntity.FolderFilesEntity(uri("folders"), files, "folder_files.folder_id", byTrack, null));
		add(0x1000001E, "folders/#/files/#", folderFiles);
		add(0x1000002B, "files", filesEntity = new FilesEntity(uri("files"), files, null, "folder_files.title_tag COLLATE NOCASE", null));
		add(0x3000001F, "files/#", filesTable);
		add(22, "folder_files", filesTable);
		add(0x100000C8, "albums", albums = new CategoryList(uri("albums"), "albums", "album"));
		add(0x10000030, "albums/#/files", albumFiles = new FilesEntity(uri("albums"), files, "folder_files.album_id", byTrack, null));
		add(0x100001F4, "artists", artists = new CategoryList(uri("artists"), "artists", "artist"));
		add(0x10000032, "artists/#/files", artistFiles = new FilesEntity(uri("artists"), files, "folder_files.artist_id", byAlbum, null));
		add(0x10000208, "album_artists", albumArtists = new CategoryList(uri("album_artists"), "album_artists", "album_artist"));
		add(0x10000035, "album_artists/#/files", albumArtistFiles = new FilesEntity(uri("album_artists"), files, "folder_files.album_artist_id", byAlbum, null));
		add(0x10000258, "composers", composers = new CategoryList(uri("composers"), "composers", "composer"));
		add(0x10000037, "composers/#/files", composerFiles = new FilesEntity(uri("composers"), files, "folder_files.composer_id", byAlbum, null));
		add(0x10000140, "genres", genres = new GenresTable(uri("genres")));
		add(0x1000003A, "genres/#/files", genreFiles = new FilesEntity(uri("genres"),
				"genre_entries INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id"
				+ " INNER JOIN folders ON folders._id=folder_files.folder_id", "genre_entries.genre_id", byAlbum, null));
		add(0x10000064, "playlists", playlists = new PlaylistsTable(uri("playlists")));
		add(0x10000066, "playlists/#/files", playlistEntries = new PlaylistsTable.Entry(uri("playlists")));
		add(0x1000006E, "queue", queueEntity = new QueueEntity(uri("queue")));
		add(0x1000012C, "eq_presets", eqPresets = new TableEntity(uri("eq_presets"), "eq_presets", new String[] {
				"_id", "name", "preset", "_data", "bind_to_speaker", "bind_to_wired", "bind_to_bt", "bind_to_usb", "bind_to_other", "bind_to_cc"
		}, "name", "name COLLATE NOCASE"));
		add(0x10000384, "reverb_presets", reverbPresets = new TableEntity(uri("reverb_presets"), "reverb_presets",
				new String[] { "_id", "name", "_data" }, "name", "_id"));
		add(0x30000385, "reverb_presets/#", reverbPresets);
		add(0x1000003D, "raw", rawEntity = new FilesEntity.RawEntity(uri("raw")));
		folders.filesEntity = folderFiles;
		folderFiles.listEntity = folders;
		albums.filesEntity = albumFiles;
		albumFiles.listEntity = albums;
		artists.filesEntity = artistFiles;
		artistFiles.listEntity = artists;
		albumArtists.filesEntity = albumArtistFiles;
		albumArtistFiles.listEntity = albumArtists;
		composers.filesEntity = composerFiles;
		composerFiles.listEntity = composers;
		genres.filesEntity = genreFiles;
		genreFiles.listEntity = genres;
		playlists.filesEntity = playlistEntries;
		playlistEntries.listEntity = playlists;
		categoryUriMatch = new CategoryUriMatch(filesEntity, filesEntity.getUri());
		add(0x10000191, "storages", storages = new TableEntity(uri("storages"), "storages",
				new String[] { "_id", "path", "path_hash", "updated_at" }, "path", "path"));
		// Rows that media clients browse into: a category (its files), a folder's subfolders, the folder hierarchy
		addRow(0x300000C9, "albums/#", albums);
		addRow(0x300001F5, "artists/#", artists);
		addRow(0x30000209, "album_artists/#", albumArtists);
		addRow(0x30000259, "composers/#", composers);
		addRow(0x30000141, "genres/#", genres);
		addRow(0x30000065, "playlists/#", playlists);
		addRow(0x3000000B, "folders/#", folders);
		addRow(0x1000000C, "folders/#/folders", folders);
		addRow(14, "folders_hier", foldersHier = new SpecialEntity(uri("folders_hier")));
		addRow(15, "folders_hier/#", foldersHier);
		menu = new MenuSections(this);
	}

	private Uri uri(String path) {
		return rootUri.buildUpon().path(path).build();
	}

	private void add(int code, String path, Entity entity) {
		addRow(code, path, entity);
		if(entity instanceof ListEntity) {
			((ListEntity)entity).listType = code;
		}
	}

	/** Another uri of an entity, which keeps its list type */
	private void addRow(int code, String path, Entity entity) {
		matcher.addURI(authority, path, code);
		entities.put(code, entity);
	}

	/** The library tab */
	@Override
	public int getTitleResId() {
		return R.string.library;
	}

	@Override
	public int getIconResId() {
		return R.styleable.LibraryIcons_libIconLibrary;
	}

	/** The base uri of a list's album art (the row id appended); null, as the library serves none. */
	public static Uri getUriFor(Entities entity) {
		return null;
	}

	/**
	 * The list a now playing uri opens: a files or category list; a trailing track id is left out when the
	 * registry has the uri as a single row ("files/7" opens "files"). Null for no list.
	 */
	public ListEntity matchUri(Uri uri) {
		UriMatch<Entity> match = findMatch(uri);
		if(match == null || !(match.getEntity() instanceof ListEntity)) {
			Uri.Builder list = ColumnNames.removeLastPathSegment(uri);
			match = list != null? findMatch(list.build()) : null;
		}
		return match != null && match.getEntity() instanceof ListEntity? (ListEntity)match.getEntity() : null;
	}

	/** The list type of a library list uri, -1 when it is none */
	public int positionOf(Uri uri) {
		ListEntity entity = matchUri(uri);
		return entity != null? entity.getListType() : -1;
	}

	/** The code and entity of a library uri, or null. */
	public UriMatch<Entity> findMatch(Uri uri) {
		int code = matcher.match(uri);
		return code == UriMatcher.NO_MATCH ? null : new UriMatch<>(code, entities.get(code));
	}

	/** The library's root uri (content://authority/). */
	public Uri getAuthority() {
		return rootUri;
	}

	/** The app's library. */
	public static AppSettings from(Context context) {
		return (AppSettings)context.getApplicationContext().getSystemService("RestLibrary");
	}
}
