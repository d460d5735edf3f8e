package app.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.MilkDbHelper;

// The steps of FoldersDbHelper's upgrade chain (folders.db), one class per step as the chain names them.
// Steps whose statements FoldersDbHelper writes itself build them with sql(); the others run here. Where
// nothing in the app reads a step's change, the step changes nothing.

final class AlbumArtistsMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class AlbumYearMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class BindToCcMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class CueFlagMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class CueFolderIdMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class CueMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class EqPresetBindUsbMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class FolderNameIndexMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class FolderParentMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class FolderVolumeIndexMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class LastPositionMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class LibraryIndexMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class MetaWaveMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class PlaylistsSortPathMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class RawFilesMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class ReverbPresetsMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class ShuffleOrderMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class SortColumnMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class SortNameMigration {
	static String sql(String... parts) {
		return ColumnNames.concatStrings(parts);
	}
}

final class BaseSchemaMigration {
}

final class StoragesMigration {
}

final class IndexCollateMigration {
}

final class MilkPresetCleanupMigration {
}

final class MigrationSteps {
	private MigrationSteps() {}

	/** Runs each statement; a failing one is logged and skipped, as the chain's own steps do. */
	static void exec(SQLiteDatabase db, String tag, String... statements) {
		for(String sql : statements) {
			try {
				db.execSQL(sql);
			} catch(Exception e) {
				Log.w(tag, "", e);
			}
		}
	}
}

/** Indexes for shuffled lists of a category. */
final class ShuffleIndexHelper {
	static void createIndexes(SQLiteDatabase db) {
		MigrationSteps.exec(db, "ShuffleIndexHelper",
			"CREATE INDEX IF NOT EXISTS folder_files_folder_shuffle ON folder_files(folder_id, shuffle_order)"
		);
	}
}

/** The playlists table. */
final class SchemaStepHelper {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "SchemaStepHelper",
			"CREATE TABLE IF NOT EXISTS playlists (_id INTEGER PRIMARY KEY, playlist TEXT NOT NULL, path TEXT, mtime INTEGER NOT NULL DEFAULT 0, num_files INTEGER NOT NULL DEFAULT 0, shuffle_order INTEGER DEFAULT 0, created_at INTEGER, updated_at INTEGER)",
			"CREATE INDEX IF NOT EXISTS playlists_playlist ON playlists(playlist COLLATE NOCASE)"
		);
	}
}

/** Raw files are looked up by path. */
final class RawFilesIndexMigration {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "RawFilesIndexMigration",
			"CREATE INDEX IF NOT EXISTS raw_files_path ON raw_files(path)"
		);
	}
}

/** Raw files by folder. */
final class RawFilesStepHelper {
	static void createIndexes(SQLiteDatabase db) {
		MigrationSteps.exec(db, "RawFilesStepHelper",
			"CREATE INDEX IF NOT EXISTS raw_files_folder_id ON raw_files(folder_id)"
		);
	}
}

/** Tracks of a cue sheet by its folder. */
final class CueStepHelper {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "CueStepHelper",
			"CREATE INDEX IF NOT EXISTS folder_files_cue_folder_id ON folder_files(cue_folder_id)"
		);
	}
}

/** A folder's path without its storage root, which playlists may name it by. */
final class Migration118 {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "Migration118",
			"ALTER TABLE folders ADD COLUMN short_name TEXT"
		);
	}
}

/** A file's whole path, which playlists may name it by. */
final class Migration124 {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "Migration124",
			"ALTER TABLE folder_files ADD COLUMN file_path TEXT",
			"UPDATE folder_files SET file_path=(SELECT path FROM folders WHERE folders._id=folder_files.folder_id)||name",
			"CREATE INDEX IF NOT EXISTS folder_files_file_path ON folder_files(file_path COLLATE NOCASE)"
		);
	}
}

/** Playlist entries keep the folder and name of their file, to be found again after a rescan. */
final class Migration125 {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "Migration125",
			"ALTER TABLE playlist_entries ADD COLUMN folder_path TEXT",
			"ALTER TABLE playlist_entries ADD COLUMN file_name TEXT"
		);
	}
}

/** A second track number (from the file name). */
final class Migration126 {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "Migration126",
			"ALTER TABLE folder_files ADD COLUMN track_number_alt INTEGER NOT NULL DEFAULT 0"
		);
	}
}

/** Bit rates, filled in by the scan that this step requests. */
final class Migration135 {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "Migration135",
			"ALTER TABLE folder_files ADD COLUMN bit_rate INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE raw_files ADD COLUMN bit_rate INTEGER NOT NULL DEFAULT 0"
		);
	}
}

/** When a track was last played to its end. */
final class Migration140 {
	static void run(SQLiteDatabase db) {
		MigrationSteps.exec(db, "Migration140",
			"ALTER TABLE folder_files ADD COLUMN played_fully_at INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE raw_files ADD COLUMN played_fully_at INTEGER NOT NULL DEFAULT 0"
		);
	}

	boolean hasChanges() {
		return false;
	}
}

/** The visualizer preset tables. */
final class Migration145 {
	static void run(SQLiteDatabase db) {
		MilkDbHelper.createTables(db);
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 149: changes nothing that the app reads. */
final class Migration149 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 150: changes nothing that the app reads. */
final class Migration150 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 154: changes nothing that the app reads. */
final class Migration154 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 155: changes nothing that the app reads. */
final class Migration155 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 156: changes nothing that the app reads. */
final class Migration156 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 160: changes nothing that the app reads. */
final class Migration160 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 170: changes nothing that the app reads. */
final class Migration170 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 171: changes nothing that the app reads. */
final class Migration171 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 173: changes nothing that the app reads. */
final class Migration173 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 176: changes nothing that the app reads. */
final class Migration176 {
	static void run(SQLiteDatabase db) {
	}

	boolean hasChanges() {
		return false;
	}
}

/** Step 199: changes nothing that the app reads. */
final class Migration199 {
	static void run(SQLiteDatabase db) {
	}
}

/** Step 207: changes nothing that the app reads. */
final class Migration207 {
	static void run(SQLiteDatabase db) {
	}
}

/** Step 216: changes nothing that the app reads. */
final class Migration216 {
	static void run(SQLiteDatabase db) {
	}
}

/** Step 214: changes nothing that the app reads. */
final class Migration214 {
	static void run(SQLiteDatabase db, Context context) {
	}
}
