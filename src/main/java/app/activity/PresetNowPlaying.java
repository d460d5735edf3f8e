/*
 * Keeps a provider cursor of presets and the row it is positioned on, and turns uri requests,
 * next-moves, id moves and imports into moves of that cursor. Each public entry point ends in
 * applyResult, which rebuilds currentPreset from the current row through a second join query, but
 * only when the step returned a positive code. updateCursorFor decides whether the cursor can be
 * reused, based on lastUri, mode, sortOrder and a force flag, and loadCursor replaces the old
 * cursor and closes it. Result codes are 1 for success, -5 for an id that is not in the cursor, -6
 * for no usable cursor or a failed save, and -7 for a refused auto move.
 */
package app.activity;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvobex.milk.data.MilkRestProvider;
import com.lanvobex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper for the preset cursor received from the content provider, tracking the current preset.
 */
public final class PresetNowPlaying
{
	//+++ ACCESS

	public SQLiteStatement insertContainerStatement;
	/**
	 * Compiled lazily against the provider's writable database on first use, then reused with
	 * fresh bindings each call.
	 */
	public SQLiteStatement selectContainerStatement;

	public SQLiteStatement selectPresetStatement;

	/**
	 * Owned by this object: closeCursor closes it before loadCursor installs a replacement, and
	 * its last column is read as the row _id when searching.
	 */
	public Cursor cursor;

	/**
	 * Cursor with the details of the current preset, reused via requery.
	 */
	public Cursor presetCursor;

	@NonNull
	private Context appContext;

	@NonNull
	private MilkRestProvider provider;

	@NonNull
	private Thread thread;

	/**
	 * Actual current preset info or null.
	 */
	public PresetInfo currentPreset;

	//--- ACCESS

	//+++ CACHE

	private Uri lastUri;

	/**
	 * Sort order setting the cursor was loaded with, used to detect a changed sort order.
	 */
	private int sortOrder;

	/**
	 * Current adv mode (0 to 3). updateCursorFor commits a new value only after a successful
	 * update, so a failed request leaves the previous mode in place.
	 */
	public int mode;
	//--- CACHE

	//+++ STATE

	private SQLiteStatement insertPresetStatement;
	//--- STATE

	//+++ 	private

	private HashMap<String, String> labelCache;

	/**
	 * A single-element array that is shared by the presetCursor requery and the rawQuery fallback,
	 * so updating element 0 retargets both.
	 */
	private String[] selectionArgs;
	private PackageManager packageManager;
	//--- 	private

	//+++ UTILS
	private static AtomicInteger GENERATION_COUNTER = new AtomicInteger(1);

	/**
	 * The mode value in which sort-order changes do not force a reload, the pos hint is ignored,
	 * and reaching the end of the list re-runs updateCursorFor.
	 */
	private static final int ADVANCED_FILES = 3;

	/**
	 * Generation of the loaded cursor, taken from a process-wide counter.
	 */
	private int generation;
	//--- UTILS

	// Uri of the default presets dir container, built once
	private String defaultDirUri;

	//+++ INITIALIZATION

	public PresetNowPlaying(@NonNull final Context context, final int mode, Thread thread)
	{
		selectionArgs = new String[1];
		labelCache = new HashMap<String, String>(8);

		// Reads the shared counter without incrementing it; only bumpGeneration advances it, so
		// each cursor load or import gets a fresh value from it.
		generation = GENERATION_COUNTER.get();
		this.mode = mode;

		final Context appContext = context.getApplicationContext();
		this.appContext = appContext;
		// Looks the provider up under a custom service name first. Otherwise it takes the
		// in-process provider object from a client, which is released at once because only the
		// provider reference is kept.
		MilkRestProvider provider = (MilkRestProvider)appContext.getSystemService("MilkRestProvider");
		if(provider == null)
		{
			final ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(PresetAuthority.getAuthority());
			provider = (MilkRestProvider)contentProviderClient.getLocalContentProvider();
			contentProviderClient.release();
		}
		this.provider = provider;

		this.thread = thread;

		packageManager = context.getPackageManager();
	}

