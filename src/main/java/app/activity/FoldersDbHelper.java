/*
 * Creates and upgrades the SQLite database "folders.db" at schema version 216. A new file is built
 * by replaying the whole upgrade chain from version 0. onUpgrade walks a fixed series of steps in
 * ascending order, each keyed on oldVersion, so a file at version N gets exactly the steps whose
 * bound is above N. Inline SQL sits in try blocks that log and carry on, while the delegated
 * Migration steps run with no try here. A local flag collected across the steps decides whether
 * one full directory scan is started at the end. onConfigure records the stored version before any
 * upgrade, so onOpen can VACUUM once after the version rises.
 */
package app.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.io.File;

/**
 * SQLiteOpenHelper calls the overrides below on the thread that first asks for a database, in this
 * order: onConfigure, then onCreate or onUpgrade or onDowngrade, then onOpen.
 */
public final class FoldersDbHelper extends SQLiteOpenHelper implements DbProvider, DbListener {
    /**
     * The stored schema version as read in onConfigure, which is before onCreate or onUpgrade
     * raise it. onOpen compares it with the version after the upgrade to decide whether to VACUUM.
     */
    private int configuredVersion;

    /**
     * Opens or creates a database by name straight through the Context, with mode 0 (MODE_PRIVATE)
     * and no cursor factory. It bypasses this helper, so none of the upgrade steps, the WAL
     * setting or the onOpen work apply to the handle it returns.
     */
    public static SQLiteDatabase openDatabase(Context context, String name) {
        return context.openOrCreateDatabase(name, 0, null);
    }

    /**
     * The Context used for the path lookup in onOpen, for both preset seeders, for Migration214
     * and for the scan started after an upgrade.
     */
    private Context appContext;

