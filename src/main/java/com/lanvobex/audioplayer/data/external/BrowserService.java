/*
 * Serves the music library to media-browser clients by turning URIs under the library root into
 * relative string media ids and back again, and answering each browse request with a list of
 * MediaItems. onGetRoot picks one of four root ids from the client's hints. onLoadChildren
 * dispatches on that id: for most paths it detaches the result, builds the list on a new thread
 * (loadTabs, loadRoot, loadEntity) and posts sendResult back through handler. Bus messages from
 * onCreate's subscriptions call reloadChildren when lists change, and the track-state message
 * completes a waiting recents request. onCreate must set library and rootPrefix before any id is
 * translated.
 */
package com.lanvobex.audioplayer.data.external;

import app.activity.AppSettings;
import app.BaseBrowser;
import app.CallerInfo;
import app.activity.ColumnNames;
import app.activity.DeletableEntity;
import app.activity.Entities;
import app.activity.Entity;
import app.activity.ListEntity;
import app.EntityQuery;
import app.GenresTable;
import app.ListLoader;
import app.activity.MediaObjectState;
import app.MenuSections;
import app.activity.PlaylistsTable;
import app.activity.PrefsManager;
import app.Refresher;
import app.activity.MediaPaths;
import app.SpecialEntity;
import app.activity.Track;
import app.activity.UriMatch;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Media browser service exposing the library to media clients.
 */
public class BrowserService extends BaseBrowser implements MsgBus.MsgBusSubscriber {

  /**
   * Set in onCreate; queryChildren reads through it, and QueryThread opens its database through
   * it.
   */
  protected RestProvider            restProvider;
  /**
   * Created on the thread that builds the service; every worker-thread loader posts its sendResult
   * through it.
   */
  protected Handler                 handler;

  /**
   * String form of library.rootUri; resolvePath adds it in front of relative ids.
   */
  private String rootPrefix;
  /**
   * Length of rootPrefix; toRelativePath cuts this many characters off an absolute URI.
   */
  private int rootPathLength;

  private AppSettings library;

  private Refresher refresher;

  private MsgBus controlBus;
  private MsgBus msgBus;

  /**
   * Stays StateBus.NOOP when onCreate returns before assigning it, and onDestroy uses it without a
   * null check.
   */
  private StateBus stateBus = StateBus.NOOP;

  /**
   * Guards cachedIcon, which the loader threads started by onLoadChildren can reach at the same
   * time.
   */
  private final Object lock = new Object();

  /**
   * A detached recents result waiting for a track; onBusMsg or the 5-second timeout in loadRecents
   * sends it and clears it.
   */
  protected Result<List<MediaBrowserCompat.MediaItem>> pendingResult;

  public BrowserService() {
    handler = new Handler();
  }

  private String toRelativePath(String s) {
    return s != null && s.length() > rootPathLength ? s.substring(rootPathLength) : "/";
  }

  private Uri currentUri; // Last uri browsed by a car client, reloaded on library changes

  /**
   * Catches any Throwable from the base lookup and logs it. A null return makes every caller treat
   * the client as not being a car client.
   */
  private CallerInfo.Entry getCallerInfoSafely() {
    CallerInfo.Entry info;
    try {
      info = super.getCallerInfo(); // Guards against exceptions from the browser info lookup
    } catch (Throwable t) {
      Log.e("BrowserService", "", t);
      info = null;
    }
    return info;
  }

  /**
   * Shuffle icon, rendered once at the size of the first request that wants it and then reused for
   * every later size.
   */
  private Bitmap cachedIcon;

  // Renders a drawable resource into a square bitmap
  private Bitmap loadIcon(Canvas c, int size, int resId) {
    // Returns null when resId is 0, when the drawable is missing, or when drawing throws.
    Bitmap bmp = null;
    if (resId != 0) {
      try {
        final Drawable d = getDrawable(resId);
        if (d != null) {
          final Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
          c.setBitmap(icon);
          d.setFilterBitmap(true);
          d.setBounds(0, 0, size, size);
          d.draw(c);
          c.setBitmap(null);
          bmp = icon;
        }
      } catch (Throwable bdt) {
        Log.e("BrowserService", "", bdt);
      }
    }
    return bmp;
  }

