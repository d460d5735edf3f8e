/*
 * Read-mostly content provider over a preset database: query sends URIs matched by
 * PresetAuthority.presetStore either to compiled-preset queries or to queryPresets, and update
 * writes to milk_presets. The database helper comes from a system service named by
 * setHelperServiceName, which must be called before onCreate; without a name, a new MilkDbHelper
 * is used. Insert and delete do nothing.
 */
package com.lanvobex.milk.data;

import app.activity.ColumnNames;
import app.activity.DbListener;
import app.MilkDbHelper;
import app.activity.PresetAuthority;
import app.PresetQueries;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.utils.Utils;

import java.util.ArrayList;

public class MilkRestProvider extends ContentProvider implements DbListener
{

  private SQLiteOpenHelper dbHelper;

  /**
   * Static, so it applies to every provider instance created after it is set.
   */
  private static String helperServiceName;

//
// LIFECYCLE
//

  @Override
  public boolean onCreate()
  {
    Context context = getContext();
    if (helperServiceName != null)
    {
      Context applicationContext = context.getApplicationContext();
      dbHelper = (SQLiteOpenHelper) applicationContext.getSystemService(helperServiceName);
      // A name that yields no service fails creation with an IllegalStateException that carries
      // the name.
      if (dbHelper == null)
      {
        throw new IllegalStateException(helperServiceName);
      }
    }
    else
    {
      dbHelper = new MilkDbHelper(context);
    }

    return true;
  }

//
// METHODS
//

  @Override
  public String getType(Uri uri)
  {
    return "vnd.android.cursor.item/vnd.lanvobex.milk.row";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;

    int matchType = PresetAuthority.presetStore.match(uri);
    boolean handled = true;
    switch(matchType)
    {
      case 10004:
        cursor = PresetQueries.queryCompiledPresets(db);
        break;

      default:
        handled = false;
    }

    // Only the compiled-presets branch gets a notification URI; a failure there is logged and the
    // cursor is still returned.
    if (handled)
    {
      if (cursor != null)
      {
        try
        {
          cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        catch(Exception e)
        {
          Log.e("MilkRestProvider", "", e);
        }
      }
    }
    else
    {
      // When lim is absent, limit stays null, so queryPresets falls back to the builder's default
      // limit.
      String limit = uri.getQueryParameter("lim"); // optional

      int uriType = PresetAuthority.parseAdvMode(uri);
      // Advanced mode 3 replaces any caller sort order with shuffle_order.
      if (uriType == 3)
      { // Override sort order
        sortOrder = "shuffle_order";
      }

      cursor = queryPresets(db, uri, matchType, projection, selection, selectionArgs, sortOrder, limit);
    }

    return cursor;
  }

  private final static Cursor queryPresets(SQLiteDatabase db, Uri uri, int matchType, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit)
  {
    // Filled by the PresetQueries builders: index 0 is the group-by clause, 1 the default sort
    // order, 2 the default limit.
    String[] queryOut = new String[3]; // groupBy, default sortOrder, default limit

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    ArrayList<String> args = new ArrayList<String>();

    String[] defaultColumn;
    StringBuilder sbFlt = null;
    String encodedFlt = uri.getQueryParameter("flt");
    // An empty flt parameter is treated as absent, so no filter builder is created.
    if (!TextUtils.isEmpty(encodedFlt))
    {
      sbFlt = new StringBuilder();
    }
    else
    {
      encodedFlt = null;
    }

    switch(matchType)
    {
      case 10001:
      {
        defaultColumn = PresetQueries.buildAllQuery(queryBuilder, encodedFlt, sbFlt, args, queryOut);
        break;
      }

      case 10002:
      {
        defaultColumn = PresetQueries.buildIdQuery(uri, queryBuilder, args, queryOut);
        break;
      }

      // Unknown URIs are logged and yield a null cursor, unlike update, which throws for them.
      default:
      {
        Log.e("MilkRestProvider", "", new IllegalArgumentException("Unknown URI " + uri + " match=" + matchType));
        return null;
      }
    }

    if (defaultColumn == null)
    {
      Log.e("MilkRestProvider", "query() defaultColumn == null");
      return null;
    }

    // The builder's filter comes first and the caller's selection is ANDed in parentheses, so a
    // filter a=? plus selection b=1 gives a=? AND (b=1).
    if (sbFlt != null && sbFlt.length() > 0)
    {
      if (selection != null)
      {
        sbFlt.append(" AND (").append(selection).append(')');
      }
      selection = sbFlt.toString();
    }

    // Builder arguments go before the caller's, matching the order of the combined selection; when
    // the builders add none, the caller's selectionArgs pass through unchanged.
    if (args.size() > 0)
    {
      if (selectionArgs != null)
      { // Add optional selectionArgs
        for(String selectionArg: selectionArgs)
        {
          args.add(selectionArg);
        }
      }
      selectionArgs = args.toArray(new String[args.size()]);
    }

    // Caller values win; the builder defaults fill only a null projection, sort order or limit.
    if (projection == null)
    {
      projection = defaultColumn;
    }

    if (sortOrder == null)
    {
      sortOrder = queryOut[1];
    }

    if (limit == null)
    {
      limit = queryOut[2];
    }

    return queryBuilder.query(db, projection, selection, selectionArgs, queryOut[0], null, sortOrder, limit);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] selectionArgs)
  {
    uri = Utils.normalizeUri(uri);

    final int uriType = PresetAuthority.presetStore.match(uri);
    String table;
    final SQLiteDatabase db = getWritableDatabase();

    int count;
    switch(uriType)
    {
      case 10002:
      {
        // The id from path segment 1 always binds the first placeholder, so caller arguments shift
        // right by one: arguments [x] for id 7 become [7, x].
        String finalWhere = "milk_presets._id=?" + (where == null ? "" : " AND (" + where + ")");
        String id = ColumnNames.getPathSegment(1, uri);
        final String[] finalSelectionArgs;
        if (selectionArgs == null || selectionArgs.length == 0)
        {
          finalSelectionArgs = new String[]{ id };
        }
        else
        {
          finalSelectionArgs = new String[selectionArgs.length + 1];
          System.arraycopy(selectionArgs, 0, finalSelectionArgs, 1, selectionArgs.length);
          finalSelectionArgs[0] = id;
        }

        table = "milk_presets";
        count = db.update(table, values, finalWhere, finalSelectionArgs);
        break;
      }

      case 10001:
        table = "milk_presets";
        count = db.update(table, values, where, selectionArgs);
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri + " match=" + uriType);
    }

    // A change notification is sent only when rows changed, no transaction is open on this
    // database, and the ncu query parameter is not 1.
    if (count > 0)
    {
      if (!db.inTransaction())
      {
        if (!"1".equals(uri.getQueryParameter("ncu")))
        {
          getContext().getContentResolver().notifyChange(uri, null);
        }
      }
    }

    return count;
  }

  public static void setHelperServiceName(String name)
  {
    helperServiceName = name;
  }

  @Override
  public final SQLiteDatabase getWritableDatabase()
  {
    return dbHelper.getWritableDatabase();
  }

}
