/*
 * Runs one search query on its own thread and sends the result back through the service handler.
 * It opens the provider's writable database and selects the listing's own projection followed by
 * five item columns. Each row whose listing returns a URI builder becomes a MediaItem through
 * BrowserService.createItem. Items are playable for deletable entities and browsable otherwise,
 * and all share a group-title hint taken from the entity's title.
 */
package com.lanvobex.audioplayer.data.external;

import app.activity.AppSettings;
import app.BaseBrowser;
import app.activity.DeletableEntity;
import app.activity.Entities;
import app.EntityQuery;
import app.QueryHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import com.lanvobex.utils.Utils;

import java.util.ArrayList;

// Runs one onSearch() query and sends its result
final class QueryThread extends Thread {
  private BrowserService service;
  private EntityQuery query;
  private boolean isAuto;

  /**
   * Answered once, from the service handler, at the end of run.
   */
  final BaseBrowser.Result result;

  QueryThread(BrowserService service, EntityQuery query, boolean isAuto, BaseBrowser.Result result) {
    this.service = service;
    this.query = query;
    this.isAuto = isAuto;
    this.result = result;
  }

  @Override public void run() {
    final SQLiteDatabase db = Utils.requireNonNull(Utils.requireNonNull(service.restProvider).getWritableDatabase());

    ArrayList<MediaBrowserCompat.MediaItem> out = new ArrayList<>(5);

    Entities.Listing entity = Utils.requireNonNull(query.entity);

    final Entities entities = (Entities) entity;

    final String[] projection = entity.getProjection();
    // createItem reads its five columns starting here. With a 3-column projection, id, name, art,
    // extra and data sit at indexes 3 to 7.
    final int offset = projection.length;
    final String[] columns = {entities.getIdColumn(), entities.getNameColumn(), entities.getArtColumn(), entities.getExtraColumn(), entities.getDataColumn()};
    final String[] selection = new String[projection.length + 5];
    System.arraycopy(projection, 0, selection, 0, projection.length);
    System.arraycopy(columns, 0, selection, projection.length, 5);

    Cursor c = QueryHelper.query(db, query, selection);
    if (c != null) {
      MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();
      final Uri albumArtUri = AppSettings.getUriFor(entities);

      final Bundle extras = new Bundle();
      extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", service.getString(((Entities) entity).getTitleResId()));

      final int flags = entity instanceof DeletableEntity ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
      try {
        while (c.moveToNext()) {
          // Column 0 is the first projection column; a null builder skips the row, and createItem
          // gets a null path, so the builder is used unchanged.
          Uri.Builder baseUrl = entity.buildUri(query, c, c.getLong(0));
          if (baseUrl != null) {
            out.add(service.createItem(c, offset, baseUrl, null, b, albumArtUri, flags, extras, isAuto));
          }
        }
      } catch (Throwable t) {
        Log.e("BrowserService", "", t);
      } finally {
        c.close();
      }
    }

    // Posted even when the cursor was null or an exception stopped the loop, so the client always
    // gets a list, possibly empty.
    service.handler.post(new Runnable() {
      @Override
      public void run() {
        result.sendResult(out);
      }
    });
  }
}