  /**
   * Appends one playable "all tracks shuffled" item for uri. It returns the canvas because it
   * creates one only when art is wanted and the caller passed null.
   */
  private Canvas addCategoryItem(Canvas c, Uri uri, MediaDescriptionCompat.Builder b, int size, boolean applyAlbumArt, ArrayList<MediaBrowserCompat.MediaItem> out) {
    // Replaces the whole query, not just one key. For example, ".../albums/5?lim=800" becomes
    // ".../albums/5?shf=2" before it is made relative.
    final String urlWithShuffle = uri
        .buildUpon()
        .query(null)
        .appendQueryParameter("shf", Integer.toString(2))
        .toString();

    b.setMediaId(toRelativePath(urlWithShuffle));
    b.setTitle(getString(R.string.all_tracks_shuffled));

    if (applyAlbumArt) {
      // Loaders run on separate threads, so the check-then-render of cachedIcon is kept atomic.
      synchronized (lock) {
        if (cachedIcon == null) {
          if (c == null) {
            c = new Canvas();
          }
          cachedIcon = loadIcon(c, size, R.drawable.misc_playall_shuffled);
        }
        b.setIconBitmap(cachedIcon);
      }
    }
    // The builder is shared with earlier items, so fields left from those items are cleared here.
    b.setSubtitle(null);
    b.setDescription(null);
    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(b.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

    // Cleared after build so the shared builder does not carry this icon onto the caller's next
    // item.
    b.setIconBitmap(null);
    out.add(item);
    return c;
  }

  // Handles both content: (SAF) paths and plain paths
  private String resolvePath(String path) {
    // The inverse of toRelativePath. Content paths are normalized and get no prefix, "/" maps to
    // rootPrefix itself, and any other path is appended to rootPrefix.
    if (MediaPaths.isContentPath(path)) return Utils.normalizeContentPath(path);
    final String rootPrefix = this.rootPrefix;
    return "/".equals(path) ? Utils.requireNonNull(rootPrefix) : rootPrefix + path;
  }

  /**
   * Adds one browsable tab item. The entity's icon attribute index is looked up in the styled
   * array, and a missing attribute gives 0, so loadIcon returns no icon.
   */
  private void addTab(Entities.TopLevel entity, int size, Canvas c, TypedArray ta, ArrayList<MediaBrowserCompat.MediaItem> out,
                      MediaDescriptionCompat.Builder b, Bundle extras) {
    b.setTitle(getString(entity.getTitleResId()));
    b.setIconBitmap(loadIcon(c, size, ta.getResourceId(entity.getIconResId(), 0)));
    b.setMediaId(toRelativePath(entity.getUri().toString()));
    b.setExtras(extras);
    out.add(new MediaBrowserCompat.MediaItem(b.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
  }

  private static boolean isGearhead(String packageName) {
    // A substring match on the package name; a null name counts as not being a car client.
    return packageName != null && packageName.contains("gearhead");
  }

  @Override
  public void onBusMsg(MsgBus msgBus, int what, int arg1, int arg2, Object obj) {
    if (what == R.id.prefs_msg_changed_list_entities) {
       // Placeholder entities cause no reload.
       if (obj instanceof DeletableEntity.Placeholder) {
         // ignored
       } else if (obj instanceof Entities || "settings".equals(obj)) { // Some lists are updated, notify clients to refresh
         String path;
         // Checked in order: AppSettings reloads the root, a genres or playlists table reloads its
         // own node, and a playlist entry reloads the playlists list. The string "settings" and
         // any other Entities fall through to the root.
         if (obj instanceof AppSettings) {
           path = "/";
         } else if (obj instanceof GenresTable || obj instanceof PlaylistsTable) {
           path = toRelativePath(((Entities) obj).getUri().toString());
         } else if (obj instanceof PlaylistsTable.Entry) {
           path = toRelativePath(library.playlists.getUri().toString());
         } else {
           path = "/";
         }
         reloadChildren(path);
       }
    } else if (what == R.id.bus_msg_reload_tab_and_folders) {
      // Reloads the root and, if a car client has browsed somewhere, the node it last opened.
      reloadChildren("/");
      if (currentUri != null) {
        reloadChildren(toRelativePath(currentUri.toString()));
      }
    } else if (what == R.id.bus_obj_state_media) {
      applyState(((MediaObjectState) obj).getPlayback().getQueue()); // The player's new queue
    } else if (what == R.id.bus_msg_state_track) {
      // Read into a local once, then cleared after sending so the same result is never sent twice.
      final Result<List<MediaBrowserCompat.MediaItem>> r = pendingResult;
      if (r != null) {
        sendTrack(r, (Track) obj);
        pendingResult = null;
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    final Application app = Utils.findInContext(this, Application.class);
    // On this early return, library, the buses and the refresher stay null, which is why onDestroy
    // checks controlBus, msgBus and refresher.
    if (app == null) {
      Log.e("BrowserService", "bad application=" + getApplication(), new Exception());
      return;
    }

    setTheme(R.style.MediaTheme);

    library = AppSettings.from(app);

    restProvider = (RestProvider) Utils.requireNonNull(app.getSystemService("__RestProvider"));

    controlBus = MsgBus.Helper.fromContextOrThrow(this, R.id.bus_control);
    msgBus = MsgBus.Helper.fromContextOrThrow(this, R.id.bus_msg);

    // Must be set before toRelativePath or resolvePath run; both depend on these two fields.
    rootPrefix = library.rootUri.toString();
    rootPathLength = rootPrefix.length();

    stateBus = app.getStateBus(R.id.prefs_state);

    // Started with an empty onRefresh body.
    refresher = new Refresher.Task(this) {
      @Override
      public final void onRefresh() {
      }
    };
    refresher.start(true);

    // Subscribes to both buses so onBusMsg receives control messages and state messages.
    controlBus.subscribe(this);
    stateBus.getStateMsgBus().subscribe(this);

    // Announces an unknown client; onGetRoot later posts the real package name on the same message
    // id.
    msgBus.post(R.id.bus_msg_media_client_changed, 0, 0, "__unknown__");

    controlBus.post(R.id.bus_ctl_do_update_projection, 0, 0, null);

    // Applies the current queue at once instead of waiting for the first state message;
    // requireNonNull throws if no media state is stored yet.
    applyState(((MediaObjectState) Utils.requireNonNull(stateBus.getObjectState(R.id.bus_obj_state_media))).getPlayback().getQueue()); // Initial media session state
  }

  @Override
  public void onDestroy() {
    // Unsubscribes before teardown so no bus message reaches a half-stopped service.
    if (controlBus != null) controlBus.unsubscribe(this);
    stateBus.getStateMsgBus().unsubscribe(this);

    if (refresher != null) {
      refresher.stop();
    }

    if (controlBus != null) {
      controlBus.post(R.id.bus_ctl_clear_projection, 0, 0, null);
    }
    if (msgBus != null) {
      msgBus.post(R.id.bus_msg_media_browser_destroyed, 0, 0, null);
    }
    super.onDestroy();
  }

  /**
   * Reads five consecutive columns starting at offset: id, name (title), album (subtitle), extra
   * (description) and art id. A non-null path replaces the builder's path with path/id, so with
   * path "/albums" and id 7 the id ends in "/albums/7". Because the builder is mutated, each call
   * overwrites the previous one. A true noAppName leaves the description unset, and the icon URI
   * is albumArtBaseUrl/artId.
   */
  protected final MediaBrowserCompat.MediaItem createItem(Cursor c, int offset, Uri.Builder baseUrl, String path, MediaDescriptionCompat.Builder b, Uri albumArtBaseUrl, int flags,
                       Bundle extras, boolean noAppName) {
    long id = c.getLong(offset++);
    String name = c.getString(offset++);
    String album = c.getString(offset++);
    String extra = c.getString(offset++);
    long artId = c.getLong(offset++);

    if (path != null) {
      baseUrl.encodedPath(path).appendEncodedPath(Long.toString(id));
    }

    b.setMediaId(toRelativePath(baseUrl.build().toString()));
    b.setTitle(name);
    b.setSubtitle(album);
    if (!noAppName) {
      b.setDescription(extra);
    }
    if (albumArtBaseUrl != null) {
      b.setIconUri(albumArtBaseUrl.buildUpon().appendEncodedPath(Long.toString(artId)).build());
    }
    b.setExtras(extras);
    return new MediaBrowserCompat.MediaItem(b.build(), flags);
  }

  @Override
  public final Root onGetRoot(String clientPackageName, Bundle rootHints) {
    // On Android R and later, the system UI gets a root only while notify_resume is set; returning
    // null refuses the connection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "com.android.systemui".equals(clientPackageName)) {
      if (!TypedPrefs.notify_resume) return null;
    }

    // Without a media session every client is refused.
    if (mediaSession == null) {
      Log.e("BrowserService", "onGetRoot IGNORE as !mediaSession clientPackageName=" + clientPackageName);
      return null;
    }

    final boolean isGearhead = isGearhead(clientPackageName);

    // childrenLimit stays -1 when the client sends no limit hint.
    int childrenLimit = -1, flags = 0;

    if (rootHints != null) {
      childrenLimit = rootHints.getInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", -1);
    }

    // A "recent" hint sets flags to 1, which later selects the "_recents_" root.
    if (rootHints != null && rootHints.getBoolean("android.service.media.extra.RECENT", false)) flags = 1;

    final Bundle extras = new Bundle();

    extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);

    // Because -1 is also 6 or below, a car client that sends no limit still gets the tabs opt-in
    // hint.
    if (isGearhead && childrenLimit <= 6) extras.putBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT", true);

    extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

    try {
      // The grid preference selects browsable style 2; otherwise style 1 is used.
      extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", TypedPrefs.mb_a_grid ? 2 : 1);

      // Bluetooth and the system UI never set the flag. The first other client sets it, and
      // prefs.apply stores it.
      if (!TypedPrefs.send_mediasession_q && !Utils.matchesPackage(clientPackageName, "com.android.bluetooth") && !"com.android.systemui".equals(clientPackageName)) {
        // Enabled on the first connection of a regular media client
        TypedPrefs.send_mediasession_q = true;

        PrefsManager prefs = (PrefsManager) getApplicationContext().getSystemService("TypedPrefsManager");
        prefs.apply();
      }
    } catch (Throwable e) {
      Log.e("BrowserService", "", e);
    }

    // The first match wins. A recent request gives "_recents_", a limit of 1 to 6 gives "_tabs_",
    // a car client without such a limit gives "_old_auto_", and every other client gets "/". For
    // example, a car client with limit 4 gets tabs, and one with no limit gets the old auto root.
    String rootId;
    if (flags == 1) {
      rootId = "_recents_";
    } else if (childrenLimit > 0 && childrenLimit <= 6) {
      rootId = "_tabs_";
    } else if (isGearhead) {
      rootId = "_old_auto_";
    } else {
      rootId = "/";
    }

    Root r = new Root(rootId, extras);

    // msgBus is still null when onCreate returned early, so a no-op bus is used instead.
    if (msgBus == null) {
      msgBus = MsgBus.Helper.fromContextOrNoop(this, R.id.bus_msg);
    }
    msgBus.post(R.id.bus_msg_media_client_changed, 0, 0, clientPackageName);

    return r;
  }

  /**
   * The library tab always comes first; the other tabs fill the slots left by the children limit.
   * childIdx starts at limit - 1, and each check post-decrements it whether or not that tab's bit
   * is set. With limit 4, childIdx goes 3, 2, 1, so playlists, albums and folders can all appear.
   * With limit 2 only playlists can. Without hints only the library tab is sent.
   */
  protected final void loadTabs(int size, Result<List<MediaBrowserCompat.MediaItem>> result, Bundle rootHints) {
    final Canvas c = new Canvas();

    final int library_lists = TypedPrefs.library_lists;

    final TypedArray ta = obtainStyledAttributes(R.styleable.LibraryIcons);
    ArrayList<MediaBrowserCompat.MediaItem> out = new ArrayList<>();

    final MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();

    final Bundle extras = new Bundle();
    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", TypedPrefs.mb_a_grid ? 2 : 1);
    extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", TypedPrefs.mb_a_grid ? 2 : 1);
    addTab(Utils.requireNonNull(library), size, c, ta, out, b, extras);
    int childIdx = -1;
    if (rootHints != null) {
      // The library tab takes the first slot.
      childIdx = rootHints.getInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", -1) - 1;
    }
    if (childIdx-- > 0 && (library_lists & 0x200) != 0) addTab(library.playlists, size, c, ta, out, b, extras);
    if (childIdx-- > 0 && (library_lists & 8) != 0) addTab(library.albums, size, c, ta, out, b, extras);
    if (childIdx > 0 && (library_lists & 4) != 0) addTab(library.folders, size, c, ta, out, b, extras);

    ta.recycle();

    // Runs on a worker thread, so the reply is posted to handler.
    handler.post(new Runnable() { @Override public void run() { result.sendResult(out); } });
  }

  /**
   * Builds the root list: a shuffle item first, then three extra tabs for the old car root, then
   * each menu section whose mask shares a bit with library_lists. hasPermission is true for "/"
   * and false for "_old_auto_".
   */
  protected final void loadRoot(int size, Result<List<MediaBrowserCompat.MediaItem>> result, boolean isGearhead, boolean hasPermission) {
    final Canvas c = new Canvas();

    final int library_lists = TypedPrefs.library_lists;
    final MenuSections.Section[] sections = library.menu.sections;

    final TypedArray ta = obtainStyledAttributes(R.styleable.LibraryIcons);
    final ArrayList<MediaBrowserCompat.MediaItem> out = new ArrayList<>();

    final MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();

    final Bundle extras = new Bundle();
    extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
    extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", TypedPrefs.mb_a_grid ? 2 : 1);

    // The shuffle item gets its icon only while mb_a_aa_cats is on.
    addCategoryItem(c, library.filesEntity.getUri(), b, size, TypedPrefs.mb_a_aa_cats, out);
    // Artists, genres and playlists appear only when bits 0x4000, 0x1000 and 0x200 of
    // library_lists are set, respectively.
    if (isGearhead && !hasPermission) { // Old auto root also lists artists, genres and playlists
      if ((library_lists & 0x4000) != 0) addTab(library.artists, size, c, ta, out, b, extras);
      if ((library_lists & 0x1000) != 0) addTab(library.genres, size, c, ta, out, b, extras);
      if ((library_lists & 0x200) != 0) addTab(library.playlists, size, c, ta, out, b, extras);
    }

    for (int i = 0; i < sections.length; i++) {
      final MenuSections.Section section = sections[i];
      // Without permission, local and remote deletable sections and the playlists table are
      // skipped even if their mask bit is set.
      if (!hasPermission && (section.entity instanceof DeletableEntity.Local
          || section.entity instanceof DeletableEntity.Remote
          || section.entity instanceof PlaylistsTable)
      ) continue; // Hidden for the old auto root

      if ((section.mask & library_lists) != 0) {
        b.setMediaId(toRelativePath(section.entity.getUri().toString()));
        b.setTitle(getString(section.entity.getTitleResId()));
        b.setIconBitmap(loadIcon(c, size, ta.getResourceId(section.entity.getIconResId(), 0)));
        b.setExtras(extras);
        out.add(new MediaBrowserCompat.MediaItem(b.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
      }
    }

    ta.recycle();

    handler.post(new Runnable() { @Override public void run() { result.sendResult(out); } });
  }

  /**
   * Always sends exactly one playable item, straight from the calling thread. A null track gives
   * the placeholder id "___empty" with an empty media URI.
   */
  protected final void sendTrack(Result<List<MediaBrowserCompat.MediaItem>> result, Track track) {
    final MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();
    final int flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

    ArrayList<MediaBrowserCompat.MediaItem> out = new ArrayList<>();

    if (track != null) {

      b.setMediaId(toRelativePath(track.getUriBuilder().build().toString()));
      // The title and the two-line subtitle come from format strings in the resources.
      b.setTitle(track.formatTitle(getString(R.string.queue_default_format_title), AppSettings.Settings.title_filename));
      b.setSubtitle(track.formatSubtitle(getString(R.string.queue_default_format_subtitle_line1), getString(R.string.queue_default_format_subtitle_line2)));
      final Uri artBaseUrl = AppSettings.getUriFor(library.filesEntity);
      // Art is the files entity's art base URI followed by the track's fileId.
      if (artBaseUrl != null) b.setIconUri(artBaseUrl.buildUpon().appendEncodedPath(Long.toString(track.fileId)).build());
    } else {

      b.setMediaId("___empty");
      b.setMediaUri(Uri.EMPTY);
      b.setTitle(getString(R.string.nowplaying_no_track));
      b.setSubtitle("...");
    }

    out.add(new MediaBrowserCompat.MediaItem(b.build(), flags));

    result.sendResult(out);
  }

  /**
   * Decides which child query to run, with what flags and art, from the entity's class and the top
   * four bits of the match code. Most branches first add a shuffle item. The query then runs with
   * a "lim" cap, and the list is posted through handler.
   */
  protected final void loadEntity(Entities entity, int type, Uri origUri, int size, Result<List<MediaBrowserCompat.MediaItem>> result, boolean isAuto) {
    ArrayList<MediaBrowserCompat.MediaItem> out = new ArrayList<>();

    // Stored so bus_msg_reload_tab_and_folders can reload the node a car client has open.
    if (isAuto) currentUri = origUri; // Used on DB updates

    Uri.Builder b = origUri.buildUpon();

    MediaDescriptionCompat.Builder descrBuilder = new MediaDescriptionCompat.Builder();

    String path = origUri.getEncodedPath();

    boolean sendChildren = true;

    int maxTracks = isAuto ? 400 : 800; // Lower limit for car clients

    Entities childEntity;
    boolean useTrackArt;
    int flags;

    // The two SpecialEntity classes take the folder-hierarchy branch below.
    if (!(entity instanceof SpecialEntity) && !(entity instanceof SpecialEntity.Alt)) {
      // Deletable entities list their own rows as playable tracks, with track art, after the
      // shuffle item.
      if (entity instanceof DeletableEntity) {
        addCategoryItem(null, origUri, descrBuilder, size, TypedPrefs.mb_a_aa_cats, out);
        useTrackArt = true;
        flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        childEntity = entity;
      } else if (entity instanceof ListEntity.CategoryEntity) {
        // Only the top nibble of the match code selects the case. 0x10000000 lists browsable
        // children capped at 800 even for cars, 0x30000000 opens a single category, and any other
        // value lists plain children with flags 0.
        final int kind = 0xf0000000 & type;
        if (kind == 0x10000000) {
          addCategoryItem(null, origUri, descrBuilder, size, TypedPrefs.mb_a_aa_cats, out);
          maxTracks = 800;
          useTrackArt = false;
          flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
          childEntity = entity;
        } else if (kind == 0x30000000) {
          // groupId stays 0 unless the entity is Grouped.
          final long categoryId = entity.parseId(origUri);
          long groupId = 0;
          if (entity instanceof Entities.Grouped) {
            groupId = ((Entities.Grouped) entity).parseGroupId(origUri);
          }

          Uri categoryUri;
          if (entity instanceof Entities.Nested) {
            final Entities.Nested nestedEntity = (Entities.Nested) entity;
            final Entities.Grouped groupEntity = nestedEntity.getGroupEntity();

            // A browsable link into the category with group 0; its children are the groups.
            final Uri childUri = ((ListEntity.CategoryEntity) entity).buildCategoryUri(categoryId, 0, -1).build();

            // The "shuffled" item of the whole category goes first, then a browsable item for its groups
            categoryUri = nestedEntity.buildSpecialUri(categoryId, -1).build();
            path = categoryUri.getEncodedPath();
            childEntity = Utils.requireNonNull(nestedEntity.getGroupEntity());
            addCategoryItem(null, categoryUri, descrBuilder, size, TypedPrefs.mb_a_aa_cats, out);
            descrBuilder.setMediaId(toRelativePath(childUri.toString()));
            descrBuilder.setTitle(getString(groupEntity.getLabelResId()));
            descrBuilder.setSubtitle(null);
            descrBuilder.setDescription(null);
            out.add(new MediaBrowserCompat.MediaItem(descrBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            useTrackArt = false;
            flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
          } else {
            // A flat category lists the files entity's tracks as playable items, with track art.
            final ListEntity.CategoryEntity categoryEntity = (ListEntity.CategoryEntity) entity;
            categoryUri = categoryEntity.buildCategoryUri(categoryId, groupId, -1).build();
            path = categoryUri.getEncodedPath();
            childEntity = categoryEntity.getFilesEntity();
            addCategoryItem(null, categoryUri, descrBuilder, size, TypedPrefs.mb_a_aa_cats, out);
            useTrackArt = true;
            flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
          }

          // Update b for queryChildren()
          b = categoryUri.buildUpon();
          origUri = categoryUri;
        } else {
          useTrackArt = false;
          flags = 0;
          childEntity = entity;
        }
      } else {
        useTrackArt = false;
        flags = 0;
        childEntity = entity;
      }
    } else { // All Tracks
      // An id of 0 in the first folder segment falls back to root_hier_id when that setting is
      // non-zero.
      long id = ColumnNames.getPathSegmentLong(1 /* first /folders */, origUri);
      if (id == 0 && AppSettings.Settings.root_hier_id != 0) {
        id = AppSettings.Settings.root_hier_id;
      }
      final int hierLimit = isAuto ? 200 : 800;
      // encodedQuery("") clears any existing query before "lim" is added; cars get 200 entries,
      // other clients 800.
      Uri subtreeUri = Utils.requireNonNull(library.folders.buildUri(id)).encodedQuery("").appendQueryParameter("lim", Integer.toString(hierLimit)).build();

      final Uri albumArtUri = TypedPrefs.mb_a_aa_cats ? AppSettings.getUriFor(library.folders) : null;
      path = "folders_hier";
      childEntity = library.folders;
      addCategoryItem(null, subtreeUri, descrBuilder, size, TypedPrefs.mb_a_aa_cats, out);

      // The folder hierarchy is queried here, before sendChildren is decided, and its entries use
      // the literal path "folders_hier".
      queryChildren(subtreeUri, childEntity, b, descrBuilder, "folders_hier", albumArtUri, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE, out, isAuto);
      // A non-zero id also lists that folder's files as playable tracks; with id 0 only the
      // hierarchy is sent.
      if (id != 0) {
        subtreeUri = library.folders.buildCategoryUri(id, 0, -1).build();
        path = subtreeUri.getEncodedPath();
        b = subtreeUri.buildUpon();
        childEntity = library.folderFiles;
        flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        sendChildren = true;
      } else {
        sendChildren = false;
        flags = 0;
      }
      useTrackArt = true;
      origUri = subtreeUri;
    }
    if (sendChildren) {
      // Track lists use the track-art preference and others the category-art preference; a null
      // URI means items get no icon.
      final Uri albumArtUri = (useTrackArt ? TypedPrefs.mb_a_aa_tracks : TypedPrefs.mb_a_aa_cats) ? AppSettings.getUriFor(childEntity) : null;
      // Replaces the whole query, for example giving "?lim=400" for a car client.
      final Uri uri = origUri.buildUpon().encodedQuery("").appendQueryParameter("lim", Integer.toString(maxTracks)).build();
      queryChildren(uri, childEntity, b, descrBuilder, path, albumArtUri, flags, out, isAuto);
    }
    handler.post(new Runnable() { @Override public void run() {  result.sendResult(out); } });
  }

  /**
   * The five projection columns match the order in which createItem reads them. The fifth is the
   * data column for Branch entities and the id column otherwise. A null cursor adds nothing, an
   * exception keeps the items added so far, and isAuto is passed as noAppName, so car clients get
   * no description.
   */
  private void queryChildren(Uri uri, Entities entity, Uri.Builder b, MediaDescriptionCompat.Builder descrBuilder, String path, Uri albumArtUri, int flags, List<MediaBrowserCompat.MediaItem> out, boolean isAuto) {
    final String[] projection = {entity.getIdColumn(), entity.getNameColumn(), entity.getArtColumn(), entity.getExtraColumn(),
        entity instanceof Entities.Branch ? entity.getDataColumn() : entity.getIdColumn()};

    Cursor c = restProvider.query(uri, projection, null, null, null);

    if (c != null) {
      try {
        while (c.moveToNext()) {
          out.add(createItem(c, 0, b, path, descrBuilder, albumArtUri, flags, null, isAuto));
        }
      } catch (Throwable t) {
        Log.e("BrowserService", "uri=" + uri, t);
      } finally {
        c.close();
      }
    }
  }

  private void loadRecents(Result<List<MediaBrowserCompat.MediaItem>> result) {
    try {
      // When a track state is already stored, the reply goes out at once.
      Track recentTrack = (Track) stateBus.getObjectState(R.id.bus_obj_state_track);
      if (recentTrack != null) {
        sendTrack(result, recentTrack);
      } else {
        // Sent later on the track state message, or empty after the timeout
        result.detach();
        pendingResult = result;
        // After 5000 ms the waiting result gets the placeholder item, unless onBusMsg has already
        // answered it and cleared pendingResult.
        handler.postDelayed(new Runnable() { @Override public void run() {
          if (pendingResult != null) {
            sendTrack(result, null);
            pendingResult = null;
          }
        }}, 5000);
      }
    } catch (Throwable t) {
      Log.e("BrowserService", t.getMessage());
      // Any failure answers with a null list.
      result.sendResult(null);
    }
  }

  @Override
  public final void onLoadChildren(String path, Result<List<MediaBrowserCompat.MediaItem>> result) {
    // Get the caller info
    final CallerInfo.Entry info = getCallerInfoSafely();
    // A null caller info counts as a non-car client.
    final boolean isGearhead = info != null && isGearhead(info.getPackageName());
    if (result == null) {
      Log.e("BrowserService", "onLoadChildren FAIL !result");
      return;
    }
    Bundle rootHints = null;
    try {
      rootHints = getRootHints();
    } catch (Throwable t) {
      Log.e("BrowserService", "", t);
    }
    // The default is 64, and a car icon-size hint is doubled. A hint of 96 gives 192, and hints
    // without the key give 128 because the default 64 is shifted too.
    int size = 64;
    if (rootHints != null) {
      size = rootHints.getInt("com.google.android.gms.car.media.BrowserIconSize", size) << 1;
    }

    // The first four ids are the roots chosen by onGetRoot. Every branch except recents detaches
    // the result and builds the list on a new thread.
    if ("_recents_".equals(path)) {
      loadRecents(result);
    } else if ("_tabs_".equals(path)) {
      result.detach();
      final int sizeCopy = size;
      final Bundle rootHintsCopy = rootHints;
      new Thread() { @Override public void run() {
        loadTabs(sizeCopy, result, rootHintsCopy);
      }}.start();
    } else if ("_old_auto_".equals(path)) {
      result.detach();
      final int sizeCopy = size;
      final boolean isGearheadCopy = isGearhead;
      new Thread() { @Override public void run() {
        loadRoot(sizeCopy, result, isGearheadCopy, false);
      }}.start();
    } else if ("/".equals(path)) {
      result.detach();
      final int sizeCopy = size;
      final boolean isGearheadCopy = isGearhead;
      new Thread() { @Override public void run() {
        loadRoot(sizeCopy, result, isGearheadCopy, true);
      }}.start();
    } else {
      // Any other id is resolved back to a URI and matched against the library. Only Entities
      // other than AppSettings are loaded; no match, another kind of entity, or an exception
      // answers null.
      try {
        final Uri uri = Uri.parse(resolvePath(path));
        if (uri != null) {
          final UriMatch match = library.findMatch(uri);
          if (match != null) {
            final Entity entity = (Entity) match.getEntity();
            if (entity instanceof Entities && !(entity instanceof AppSettings)) {
              result.detach();
              final int sizeCopy = size;
              final boolean isGearheadCopy = isGearhead;
              new Thread() { @Override public void run() {
                loadEntity((Entities) entity, match.getCode(), uri, sizeCopy, result, isGearheadCopy);
              }}.start();
              return;
            }
          }
        }
        result.sendResult(null);
      } catch (Throwable e) {
        result.sendResult(null);
      }
    }
  }

  @Override
  public final void onRefreshChildren(String path, Result<List<MediaBrowserCompat.MediaItem>> result) {
    // Caller-lookup errors are only logged; the request is then handled exactly like
    // onLoadChildren.
    try {
      final CallerInfo.Entry info = getCallerInfoSafely();
      if (info != null) {
        isGearhead(info.getPackageName());
      }
    } catch (Throwable t) {
      Log.e("BrowserService", t.getMessage());
    }
    onLoadChildren(path, result);
  }

  @Override
  public final void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
    final CallerInfo.Entry info = getCallerInfoSafely();
    final boolean isGearhead = info != null && isGearhead(info.getPackageName());

    // The query is built from extras when present, otherwise from the query string; a null query
    // answers with an empty list.
    EntityQuery q = ListLoader.create(this, Utils.requireNonNull(library), extras != null ? extras : query);
    if (q == null) {
      result.sendResult(new ArrayList());
    } else {
      result.detach();
      new QueryThread(this, q, isGearhead, result).start();
    }
  }

  @Override
  public final void onLoadItem(final String itemId, final Result<MediaBrowserCompat.MediaItem> result) {
    // Delegates to the base class unchanged.
    super.onLoadItem(itemId, result);
  }
}