	//--- INITIALIZATION

	//+++

	private static int parsePos(@NonNull final Uri uri)
	{
		// Returns -1 when pos is absent or unparsable; for example, pos=abc gives -1, which
		// findRowPosition treats as no hint.
		final String sPos = uri.getQueryParameter("pos");
		int pos = -1;
		if(sPos != null)
		{
			try
			{
				pos = Integer.parseInt(sPos);
			}
			catch(final Exception ignored)
			{
			}
		}
		return pos;
	}

	private int updateCursorFor(@NonNull Uri uri, final boolean force)
	{
		int res = 0;
		// A missing or out-of-range adv value (-1) falls back to the current mode, so a plain uri
		// keeps the mode it was given before.
		int adv = PresetAuthority.parseAdvMode(uri);
		if(adv == -1)
		{
			adv = mode; // use the current one
		}
		final boolean advChanged = mode != adv;

		// Only flt and adv remain in the rebuilt query, so a changed pos hint alone does not make
		// the uri differ from lastUri.
		final Uri.Builder builder = buildQueryUri(uri, adv);

		final Uri newUri = builder.build();

		// The cursor is reused only without force, with an unchanged mode, identical path and
		// query, and either the same sort setting or ADVANCED_FILES mode, where sort changes are
		// ignored.
		final boolean useLastCursor = cursor != null && lastUri != null && !force && !advChanged && (sortOrder == Config.Values.milk_presets_sort || mode == ADVANCED_FILES) && newUri.getEncodedPath().equals(lastUri.getEncodedPath()) && TextUtils.equals(newUri.getEncodedQuery(), lastUri.getEncodedQuery());
		if(useLastCursor)
		{
			res = 1;
		}
		else
		{
			res = loadCursor(newUri);

		}
		// Even a reused cursor is moved to the _id in the uri path; a missing _id turns success
		// into -5.
		res = validateCursorPosition(res, uri, adv);

		if(res < 0)
		{
			// fall back to the first row of the current cursor
			final Cursor cursor = this.cursor;
			// If loading failed, this still uses whatever cursor is held, possibly the previous
			// one, and reports success at its first row.
			if(cursor != null && cursor.moveToFirst())
			{
				res = 1;
			}
		}


		if(res > 0)
		{
			// mode and sortOrder are stored only here, so the next reuse check compares against
			// the state of the last successful update.
			mode = adv;
			sortOrder = Config.Values.milk_presets_sort;
		}

		return res;
	}

	private void markPresetPlayed()
	{
		if(currentPreset != null)
		{
			final long id = currentPreset.id;
			// The preset is marked played directly in the provider's database by its _id; nothing
			// happens when no preset is current.
			final SQLiteDatabase db = Utils.notNull(provider.getWritableDatabase());
			PresetHelper.markPlayed(db, id);
		}
	}

	private void bumpGeneration()
	{
		generation = GENERATION_COUNTER.incrementAndGet();
	}

	private int validateCursorPosition(int res, final Uri uri, final int adv)
	{
		// A uri whose last segment yields 0 skips the search and keeps res unchanged.
		final long id = ColumnNames.getLastPathSegmentLong(uri);
		if(res > 0 && id != 0 && cursor != null)
		{
			final int columnCount = cursor.getColumnCount();
			// The position hint is ignored in ADVANCED_FILES mode (the mode being applied).
			final int pos = adv != ADVANCED_FILES ? parsePos(uri) : -1;
			if(!findRowPosition(cursor, columnCount - 1, id, pos))
			{
				res = -5; // invalid _id
			}
		}
		return res;
	}

