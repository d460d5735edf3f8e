/*
 * Runs on the IntentService's worker thread and rebuilds the preset tables in one transaction.
 * Each source (the presets folder, each zip that the folder walk found, and the compiled-in set)
 * is synced as a container row whose preset rows are made to match the names its native iterator
 * lists. The ids of the containers met are collected, and every other container row is deleted at
 * the end. A throw from an insert rolls all of it back and skips the change notification.
 */
package com.lanvobex.milk.scanner;

import app.activity.PresetAuthority;
import app.activity.PresetFiles;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.lanvobex.audioplayer.SoLoader;
import com.lanvobex.milk.NativePresetNamesIterator;
import com.lanvobex.milk.data.MilkRestProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills the preset tables (com.lanvobex.milk.ACTION_SCAN): the presets in the app's presets folder and its zip files,
 * and the renderer's compiled-in presets, each under its container. Rows of presets and zips that are gone are removed.
 */
public class MilkScanService extends IntentService
{
  /** Container types: the type PresetNowPlaying gives the presets folder, then zips and the compiled-in set. */
  public static final int TYPE_DIR = 20;
  public static final int TYPE_ZIP = 21;
  public static final int TYPE_COMPILED = 22;

  public MilkScanService()
  {
    super("MilkScanService");
  }

  public static ComponentName componentName(Context context)
  {
    return new ComponentName(context, MilkScanService.class);
  }

  /** The container uri PresetNowPlaying uses for a folder; "zip" for a zip file. */
  public static String containerUri(String scheme, String path)
  {
    return new Uri.Builder().scheme(scheme).authority("").path(path).build().toString();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Without the library the native iterators can't be called, so no rows are touched.
    if (!SoLoader.isLoaded())
    {
      Log.e("MilkScanService", "no native library, scan skipped");
      return;
    }
    final Context app = getApplicationContext();
    // The application context's service is tried first; the fallback casts the local provider of
    // the preset authority, which needs that provider to run in this process.
    MilkRestProvider provider = (MilkRestProvider) app.getSystemService("MilkRestProvider");
    if (provider == null)
    {
      final ContentProviderClient client = getContentResolver().acquireContentProviderClient(PresetAuthority.getAuthority());
      provider = (MilkRestProvider) client.getLocalContentProvider();
      client.release();
    }
    final SQLiteDatabase db = provider.getWritableDatabase();
    final File dir = PresetFiles.getDir(this);
    final ArrayList<Long> kept = new ArrayList<>();

    // A failed scan leaves the tables as they were, since nothing commits until
    // setTransactionSuccessful.
    db.beginTransaction();
    try
    {
      String[] zips = new String[0];
      NativePresetNamesIterator it = NativePresetNamesIterator.native_get_dir_names_iterator(dir.getPath(), true);
      if (it != null)
      {
        try
        {
          kept.add(sync(db, containerUri("dir", dir.getPath()), "<default dir>", TYPE_DIR, it));
          // Read after sync has run the folder iterator to its end and before close. When the
          // folder yields no iterator, no zip is scanned and the folder's container isn't kept.
          zips = NativePresetNamesIterator.native_get_found_zips(it.nativeContext);
        }
        finally
        {
          it.close();
        }
      }
      for (String zip : zips)
      {
        it = NativePresetNamesIterator.native_get_zip_names_iterator(zip, null, true);
        if (it != null)
        {
          try
          {
            kept.add(sync(db, containerUri("zip", zip), new File(zip).getName(), TYPE_ZIP, it));
          }
          finally
          {
            it.close();
          }
        }
      }
      it = NativePresetNamesIterator.native_get_compiled_names_iterator(true);
      if (it != null)
      {
        try
        {
          kept.add(sync(db, "compiled:", "<compiled>", TYPE_COMPILED, it));
        }
        finally
        {
          it.close();
        }
      }

      // Containers no longer found go, and their presets with them (milk_preset_containers_trigger).
      final StringBuilder where = new StringBuilder("_id NOT IN (");
      // One placeholder per kept id: ids 3, 7 and 9 give _id NOT IN (?,?,?) with args "3", "7" and
      // "9".
      final String[] args = new String[kept.size()];
      for (int i = 0; i < args.length; i++)
      {
        where.append(i == 0 ? "?" : ",?");
        args[i] = Long.toString(kept.get(i));
      }
      where.append(')');
      db.delete("milk_preset_containers", where.toString(), args);
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
    getContentResolver().notifyChange(PresetAuthority.contentUri, null);
  }

  /** Makes the preset rows of the container match the names listed. Returns the container's _id. */
  private static long sync(SQLiteDatabase db, String uri, String label, int type, NativePresetNamesIterator names)
  {
    long containerId;
    try (Cursor c = db.rawQuery("SELECT _id FROM milk_preset_containers WHERE uri=? LIMIT 1", new String[] {uri}))
    {
      // 0 means no row. Type and label are written only on insert, so an existing container keeps
      // its stored name.
      containerId = c.moveToFirst() ? c.getLong(0) : 0;
    }
    if (containerId == 0)
    {
      final ContentValues cv = new ContentValues();
      cv.put("uri", uri);
      cv.put("uri_extra", "");
      cv.put("type", type);
      cv.put("name", label);
      containerId = db.insertOrThrow("milk_preset_containers", null, cv);
    }

    // Maps each stored fragment to its row id. Listed names are taken out and the rest have
    // vanished: with a and b stored and b and c listed, b stays, c is inserted and a is deleted.
    final HashMap<String, Long> old = new HashMap<>();
    try (Cursor c = db.rawQuery("SELECT _id, fragment FROM milk_presets WHERE parent_id=?", new String[] {Long.toString(containerId)}))
    {
      while (c.moveToNext())
      {
        old.put(c.getString(1), c.getLong(0));
      }
    }
    final String[] nameAndAuthor = new String[2];
    final ContentValues cv = new ContentValues();
    // Seconds, set only on new rows. cv is reused, so it is cleared for each insert.
    final long now = System.currentTimeMillis() / 1000L;
    while (names.hasNext())
    {
      final String fragment = (String) names.next();
      if (old.remove(fragment) == null)
      {
        PresetFiles.parseNameAndAuthor(fragment, nameAndAuthor);
        cv.clear();
        cv.put("parent_id", containerId);
        cv.put("fragment", fragment);
        cv.put("name", nameAndAuthor[0]);
        cv.put("author", nameAndAuthor[1]);
        cv.put("updated_at", now);
        db.insertOrThrow("milk_presets", null, cv);
      }
    }
    for (Long gone : old.values())
    {
      db.delete("milk_presets", "_id=?", new String[] {Long.toString(gone)});
    }
    return containerId;
  }
}
