package app.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.player.data.IdAndPath;

import java.io.File;

/**
 * Album art loading: what an art request asks for and what it got.
 */
public final class ArtLoader {
	private static final String TAG = "ArtLoader";

	/** The web art downloader, made on first use and used by the background executor alone */
	private static ArtDownloader downloader;

	/** One art request: the track's names and the search to run, then the bitmap found and its cache file. */
	public static final class ArtItemState {
		public String artist;
		public String track;
		public String album;
		public int flags;
		public int mediaType;
		public ArtSearch.SearchBase search;
		public Bitmap bitmap;
		public String cacheKey;
	}

	/**
	 * The window's cmd_force_refresh_artwork: searches the web for a library track's art by its tags, caches it in
	 * CacheDir as aa&lt;id&gt; and shows it as the album art while the track plays.
	 */
	public static void forceRefresh(Context context, final IdAndPath item) {
		final Context app = context.getApplicationContext();
		BackgroundExecutor.executor.execute(() -> {
			final ArtItemState state = new ArtItemState();
			try(Cursor c = ((DbProvider)app.getSystemService("__DbAPI")).getReadableDatabase().rawQuery(
					"SELECT artist_tag, title_tag, album_tag, file_type FROM folder_files WHERE _id=?", new String[] { Long.toString(item.id) })) {
				if(!c.moveToFirst()) return;
				state.artist = c.getString(0);
				state.track = c.getString(1);
				state.album = c.getString(2);
				state.mediaType = c.getInt(3);
			}
			state.search = new ArtSearch.SearchRequest();
			// fit inside the notification's art size, as the player's own art
			final BitmapUtils.ResizeOptions opts = new BitmapUtils.ResizeOptions();
			opts.scaleWidth = opts.scaleHeight = app.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
			opts.scaleType = 3;
			try {
				if(downloader == null) downloader = new ArtDownloader(app);
				if(downloader.downloadArt(state, CharBufferUtils.fromString(new File(CacheDir.dir, "aa" + item.id).getPath()), opts, opts) != 0) return;
			} catch(Exception e) {
				Log.e(TAG, "no art for id=" + item.id, e);
				return;
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				final SimpleStateBus bus = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(app, R.id.stateBusServiceId);
				final TitleFormatter tf = bus.getObjectState(R.id.state_current_track);
				if(tf != null && tf.track.path.equals(item.path)) bus.setState(R.id.state_album_art, new ArtWrapper(state.bitmap));
			});
		});
	}
}