	private int loadCursor(@NonNull final Uri uri)
	{
		if(uri == null)
		{
			throw new AssertionError();
		}

		int res = 0;
		// An empty result is closed and rejected with -6 before closeCursor runs, so the previous
		// cursor, lastUri and generation stay untouched.
		final Cursor newCursor = provider.query(uri, null, null, null, null);
		if(newCursor == null)
		{
			res = -6; // no cursor is available
		}
		else
		{
			if(newCursor.getCount() == 0)
			{
				res = -6; // no cursor is available (cursor is empty)
				newCursor.close();
			}
			else
			{
				// A fresh cursor starts before the first row; moving to row 0 gives later position
				// checks a valid current row.
				if(newCursor.isBeforeFirst())
				{
					newCursor.moveToFirst();
				}
				closeCursor();

				cursor = newCursor;
				lastUri = uri;

				// Every newly installed cursor gets a new generation, which is later copied into
				// PresetInfo.
				bumpGeneration();
				res = 1; // OK
			}
		}
		return res;

	}

	private static boolean isInsideDir(@NonNull final File dir, @NonNull final File file)
	{
		try
		{
			// Canonical paths resolve ".." and links. The trailing separator keeps a sibling such
			// as presets2 from matching a dir named presets.
			String base = dir.getCanonicalPath();
			if(!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch(final IOException e)
		{
			return false;
		}
	}

	private long currentPresetId()
	{
		return currentPreset != null ? currentPreset.id : 0;
	}

	private long containerId(@NonNull final String containerUri, @NonNull final String containerName)
	{
		long id;
		SQLiteStatement statement = selectContainerStatement;

		if(statement == null)
		{
			// If the select finds no row, it throws SQLiteDoneException, and the catch then
			// inserts the container instead.
			statement = selectContainerStatement = Utils.notNull(provider.getWritableDatabase()).compileStatement("SELECT _id FROM milk_preset_containers WHERE uri=? LIMIT 1");
		}

		statement.bindString(1, containerUri);
		try
		{
			id = statement.simpleQueryForLong();
		}
		catch(final SQLiteDoneException e)
		{
			statement = insertContainerStatement;
			if(statement == null)
			{
				statement = insertContainerStatement = Utils.notNull(provider.getWritableDatabase()).compileStatement("INSERT INTO milk_preset_containers (uri, type, name) VALUES (?, ?, ?)");
			}

			statement.bindString(1, containerUri);
			// Containers created here always get type 20. executeInsert returns the new rowid,
			// which importPreset requires to be non-zero.
			statement.bindLong(2, 20); // container type
			statement.bindString(3, containerName);
			id = statement.executeInsert();
			statement.clearBindings();
		}
		return id;
	}

	/**
	 * Builds the query uri for the given adv mode, keeping only the filter parameter.
	 */
	@NonNull
	private static Uri.Builder buildQueryUri(@NonNull final android.net.Uri uri, final int adv)
	{
		final String flt = uri.getQueryParameter("flt");
		final Uri.Builder builder = ColumnNames.buildUponWithoutFragment(uri);
		// Dropping the whole query also discards pos and any other parameters, leaving only the
		// ones re-added below.
		builder.query(null); // delete the query from Uri and replace with:
		if(!TextUtils.isEmpty(flt))
		{
			builder.appendQueryParameter("flt", flt);
		}
		if(adv != -1)
		{
			builder.appendQueryParameter("adv", Integer.toString(adv));
		}
		return builder;
	}

	private String appLabel(final String pkg)
	{
		String label = "";
		if(!TextUtils.isEmpty(pkg))
		{
			// A resolved label and the fallback are both cached, so a package that cannot be found
			// is looked up only once per instance.
			label = labelCache.get(pkg);
			if(label == null)
			{
				try
				{
					final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
					label = packageManager.getApplicationLabel(applicationInfo).toString();
				}
				catch(PackageManager.NameNotFoundException ignored)
				{
				}
				if(TextUtils.isEmpty(label))
				{
					label = pkg; // fallback
				}
				labelCache.put(pkg, label);
			}
		}
		return label;
	}

	private PresetInfo loadCurrentPreset()
	{
		PresetInfo newPreset;

		final Uri lastUri = this.lastUri;

		if(lastUri != null && this.cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst())
		{
			// Column 0 of the list cursor is taken as milk_presets._id and bound as the join
			// query's single argument.
			final long id = cursor.getLong(0);

			final PresetInfo oldPreset = currentPreset;
			Cursor prc = null;
			selectionArgs[0] = Long.toString(id);
			// The old detail cursor is requeried with the new argument instead of opening a new
			// one. A failed or throwing requery falls through to the rawQuery below.
			if(presetCursor instanceof SQLiteCursor)
			{
				final SQLiteCursor prcSqlite = (SQLiteCursor)presetCursor;
				prcSqlite.setSelectionArguments(selectionArgs);
				try
				{
					if(prcSqlite.requery() && !prcSqlite.isClosed())
					{
						// getCount forces the requeried window to fill now, so a failure shows up
						// inside this try.
						prcSqlite.getCount();
						prc = presetCursor;
					}
				}
				catch(final IllegalStateException ignored)
				{
					Log.e("MilkRestNowPlaying", ignored.getMessage());
				}
			}
			if(prc == null)
			{
				final SQLiteDatabase db = provider.getWritableDatabase();
				prc = presetCursor = db.rawQuery("SELECT milk_preset_containers.uri||milk_preset_containers.uri_extra, milk_preset_containers.name, milk_preset_containers.type, milk_presets.fragment, milk_presets.author, milk_presets.name, milk_presets.rating  FROM milk_presets INNER JOIN milk_preset_containers ON milk_preset_containers._id = milk_presets.parent_id WHERE milk_presets._id=?", selectionArgs);
			}

			if(prc != null && prc.moveToFirst())
			{
				String uri = prc.getString(0);
				if(uri == null)
				{
					uri = "";
				}
				String appPackage = prc.getString(5);
				if(appPackage == null)
				{
					appPackage = "";
				}
				final String name = prc.getString(1);

				// The container name in column 1 is passed through appLabel, which treats it as a
				// package name and falls back to the string itself. The cursor position, count and
				// generation are captured with it.
				newPreset = new PresetInfo(/*_id=*/id, /*contentUri=*/lastUri
						 , uri
						, appLabel(name)
						, prc.getInt(2)
						, prc.getString(3)
						, prc.getString(4)

						, appPackage
						, prc.getInt(6)

						, generation, cursor.getPosition(), cursor.getCount(), sortOrder, mode);
				if(newPreset.equals(oldPreset))
				{
					// When equals reports no change, the previous instance is kept, so an
					// unchanged preset keeps its object identity.
					newPreset = oldPreset; // keep the old instance
				}
			}
			else
			{
				newPreset = null;
			}
		}
		else
		{
			newPreset = null;
		}

		return newPreset;
	}

	/**
	 * Searches in three steps: the current row, then the hinted position, then a full scan from
	 * the start. On a miss the original position is restored. For example, with the cursor on row
	 * 2, the id on row 7 and hint 7, the second step succeeds without a scan.
	 */
	private static boolean findRowPosition(Cursor cursor, final int columnIndex, final long id, final int expectedPosition)
	{
		boolean result = false;

		// A column index beyond the cursor returns false without moving the cursor.
		if(cursor.getColumnCount() <= columnIndex)
		{
		}
		else
		{
			final int currentPos = cursor.getPosition();
			if(currentPos >= 0)
			{
				try
				{
					if(cursor.getLong(columnIndex) == id)
					{
						result = true;
					}
				}
				catch(CursorIndexOutOfBoundsException ignored)
				{
					Log.e("MilkRestNowPlaying", "", ignored);
				}
			}

			if(!result)
			{
				if(expectedPosition != -1)
				{
					try
					{
						if(cursor.moveToPosition(expectedPosition))
						{
							if(cursor.getLong(columnIndex) == id)
							{
								result = true;
							}
						}
						if(!result)
						{
							// Restores the position after a wrong hint; the full scan below starts
							// again from -1 anyway.
							cursor.moveToPosition(currentPos);
						}
					}
					catch(CursorIndexOutOfBoundsException ignored)
					{
						Log.e("MilkRestNowPlaying", "", ignored);
					}
				}
			}

			if(!result)
			{
				try
				{
					cursor.moveToPosition(-1); // move to start to see all the rows
					while(cursor.moveToNext())
					{
						if(cursor.getLong(columnIndex) == id)
						{
							result = true;
							break;
						}
					}
				}
				catch(CursorIndexOutOfBoundsException ignored)
				{
					Log.e("MilkRestNowPlaying", "", ignored);
				}

				if(!result)
				{
					cursor.moveToPosition(currentPos);
				}
			}
		}

		return result;
	}

	//--- 	private implementation

	/**
	 * Updates #currentPreset according to the #cursor (after a move/etc).
	 */
	public final int applyResult(int res)
	{
		// On failure currentPreset is left as it was, not cleared.
		if(res > 0)
		{
			currentPreset = loadCurrentPreset();
		}

		return res;
	}

	//--- 	private implementation

	//+++ 	other public methods

	/**
	 * Moves cursor to the preset with the given _id.
	 * Parameters:
	 * @param id - preset _id
	 * @param hint - hint about its position in cursor (optional or -1)
	 */
	public final int moveToPresetId(final long id, final int hint)
	{
		int res = 0;
		// An id of 0 is reported as -6, like a missing cursor.
		if(cursor != null && id != 0)
		{
			final int idColumnIndex = cursor.getColumnCount() - 1;

			if(!findRowPosition(cursor, idColumnIndex, id, hint))
			{
				res = -5; // invalid _id
			}
			else
			{
				// applyResult(1) rebuilds currentPreset from the row findRowPosition left the
				// cursor on.
				res = applyResult(1);
			}
		}
		else
		{
			res = -6; // no cursor is available
		}

		return res;
	}

	/**
	 * Note. If forReload is true, triggers generation change if mode and lastUri are the same
	 */
	public final int applyUri(final Uri uri, final boolean forReload)
	{
		// forReload is passed as force, so even an identical uri reloads the cursor and bumps the
		// generation.
		final int res = updateCursorFor(uri, forReload);
		return applyResult(res);
	}

	/**
	 * By default the new preset is added into the "<default dir>" container (will be auto-created if needed). Returns > 0 on success.
	 */
	public final int importPreset(@NonNull final String fragment, @NonNull final String presetData)
	{
		int res = -1;

		// Returns -1 without touching files when there is no data or no cursor has been loaded.
		if(!Utils.isEmpty(presetData) && cursor != null)
		{
			final File dir = PresetFiles.getDir(appContext);
			// A fragment such as "../x.milk" resolves outside the presets dir and is rejected with
			// -1.
			if(!isInsideDir(dir, new File(dir, fragment)))
			{
				Log.e("MilkRestNowPlaying", "importPreset bad fragment=" + fragment);
				return res;
			}
			long presetId = 0;
			boolean isNew = false;

			presetId = presetIdByFragment(fragment);

			if(presetId == 0)
			{
				isNew = true;

				// The default container is keyed by a dir: uri built from the presets dir path,
				// and computed once per instance.
				if(defaultDirUri == null)
				{
					Uri.Builder b = new Uri.Builder();
					b.scheme("dir");
					b.authority("");
					b.path(dir.toString());

					defaultDirUri = b.build().toString();
				}

				final String[] authorAndName = new String[2];
				PresetFiles.parseNameAndAuthor(fragment, authorAndName);
				final String author = authorAndName[1];
				final String name = authorAndName[0];

				// no such preset in DB, add it
				try
				{
					// Finds the default container or creates it, so the first import also creates
					// the container row.
					final long containerId = containerId(defaultDirUri, "<default dir>");
					if(containerId != 0)
					{
						SQLiteStatement insertPresetStatement = this.insertPresetStatement;
						if(insertPresetStatement == null)
						{
							insertPresetStatement = this.insertPresetStatement = Utils.notNull(Utils.notNull(provider.getWritableDatabase()).compileStatement("INSERT INTO milk_presets (parent_id, fragment, author, name, updated_at) VALUES(?, ?, ?, ?, ?)"));
						}

						insertPresetStatement.bindLong(/*index=*/1, containerId);

						insertPresetStatement.bindString(2, fragment);
						insertPresetStatement.bindString(3, author);
						insertPresetStatement.bindString(4, name);
						// updated_at is stored in whole seconds since the epoch.
						insertPresetStatement.bindLong(/*index=*/5, System.currentTimeMillis() / 1000L);

						presetId = insertPresetStatement.executeInsert();
					}
				}
				catch(Throwable ignored)
				{
					Log.e("MilkRestNowPlaying", "", ignored);
				}
			}
			if(presetId != 0)
			{
				final File presetFile = new File(dir, fragment);

				boolean saved = false;
				// Writing to a sibling .temp file and renaming it means a failed write never
				// replaces an existing preset file.
				final File tmp = new File(presetFile + ".temp");

				try(FileOutputStream s = new FileOutputStream(tmp); OutputStreamWriter w = new OutputStreamWriter(s, StandardCharsets.UTF_8))
				{
					w.write(presetData);
					saved = true;
				}
				catch(Exception ignored)
				{
					Log.e("MilkRestNowPlaying", "", ignored);
				}
				if(saved)
				{
					res = 1;
					final boolean renamed = tmp.renameTo(presetFile);

					if(renamed)
					{
						// A new generation follows every successful save, even when the cursor is
						// not reloaded.
						bumpGeneration();
						if(!isNew)
						{
							// An existing row is looked up again and selected in the current
							// cursor without requerying it.
							final long presetId2 = presetIdByFragment(fragment);
							res = moveToPresetId(presetId2, -1);
						}
						else if(lastUri != null)
						{
							final Uri uri = lastUri;
							final String flt = uri.getQueryParameter("flt");
							final Uri newUri = PresetHelper.buildPresetUri(uri, presetId, flt);
							// A new row is not in the current cursor, so the last uri is rebuilt
							// for the new _id and reloaded by force.
							res = applyUri(newUri, /*forReload=*/true);
						}
						else
						{
							// no change if no Uri was applied yet
						}
					}
					else
					{
						Log.e("MilkRestNowPlaying", "importPresetAndToIt FAIL to rename presetFile=" + presetFile + " tempFile=" + tmp);
						// A failed rename leaves the old file as it was and removes the temp copy;
						// the DB row inserted above stays.
						tmp.delete();
						res = -6;
					}
				}
				else
				{
					res = -6;
				}
			}
			else
			{
				res = -6;
			}
		}
		return res;
	}

	/**
	 * Moves to the next preset, wrapping around to the first one at the end of the list.
	 */
	public final int moveToNext(final boolean auto)
	{
		int res = -1;
		// Automatic advancing is refused in mode 0 with -7, while a manual call still moves.
		if(auto && this.mode == 0)
		{
			res = -7;
		}
		else
		{
			final Cursor cursor = this.cursor;
			if(cursor != null && !cursor.isClosed())
			{
				final int oldPos = cursor.getPosition();
				int direction = -1;
				if(cursor.moveToNext())
				{
					direction = 1;
				}
				else
				{
					// moveToNext at the end leaves the cursor after the last row, so it is put
					// back before any wrap-around.
					cursor.moveToPosition(oldPos);
				}
				if(direction < 0)
				{
					if(this.mode == ADVANCED_FILES)
					{
						final Uri uri = lastUri;
						final long id = currentPresetId();

						Uri newUri;
						if(id != 0)
						{
							final String flt = uri.getQueryParameter("flt");
							newUri = PresetHelper.buildPresetUri(uri, id, flt);
						}
						else
						{
							// no id
							newUri = uri;
						}
						// At the end of the list in ADVANCED_FILES mode, the list is requested
						// again for the current preset. If this replaces the cursor, the local
						// reference is closed and the check below keeps this result.
						direction = updateCursorFor(newUri, false);
					}

					if(!cursor.isClosed())
					{
						// The wrap-around starts again at the first row of the cursor held in the
						// local variable.
						if(cursor.moveToFirst())
						{
							direction = 1;
						}
						else
						{
							direction = -1;
						}
					}
				}
				res = applyResult(direction);
			}
		}

		return res;
	}

	/**
	 * @param fragment preset file name
	 * @return preset _id or 0
	 */
	public final long presetIdByFragment(final String fragment)
	{
		long id = 0;
		// Empty names and names shorter than 6 characters are never looked up and yield 0.
		if(Utils.isEmpty(fragment))
		{
			// given invalid preset file - none is found
		}
		else if(fragment.length() < 6)
		{
			// too short for a preset file name
		}
		else
		{
			SQLiteStatement selectPresetStatement = this.selectPresetStatement;
			if(selectPresetStatement == null)
			{
				selectPresetStatement = this.selectPresetStatement = Utils.notNull(Utils.notNull(provider.getWritableDatabase()).compileStatement("SELECT _id FROM milk_presets WHERE milk_presets.fragment=?"));
			}

			selectPresetStatement.bindString(1, fragment);

			try
			{
				// SQLiteDoneException means no row matched and leaves id at 0. Any other failure
				// is logged and also gives 0.
				id = selectPresetStatement.simpleQueryForLong();
			}
			catch(SQLiteDoneException ignored)
			{
				// no such preset
			}
			catch(Throwable ignored)
			{
				Log.e("MilkRestNowPlaying", "", ignored);
			}
		}
		return id;
	}

	/**
	 * Closes internal cursor.
	 */
	public final void closeCursor()
	{
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
			// Clearing lastUri with the cursor makes reload a no-op and rules out reuse until the
			// next successful load.
			lastUri = null;
		}
	}

	public final boolean setModeAndReload(final int newMode)
	{
		boolean res = false;
		// Only modes 0 to 3 that differ from the current one are accepted; otherwise nothing
		// reloads and false is returned.
		if(newMode >= 0 && newMode <= ADVANCED_FILES && newMode != mode)
		{
			mode = newMode;
			if(mode == ADVANCED_FILES)
			{
				markPresetPlayed();
			}
			// mode is already updated here, so advChanged is false in updateCursorFor. The new adv
			// value in the query is what makes the uri differ from lastUri when that held the old
			// adv.
			res = reload(/*force=*/false);
		}
		return res;
	}

	public final boolean reload(final boolean force)
	{
		boolean res = false;
		final Uri uri = lastUri;
		if(uri != null)
		{
			final Uri.Builder builder = uri.buildUpon();
			if(currentPreset != null)
			{
				// The current preset's _id is appended to the path so updateCursorFor positions
				// the reloaded cursor on the same preset.
				builder.appendEncodedPath(Long.toString(currentPreset.id));
			}
			builder.clearQuery();
			String param = uri.getQueryParameter("flt");
			if(!TextUtils.isEmpty(param))
			{
				builder.appendQueryParameter("flt", param);
			}
			// adv is always set to the current mode, unlike buildQueryUri, which omits it for -1.
			builder.appendQueryParameter("adv", Integer.toString(mode));
			final Uri newUri = builder.build();
			if(applyUri(newUri, force) > 0)
			{
				res = true;
			}
		}
		return res;
	}

	//--- 	other public methods
}