    public FoldersDbHelper(Context context) {
        // The version 216 here, the target that onCreate passes, and the bound of the last step in
        // onUpgrade all read 216, so a file already stored at 216 runs no steps.
        super(context, "folders.db", null, 216);
        appContext = context;
        // WAL is requested in the constructor, before any open, so it takes effect on the first
        // open of the file.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // A new file counts as version 0, so onUpgrade runs its whole chain, from the base tables
        // through every later step. The base branch sets the change flag, so a fresh install also
        // ends by requesting a full scan.
        onUpgrade(db, 0, 216);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set by steps that touch data a scan must rebuild, and read only at the end. For example,
        // an upgrade from 200 runs only the 207, 214 and 216 steps, none of which set it, so no
        // scan starts.
        boolean hasChanges;
        // True only when raw_files was dropped and rebuilt, which happens when the stored version
        // is below 106. It is handed to the scan.
        boolean rawFilesRecreated;
        // A null handle fails at once, before any statement runs.
        if (db == null) {
            throw new IllegalArgumentException("db");
        }
        // A version of 0 or below means an empty file. This builds folders, folder_files,
        // eq_presets and playlist_entries with their indexes and trigger, and IF NOT EXISTS lets a
        // partly built file pass through again.
        if (oldVersion <= 0) {
            new BaseSchemaMigration();
            try {
                // Statements are built from pieces that carry their own spaces, commas and
                // parentheses. Losing the leading space of a piece such as "
                // folder_volume_id_index on ..." would glue two SQL tokens together.
                db.execSQL(ColumnNames.concatStrings("CREATE TABLE IF NOT EXISTS ", "folders", " (", "_id INTEGER PRIMARY KEY, ",
                        "volume_id INTEGER,", "name TEXT,", "parent_name TEXT, ", "path TEXT,", "thumb TEXT,",
                        "thumb_status INTEGER,", "num_files INTEGER,", "dir_modified_at INTEGER,",
                        "updated_at INTEGER)"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ",
                        " folder_volume_id_index on folders(volume_id)"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ", " folders_path_index on folders(path)"));
                // Deleting a folders row also deletes every folder_files row whose folder_id
                // matches the old _id. Code that removes a folder therefore does not need to
                // remove its files separately.
                db.execSQL(ColumnNames.concatStrings("CREATE TRIGGER IF NOT EXISTS ", " folders_trigger DELETE ON ", "folders",
                        " BEGIN ", "DELETE FROM folder_files WHERE folder_files.folder_id=old._id;", "END"));
                // track_number is NOT NULL with no default, so each insert must supply it.
                // tag_status falls back to 0 when omitted.
                db.execSQL(ColumnNames.concatStrings("CREATE TABLE IF NOT EXISTS ", "folder_files", " (",
                        "_id INTEGER PRIMARY KEY,", "name TEXT,", "track_number INTEGER NOT NULL,",
                        "name_without_number TEXT,", "tag_status INTEGER NOT NULL DEFAULT 0,", "track_tag INTEGER,",
                        "folder_id INTEGER,", "artist_tag TEXT,", "album_tag TEXT,", "title_tag TEXT,",
                        "duration INTEGER,", "updated_at INTEGER,", "file_type INTEGER,", "file_created_at INTEGER",
                        ")"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ",
                        " folder_files_folder_id ON folder_files(folder_id)"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ", " folder_files_index2 ON folder_files(name)"));
                db.execSQL(ColumnNames.concatStrings("CREATE TABLE IF NOT EXISTS ", "eq_presets", " (",
                        "_id INTEGER PRIMARY KEY,", "preset INTEGER,", "_data TEXT NOT NULL", ")"));
                db.execSQL(ColumnNames.concatStrings("CREATE TABLE IF NOT EXISTS ", "playlist_entries", " (",
                        "_id INTEGER PRIMARY KEY,", "folder_file_id INTEGER,", "playlist_id INTEGER", ")"));
                // Both link columns of playlist_entries get their own index, for lookups by
                // playlist and by file.
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ", "playlist_entries", "_index1 ON ",
                        "playlist_entries", "(playlist_id)"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ", "playlist_entries", "_index2 ON ",
                        "playlist_entries", "(folder_file_id)"));
                hasChanges = true;
            } catch (Exception ex) {
                Log.e("", "", ex);
                // Set on the failure path as well, so a base build that threw part-way still
                // schedules the scan.
                hasChanges = true;
            }
        } else {
            hasChanges = false;
        }
        // From here each block runs when the stored version is below its bound. A file at version
        // 20 skips this block and the <20 block and starts at <25.
        if (oldVersion < 12) {
            new StoragesMigration();
            try {
                db.execSQL(ColumnNames.concatStrings("CREATE TABLE IF NOT EXISTS ", "storages", " (", "_id INTEGER PRIMARY KEY, ",
                        "path TEXT, ", "path_hash TEXT,", "updated_at INTEGER)"));
            } catch (Exception e) {
                Log.e("", "", e);
            }
        }
        if (oldVersion < 20) {
            new IndexCollateMigration();
            try {
                // The old index is dropped first because CREATE INDEX IF NOT EXISTS would keep the
                // case-sensitive definition under the same name. folder_files_index2 follows the
                // same drop-and-recreate pattern.
                db.execSQL(ColumnNames.concatStrings("DROP INDEX IF EXISTS ", " folders_path_index"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ",
                        " folders_path_index on folders(path COLLATE NOCASE)"));
                db.execSQL(ColumnNames.concatStrings("DROP INDEX IF EXISTS ", " folder_files_index2"));
                db.execSQL(ColumnNames.concatStrings("CREATE INDEX IF NOT EXISTS ",
                        " folder_files_index2 ON folder_files(name COLLATE NOCASE)"));
            } catch (Exception e) {
                Log.e("", "", e);
            }
        }
        if (oldVersion < 25) {
            new FolderParentMigration();
            try {
                // ADD COLUMN fails if the column already exists, and CREATE TABLE queue has no IF
                // NOT EXISTS. Any such failure jumps to the catch and skips every later statement
                // in this try, including the equalizer preset seeding.
                db.execSQL(FolderParentMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN parent_id INTEGER"));
                db.execSQL(FolderParentMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN num_subfolders INTEGER"));
                db.execSQL(FolderParentMigration.sql("CREATE INDEX IF NOT EXISTS ", " folder_parent_id_index on folders(parent_id)"));
                db.execSQL(FolderParentMigration.sql("CREATE INDEX IF NOT EXISTS ", " folder_num_files_index on folders(num_files)"));
                db.execSQL(FolderParentMigration.sql("CREATE TABLE ", "queue", " (", "_id INTEGER PRIMARY KEY,", "type INTEGER,",
                        "folder_file_id INTEGER,", "library_media_id INTEGER,", "title_tag TEXT,", "album_tag TEXT,",
                        "artist_tag TEXT,", "duration INTEGER,", "path TEXT,", "played INTEGER NOT NULL DEFAULT 0", ")"));
                db.execSQL(FolderParentMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN name TEXT"));
                db.execSQL(FolderParentMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN bind_to_speaker INTEGER DEFAULT 0"));
                db.execSQL(FolderParentMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN bind_to_wired INTEGER DEFAULT 0"));
                db.execSQL(FolderParentMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN bind_to_bt INTEGER DEFAULT 0"));
                db.execSQL(FolderParentMigration.sql("CREATE TABLE ", "eq_preset_songs", " (", "_id INTEGER PRIMARY KEY,",
                        "file_id INTEGER,", "preset_id INTEGER", ")"));
                // The built-in equalizer presets, now that rows have names
                EqPresetSeeder.seed(appContext, db);
            } catch (Exception e) {
                Log.e("", "", e);
            }
            // Set outside the try, so it holds even when the statements above failed.
            hasChanges = true;
        }
        if (oldVersion < 30) {
            new SortColumnMigration();
            try {
                db.execSQL(SortColumnMigration.sql("ALTER TABLE ", "playlist_entries", " ADD COLUMN sort INTEGER"));
                db.execSQL(SortColumnMigration.sql("CREATE INDEX IF NOT EXISTS ", " folder_playlists_sort_index on ",
                        "playlist_entries", "(sort)"));
                // Fills the new sort column from _id, so existing rows sort in their insertion
                // order. The queue table gets the same backfill below.
                db.execSQL(SortColumnMigration.sql("UPDATE ", "playlist_entries", " SET sort=_id"));
                db.execSQL(SortColumnMigration.sql("ALTER TABLE ", "queue", " ADD COLUMN sort INTEGER"));
                db.execSQL(SortColumnMigration.sql("CREATE INDEX IF NOT EXISTS ", " queue_sort_index on ", "queue", "(sort)"));
                db.execSQL(SortColumnMigration.sql("UPDATE ", "queue", " SET sort=_id"));
            } catch (Exception e) {
                Log.e("", "", e);
            }
        }
        if (oldVersion < 35) {
            new CueMigration();
            try {
                db.execSQL(CueMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN is_cue INTEGER DEFAULT 0"));
                db.execSQL(CueMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN offset_ms INTEGER DEFAULT 0"));
                // Zeroes duration and tag_status on every file. Together with the flag set after
                // this try, the following scan starts from those zeroed values.
                db.execSQL(CueMigration.sql("UPDATE ", "folder_files", " SET duration=0, tag_status=0"));
                // Dropped here. The <40 block recreates it as a unique index on
                // eq_preset_songs(file_id).
                db.execSQL(CueMigration.sql("DROP INDEX IF EXISTS", " eq_preset_song_file_id_index"));
            } catch (Exception e) {
                Log.e("", "", e);
            }
            hasChanges = true;
        }
        if (oldVersion < 37) {
            new CueFolderIdMigration();
            try {
                db.execSQL(CueFolderIdMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN cue_folder_id INTEGER"));
            } catch (Exception e) {
                Log.e("", "", e);
            }
            hasChanges = true;
        }
        if (oldVersion < 40) {
            new LibraryIndexMigration();
            try {
                // Produces an index named folders_name on plain name. The <57 block later drops it
                // and rebuilds it with NOCASE.
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "folders", "_name ON ", "folders", "(name)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", " folders_is_cue ON ", "folders", "(is_cue)"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN ",
                        "played_at INTEGER NOT NULL DEFAULT 0"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                        "rating INTEGER NOT NULL DEFAULT 0"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                        "played_times INTEGER NOT NULL DEFAULT 0"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "album_id INTEGER"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "artist_id INTEGER"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "composer_id INTEGER"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "aa_status INTEGER"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "year INTEGER"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                        "played_at INTEGER NOT NULL DEFAULT 0"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "created_at INTEGER"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_album_id ON ", "folder_files",
                        "(album_id)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_artist_id ON ", "folder_files",
                        "(artist_id)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_composer_id ON ",
                        "folder_files", "(composer_id)"));
                db.execSQL(LibraryIndexMigration.sql("DROP INDEX IF EXISTS", " folder_files_index1"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_track_tag ON ", "folder_files",
                        "(track_tag)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_folder_id ON ", "folder_files",
                        "(folder_id)"));
                db.execSQL(LibraryIndexMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN created_at INTEGER"));
                // queue is dropped and rebuilt with only _id, folder_file_id, created_at and sort.
                // Any queued rows are lost, along with the columns the <25 and <30 blocks added to
                // it.
                db.execSQL(LibraryIndexMigration.sql("DROP TABLE ", "queue"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE ", "queue", " (", "_id INTEGER PRIMARY KEY,",
                        "folder_file_id INTEGER,", "created_at INTEGER NOT NULL DEFAULT 0,", "sort INTEGER", ")"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", " queue_sort_index on ", "queue", "(sort)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE IF NOT EXISTS ", "albums", " (", "_id INTEGER PRIMARY KEY,",
                        "album TEXT NOT NULL,", "num_files INTEGER NOT NULL DEFAULT 0,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "created_at INTEGER", ")"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "albums", "_album ON ", "albums",
                        "(album COLLATE NOCASE)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE IF NOT EXISTS ", "artists", " (", "_id INTEGER PRIMARY KEY,",
                        "artist TEXT NOT NULL,", "num_files INTEGER NOT NULL DEFAULT 0,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "created_at INTEGER", ")"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "artists", "_artist ON ", "artists",
                        "(artist COLLATE NOCASE)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE IF NOT EXISTS ", "composers", " (", "_id INTEGER PRIMARY KEY,",
                        "composer TEXT NOT NULL,", "num_files INTEGER NOT NULL DEFAULT 0,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "created_at INTEGER", ")"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "composers", "_composer ON ", "composers",
                        "(composer COLLATE NOCASE)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE IF NOT EXISTS ", "genres", " (", "_id INTEGER PRIMARY KEY,",
                        "genre TEXT NOT NULL,", "num_files INTEGER NOT NULL DEFAULT 0,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "created_at INTEGER", ")"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "genres", "_genre ON ", "genres",
                        "(genre COLLATE NOCASE)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE IF NOT EXISTS ", "genre_entries", " (",
                        "_id INTEGER PRIMARY KEY,", "genre_id INTEGER,", "folder_file_id INTEGER", ")"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "genre_entries", "_genre_id ON ",
                        "genre_entries", "(genre_id)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE INDEX IF NOT EXISTS ", "genre_entries", "_folder_file_id ON ",
                        "genre_entries", "(folder_file_id)"));
                db.execSQL(LibraryIndexMigration.sql("CREATE TABLE ", "artist_albums", " (", "_id INTEGER PRIMARY KEY,",
                        "artist_id INTEGER,", "album_id INTEGER,", "num_files INTEGER NOT NULL DEFAULT 0,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "created_at INTEGER", ")"));
                // The pair (artist_id, album_id) is unique, so inserting a pair that already
                // exists fails rather than adding a second link row.
                db.execSQL(LibraryIndexMigration.sql("CREATE UNIQUE INDEX ", "artist_albums", "_unique ON ", "artist_albums",
                        "(artist_id, album_id)"));
                // These BEFORE DELETE triggers clear artist_albums and genre_entries rows that
                // point at an album, artist or genre being deleted.
                db.execSQL(LibraryIndexMigration.sql("CREATE TRIGGER ", " albums_trigger BEFORE DELETE ON ", "albums", " BEGIN ",
                        "DELETE FROM ", "artist_albums", " WHERE album_id = old._id;", " END "));
                db.execSQL(LibraryIndexMigration.sql("CREATE TRIGGER ", " artists_trigger BEFORE DELETE ON ", "artists", " BEGIN ",
                        "DELETE FROM ", "artist_albums", " WHERE artist_id = old._id;", " END "));
                db.execSQL(LibraryIndexMigration.sql("CREATE TRIGGER ", " genres_trigger BEFORE DELETE ON ", "genres", " BEGIN ",
                        "DELETE FROM ", "genre_entries", " WHERE genre_id = old._id;", " END "));
                db.execSQL(LibraryIndexMigration.sql("DROP INDEX IF EXISTS", " eq_preset_song_file_id_index"));
                // Rows are cleared first because duplicate file_id values would make the unique
                // index below fail. Any error from this DELETE is swallowed.
                try {
                    db.execSQL(LibraryIndexMigration.sql("DELETE FROM ", "eq_preset_songs"));
                } catch (Throwable th) {
                }
                try {
                    db.execSQL(LibraryIndexMigration.sql("CREATE UNIQUE INDEX", " eq_preset_song_file_id_index on ",
                            "eq_preset_songs", "(file_id)"));
                } catch (Exception e) {
                    // If the unique index still cannot be built, the table is cleared again and
                    // the index retried once. A second failure escapes to the outer catch, which
                    // logs it and skips the cue cleanup and tag reset that follow.
                    db.execSQL(LibraryIndexMigration.sql("DELETE FROM ", "eq_preset_songs"));
                    db.execSQL(LibraryIndexMigration.sql("CREATE UNIQUE INDEX", " eq_preset_song_file_id_index on ",
                            "eq_preset_songs", "(file_id)"));
                }
                // Removes files belonging to is_cue=1 folders while those folder rows still exist,
                // because the subquery reads them from folders. The next statement then deletes
                // the folders themselves.
                db.execSQL("DELETE FROM folder_files WHERE folder_id=(SELECT _id FROM folders WHERE is_cue=1)");
                db.execSQL("DELETE FROM folders WHERE is_cue=1");
                // Empties the tag text, the cue link and tag_status on every remaining file. The
                // <41 block repeats this same reset.
                db.execSQL("UPDATE folder_files SET title_tag=NULL, album_tag=NULL, artist_tag=NULL, cue_folder_id=NULL, tag_status=0");
            } catch (Exception e) {
                Log.e("", "", e);
            }
            hasChanges = true;
        }
        if (oldVersion < 41) {
            new SortNameMigration();
            try {
                db.execSQL("UPDATE folder_files SET title_tag=NULL, album_tag=NULL, artist_tag=NULL, cue_folder_id=NULL, tag_status=0");
                // Keeps only the albums and artists rows whose _id is 1000. The flag set after
                // this block makes the final scan run.
                db.execSQL("DELETE FROM albums WHERE _id!=1000");
                db.execSQL("DELETE FROM artists WHERE _id!=1000");
                // Each table's sort column and index sit in their own try, so a failure on albums
                // does not stop artists or composers. Within one try, a DROP INDEX that fails (it
                // has no IF EXISTS) skips the new _sort index but keeps the column already added.
                try {
                    db.execSQL(SortNameMigration.sql("ALTER TABLE ", "albums", " ADD COLUMN album_sort TEXT"));
                    db.execSQL(SortNameMigration.sql("DROP INDEX ", "albums", "_album"));
                    db.execSQL(SortNameMigration.sql("CREATE INDEX ", "albums", "_album_sort ON ", "albums",
                            "(album_sort COLLATE NOCASE)"));
                } catch (Exception e) {
                    Log.e("M41_Beta2", "", e);
                }
                try {
                    db.execSQL(SortNameMigration.sql("ALTER TABLE ", "artists", " ADD COLUMN artist_sort TEXT"));
                    db.execSQL(SortNameMigration.sql("DROP INDEX ", "artists", "_artist"));
                    db.execSQL(SortNameMigration.sql("CREATE INDEX ", "artists", "_artist_sort ON ", "artists",
                            "(artist_sort COLLATE NOCASE)"));
                } catch (Exception e) {
                    Log.e("M41_Beta2", "", e);
                }
                try {
                    db.execSQL(SortNameMigration.sql("ALTER TABLE ", "composers", " ADD COLUMN composer_sort TEXT"));
                    db.execSQL(SortNameMigration.sql("DROP INDEX ", "composers", "_composer"));
                    db.execSQL(SortNameMigration.sql("CREATE INDEX ", "composers", "_composer_sort ON ", "composers",
                            "(composer_sort COLLATE NOCASE)"));
                } catch (Exception e) {
                    Log.e("M41_Beta2", "", e);
                }
            } catch (Exception e) {
                Log.e("M41_Beta2", "", e);
            }
            hasChanges = true;
        }
        if (oldVersion < 55) {
            new FolderVolumeIndexMigration();
            try {
                // Drops the folder_volume_id_index created by the base block. After this,
                // volume_id has no index of its own.
                db.execSQL(FolderVolumeIndexMigration.sql("DROP INDEX IF EXISTS", " folder_volume_id_index"));
            } catch (Exception e) {
                Log.e("M55_b206", "", e);
            }
        }
        if (oldVersion < 57) {
            new FolderNameIndexMigration();
            try {
                db.execSQL(FolderNameIndexMigration.sql("DROP INDEX IF EXISTS", " folders_name"));
                // A plain CREATE INDEX is safe to use here because the line above has just removed
                // any folders_name index.
                db.execSQL(FolderNameIndexMigration.sql("CREATE INDEX", " folders_name ON folders(name COLLATE NOCASE)"));
            } catch (Exception e) {
                Log.e("M57_caseless", "", e);
            }
        }
        if (oldVersion < 73) {
            new ReverbPresetsMigration();
            Context context = appContext;
            try {
                db.execSQL(ReverbPresetsMigration.sql("CREATE TABLE IF NOT EXISTS ", "reverb_presets", " (",
                        "_id INTEGER PRIMARY KEY,", "name TEXT NOT NULL,", "_data TEXT NOT NULL", ")"));
                // Runs only when the CREATE above succeeded, since a failed CREATE jumps straight
                // to the catch.
                ReverbPresetSeeder.seed(context, db);
            } catch (Exception e) {
                Log.e("M70_alpha3", "", e);
            }
        }
        if (oldVersion < 75) {
            new EqPresetBindUsbMigration();
            try {
                // Existing presets read 0 in both new columns through the column defaults.
                db.execSQL(EqPresetBindUsbMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN bind_to_usb INTEGER DEFAULT 0"));
                db.execSQL(EqPresetBindUsbMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN bind_to_other INTEGER DEFAULT 0"));
            } catch (Exception e) {
                Log.e("M71_alpha", "", e);
            }
        }
        if (oldVersion < 76) {
            new AlbumArtistsMigration();
            try {
                db.execSQL(AlbumArtistsMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN album_artist_id INTEGER"));
                db.execSQL(AlbumArtistsMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_album_artist_id_id ON ",
                        "folder_files", "(album_artist_id)"));
                db.execSQL(AlbumArtistsMigration.sql("CREATE TABLE IF NOT EXISTS ", "album_artists", " (",
                        "_id INTEGER PRIMARY KEY,", "album_artist TEXT NOT NULL,", "album_artist_sort TEXT NOT NULL,",
                        "num_files INTEGER NOT NULL DEFAULT 0,", "ssid INTEGER NOT NULL DEFAULT 0,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "created_at INTEGER", ")"));
                db.execSQL(AlbumArtistsMigration.sql("CREATE INDEX ", "album_artists", "_album_artist_sort ON ", "album_artists",
                        "(album_artist_sort COLLATE NOCASE)"));
                // Recreates the albums_album NOCASE index that the <41 block dropped, so albums
                // again has an index on album next to album_sort.
                db.execSQL(AlbumArtistsMigration.sql("CREATE INDEX ", "albums", "_album ON ", "albums", "(album COLLATE NOCASE)"));
                // Zeroes tag_status on every file. This block does not set the change flag, so on
                // its own it does not start a scan.
                db.execSQL("UPDATE folder_files SET tag_status=0");
                db.execSQL(AlbumArtistsMigration.sql("ALTER TABLE ", "albums", " ADD COLUMN album_artist_id INTEGER"));
            } catch (Exception e) {
                Log.e("M76_alpha", "", e);
            }
        }
        if (oldVersion < 87) {
            new ShuffleOrderMigration();
            try {
                // Each table gets its own try, so one failing ALTER does not stop the others.
                // These failures are logged only as warnings.
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "folder_files", "_shuffle_order ON ",
                        "folder_files", "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "queue", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "queue", "_shuffle_order ON ", "queue",
                        "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "folders", "_shuffle_order ON ", "folders",
                        "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "albums", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "albums", "_shuffle_order ON ", "albums",
                        "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "artists", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "artists", "_shuffle_order ON ", "artists",
                        "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "album_artists", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "album_artists", "_shuffle_order ON ",
                        "album_artists", "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "artist_albums", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "artist_albums", "_shuffle_order ON ",
                        "artist_albums", "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "genres", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "genres", "_shuffle_order ON ", "genres",
                        "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            try {
                db.execSQL(ShuffleOrderMigration.sql("ALTER TABLE ", "composers", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
                db.execSQL(ShuffleOrderMigration.sql("CREATE INDEX IF NOT EXISTS ", "composers", "_shuffle_order ON ", "composers",
                        "(shuffle_order)"));
            } catch (Exception e) {
                Log.w("M80_beta30", "", e);
            }
            // Still inside the <87 block. meta and wave are added in separate tries, then the two
            // helpers run with no try here.
            new MetaWaveMigration();
            try {
                db.execSQL(MetaWaveMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN meta TEXT"));
            } catch (Exception e) {
                Log.w("M82_beta31", "", e);
            }
            try {
                db.execSQL(MetaWaveMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN wave BLOB"));
            } catch (Exception e) {
                Log.w("M82_beta31", "", e);
            }
            new ShuffleIndexHelper();
            // Nothing here catches an exception from this call. It leaves onUpgrade, and
            // SQLiteOpenHelper then rolls back the upgrade transaction and leaves the stored
            // version unchanged. The same holds for every delegated run below.
            ShuffleIndexHelper.createIndexes(db);
            new SchemaStepHelper();
            SchemaStepHelper.run(db);
        }
        if (oldVersion < 106) {
            new RawFilesMigration();
            try {
                // Dropped first so the table always gets the full column list below, even if an
                // older raw_files exists. Its rows are lost, which is why rawFilesRecreated is set
                // and passed on to the scan.
                db.execSQL(RawFilesMigration.sql("DROP TABLE IF EXISTS ", "raw_files"));
                db.execSQL(RawFilesMigration.sql("CREATE TABLE ", "raw_files", " (", "_id INTEGER PRIMARY KEY,", "name TEXT,",
                        "track_number INTEGER NOT NULL,", "name_without_number TEXT,",
                        "tag_status INTEGER NOT NULL DEFAULT 0,", "track_tag INTEGER,", "folder_id INTEGER,",
                        "artist_tag TEXT,", "artist TEXT,", "album_tag TEXT,", "album TEXT,", "title_tag TEXT,",
                        "duration INTEGER,", "updated_at INTEGER,", "file_type INTEGER,", "file_created_at INTEGER,",
                        "offset_ms INTEGER DEFAULT 0,", "cue_folder_id INTEGER,", "rating INTEGER NOT NULL DEFAULT 0,",
                        "played_times INTEGER NOT NULL DEFAULT 0,", "album_id INTEGER,", "artist_id INTEGER,",
                        "composer_id INTEGER,", "aa_status INTEGER NOT NULL,", "year INTEGER,",
                        "played_at INTEGER NOT NULL DEFAULT 0,", "path TEXT,", "thumb_status INT,", "thumb TEXT,",
                        "created_at INTEGER,", "album_artist_id INTEGER,", "shuffle_order INTEGER DEFAULT 0,",
                        "meta TEXT,", "wave BLOB", ")"));
            } catch (Exception e) {
                Log.e("M_RawFiles", "", e);
            }
            new RawFilesIndexMigration();
            RawFilesIndexMigration.run(db);
            new RawFilesStepHelper();
            RawFilesStepHelper.createIndexes(db);
            // Both flags are set outside the try, so they hold even if creating the table failed.
            rawFilesRecreated = true;
            hasChanges = true;
        } else {
            rawFilesRecreated = false;
        }
        if (oldVersion < 107) {
            new CueFlagMigration();
            try {
                // The value 2 is passed as its own piece. For example, an is_cue=1 folder named
                // "Live.CUE" stays 1 because LIKE with NOCASE matches '%.cue', while one named
                // "Disc 1" becomes 2.
                db.execSQL(CueFlagMigration.sql("UPDATE ", "folders", " SET is_cue=", "2",
                        " WHERE is_cue=1 AND name NOT LIKE '%.cue' COLLATE NOCASE"));
            } catch (Exception e) {
                Log.w("M84", "", e);
            }
        }
        if (oldVersion < 109) {
            new CueStepHelper();
            CueStepHelper.run(db);
        }
        if (oldVersion < 112) {
            new PlaylistsSortPathMigration();
            try {
                // Each statement in this block has its own try and logs only a warning without the
                // exception. A failed ALTER therefore still lets sort_path be added, indexed and
                // filled.
                db.execSQL(PlaylistsSortPathMigration.sql("ALTER TABLE ", "playlists",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"));
            } catch (Exception e) {
                Log.w("M85", "");
            }
            try {
                db.execSQL(PlaylistsSortPathMigration.sql("ALTER TABLE ", "folders", " ADD COLUMN sort_path TEXT"));
            } catch (Exception e) {
                Log.w("M85", "");
            }
            try {
                db.execSQL(PlaylistsSortPathMigration.sql("CREATE INDEX folders_sort_path_index ON ", "folders",
                        "(sort_path COLLATE NOCASE)"));
            } catch (Exception e) {
                Log.w("M85", "");
            }
            try {
                // Fills sort_path from is_cue: 0 keeps path, 1 appends name and '/', and any other
                // value, such as the 2 set by the <107 block, appends name alone. For example,
                // path "/music/" with name "live.cue" and is_cue 1 gives "/music/live.cue/".
                db.execSQL(PlaylistsSortPathMigration.sql("UPDATE ", "folders", " SET ", "sort_path=",
                        "(CASE is_cue WHEN 0 THEN path WHEN 1 THEN path||name||'/' ELSE path||name END)"));
            } catch (Exception e) {
                Log.w("M85", "");
            }
        }
        if (oldVersion < 113) {
            new AlbumYearMigration();
            try {
                // Existing albums rows take album_year 10000 from the column default.
                db.execSQL(AlbumYearMigration.sql("ALTER TABLE ", "albums",
                        " ADD COLUMN album_year INTEGER NOT NULL DEFAULT 10000"));
            } catch (Exception e) {
                Log.w("M85", "");
            }
        }
        if (oldVersion < 114) {
            new LastPositionMigration();
            try {
                // The column name and its type are separate pieces, and existing files start with
                // last_pos 0.
                db.execSQL(LastPositionMigration.sql("ALTER TABLE ", "folder_files", " ADD COLUMN ", "last_pos",
                        " INTEGER NOT NULL DEFAULT 0"));
            } catch (Exception e) {
                Log.w("M87_last_position", "");
            }
        }
        if (oldVersion < 115) {
            new BindToCcMigration();
            try {
                db.execSQL(BindToCcMigration.sql("ALTER TABLE ", "eq_presets", " ADD COLUMN bind_to_cc INTEGER DEFAULT 0"));
            } catch (Exception e) {
                Log.e("M88_bind_to_cc", "", e);
            }
        }
        if (oldVersion < 118) {
            new Migration118();
            // From here on, most steps hand their work to a static run. Any error handling for
            // them lives in those classes, not in this method.
            Migration118.run(db);
        }
        if (oldVersion < 124) {
            new Migration124();
            Migration124.run(db);
        }
        if (oldVersion < 125) {
            new Migration125();
            Migration125.run(db);
        }
        if (oldVersion < 126) {
            new Migration126();
            Migration126.run(db);
        }
        if (oldVersion < 135) {
            new Migration135();
            Migration135.run(db);
            // "|= true" always sets the flag, unlike the later steps, which ask their own
            // instance.
            hasChanges |= true;
        }
        if (oldVersion < 140) {
            Migration140 migration140 = new Migration140();
            Migration140.run(db);
            // The static run does the work. Whether a scan is needed is then read from this
            // instance's hasChanges(), and OR-ing keeps a flag already set by an earlier step.
            hasChanges |= migration140.hasChanges();
        }
        if (oldVersion < 145) {
            Migration145 migration145 = new Migration145();
            Migration145.run(db);
            hasChanges |= migration145.hasChanges();
        }
        if (oldVersion < 149) {
            Migration149 migration149 = new Migration149();
            Migration149.run(db);
            hasChanges |= migration149.hasChanges();
        }
        if (oldVersion < 150) {
            Migration150 migration150 = new Migration150();
            Migration150.run(db);
            hasChanges |= migration150.hasChanges();
        }
        if (oldVersion < 154) {
            Migration154 migration154 = new Migration154();
            Migration154.run(db);
            hasChanges |= migration154.hasChanges();
        }
        if (oldVersion < 155) {
            Migration155 migration155 = new Migration155();
            Migration155.run(db);
            hasChanges |= migration155.hasChanges();
        }
        if (oldVersion < 156) {
            Migration156 migration156 = new Migration156();
            Migration156.run(db);
            hasChanges |= migration156.hasChanges();
        }
        if (oldVersion < 160) {
            Migration160 migration160 = new Migration160();
            Migration160.run(db);
            hasChanges |= migration160.hasChanges();
        }
        if (oldVersion < 170) {
            Migration170 migration170 = new Migration170();
            Migration170.run(db);
            hasChanges |= migration170.hasChanges();
        }
        if (oldVersion < 171) {
            Migration171 migration171 = new Migration171();
            Migration171.run(db);
            hasChanges |= migration171.hasChanges();
        }
        if (oldVersion < 173) {
            Migration173 migration173 = new Migration173();
            Migration173.run(db);
            hasChanges |= migration173.hasChanges();
        }
        if (oldVersion < 176) {
            Migration176 migration176 = new Migration176();
            Migration176.run(db);
            hasChanges |= migration176.hasChanges();
        }
        if (oldVersion < 189) {
            new MilkPresetCleanupMigration();
            try {
                // Deletes milk_preset_containers rows whose uri is exactly 'compiled:'. A failure
                // is only warned about, and the later steps still run.
                db.execSQL("DELETE FROM milk_preset_containers WHERE uri='compiled:'");
            } catch (Exception e) {
                Log.w("M_milk_889", "");
            }
        }
        if (oldVersion < 199) {
            new Migration199();
            Migration199.run(db);
        }
        if (oldVersion < 207) {
            new Migration207();
            Migration207.run(db);
        }
        if (oldVersion < 214) {
            new Migration214();
            // Unlike the other delegated steps, this one also receives the Context.
            Migration214.run(db, appContext);
        }
        if (oldVersion < 216) {
            new Migration216();
            Migration216.run(db);
        }
        if (hasChanges) {
            // At most one full directory scan is requested, after all steps have run, with the
            // reason "db migration". rawFilesRecreated goes in the fifth argument, and the other
            // flags are fixed values.
            ScanDispatcherService.startDirScanFull(appContext, "db migration", false, false, rawFilesRecreated, false, false, false, false, true);
        }
    }

    /**
     * Being empty, this replaces SQLiteOpenHelper's default, which throws on a downgrade. A file
     * with a newer version keeps its schema, and the helper then stores the lower version.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs before onCreate or onUpgrade on every open, so this is the version
        // stored before this open's upgrade. It is 0 for a new file.
        configuredVersion = db.getVersion();
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Context ctx = appContext;
        File dbDir;
        File dbFile;
        String name = getDatabaseName();
        // An absolute name is split at its last separator. For example, "/data/dbs/folders.db"
        // gives the directory "/data/dbs" and the child "/folders.db". The constructor passes the
        // bare "folders.db", which takes the else branch and resolves through getDatabasePath.
        if (name.charAt(0) == File.separatorChar) {
            String dbDirPath = name.substring(0, name.lastIndexOf(File.separatorChar));
            dbDir = new File(dbDirPath);
            String dbFilePath = name.substring(name.lastIndexOf(File.separatorChar));
            dbFile = new File(dbDir, dbFilePath);
        } else {
            File dbFileX = ctx.getDatabasePath(name);
            dbFile = dbFileX;
            dbDir = dbFileX.getParentFile();
        }
        // mkdir creates only the last level of the path.
        if (!dbDir.isDirectory()) {
            dbDir.mkdir();
        }
        // ownerOnly=false grants read permission to every user, not only the owner, on both the
        // directory and the file.
        dbDir.setReadable(true, false);
        dbFile.setReadable(true, false);
        // Read after onCreate or onUpgrade have stored the new version. For example, an upgrade
        // from 150 leaves configuredVersion at 150 and ver at 216, so VACUUM runs; a plain reopen
        // at 216 sees equal values and skips it.
        int ver = db.getVersion();
        // Reclaim space once after the schema version has changed
        if (configuredVersion < ver) {
            // Recorded before the VACUUM, so a VACUUM that fails is only logged. The next open
            // will read the raised version in onConfigure and will not try again until the version
            // rises once more.
            configuredVersion = ver;
            long t = System.nanoTime();
            try {
                db.execSQL("VACUUM");
            } catch (Throwable e) {
                Log.e("DbHelper", "", e);
            }
            // Logs the elapsed time in microseconds, which is nanoseconds divided by 1000. For
            // example, 3,400,000 ns logs "VACUUM in=3400".
            Log.w("DbHelper", new StringBuilder().append("VACUUM in=").append((System.nanoTime() - t) / 1000).toString());
        }
    }

    @Override
    public final void close() {
        // Closes while holding this helper's monitor, so the close cannot interleave with other
        // code that synchronizes on the same instance.
        synchronized (this) {
            super.close();
        }
    }
}
