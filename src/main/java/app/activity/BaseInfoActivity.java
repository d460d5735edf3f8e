package app.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.SoLoader;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.StateBus;

import java.io.File;

/**
 * The info screen of a track: its tags, read from the file through TagReader, its file (path, format, duration, size)
 * and its play stats from the library. Opened for a library file (the extras "id" and "path", see ExternalLinks.launch)
 * or, without a path, for the player's current track. The subclass makes texts into links (formatText, linkifyText)
 * and acts on the buttons; an action that the window beneath carries out is asked for with runPendingAction, which
 * closes this dialog, and is carried out when its window loses the focus (onFocusChanged).
 */
public abstract class BaseInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BaseInfoActivity";
	/** The characters that separate the names in a tag of several ("Rock; Pop") */
	private static final String NAME_SEPARATORS = ";/,";
	/** A separator with the blanks around it, or the tag's end (see PatternLinker) */
	private static final String SEPARATOR_PATTERN = "\\s*%s\\s*|$";
	/** TagReader: lyrics, audio properties, the album art */
	private static final int SCAN_BITS = 0x10 | 0x20 | 0x200;
	private static final String[] ROW_COLUMNS = { "folder_files.file_type", "folder_files.played_times", "folder_files.played_at" };

	/** The library's play stats of the file */
	public static final class Stats {
		public final int count;
		/** When it was last played (ms), 0 for never */
		public final long lastModified;

		Stats(int count, long lastModified) {
			this.count = count;
			this.lastModified = lastModified;
		}
	}

	/** The load that delivered a meta: told when the screen has taken it, it closes its reader */
	public interface Callback {
		void done();
	}

	protected int mediaType;
	protected String filePath;
	protected long itemId;
	protected TagAndMeta tagMeta;
	/** The player's info of the current track is shown besides the file's tags */
	protected boolean hasExtraInfo;
	protected View rootView;
	/** Shows the player's current track, and follows it on reload */
	private boolean current;
	private TitleFormatter titleFormatter;
	private boolean redirected;
	private Loader loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		itemId = intent.getLongExtra("id", 0);
		filePath = intent.getStringExtra("path");
		current = filePath == null;
		if(current && !loadCurrent()) {
			// nothing to show
			Log.w(TAG, "no track intent=" + intent);
			redirected = true;
			finish();
			return;
		}
		if(!current) {
			mediaType = MediaTypes.detectType(this, filePath);
		}
		setContentView(R.layout.info);
		rootView = findViewById(R.id.info);
		findViewById(R.id.fl_artist).setOnClickListener(this);
		findViewById(R.id.fl_album).setOnClickListener(this);
		if(MediaPaths.isAtPath(filePath)) {
			findViewById(R.id.but_open_in_app).setVisibility(View.VISIBLE);
		}
		reload();
	}

	/** Takes the player's current track; false when there is none */
	private boolean loadCurrent() {
		final TitleFormatter tf = StateBus.Helper.fromContextMainThOrNoop(this, R.id.stateBusServiceId).getObjectState(R.id.state_current_track);
		if(tf == null || tf.track.path == null) {
			return false;
		}
		titleFormatter = tf;
		itemId = tf.track.fileId;
		filePath = tf.track.path;
		mediaType = tf.mediaType;
		return true;
	}

	/** true when onCreate found no track and the screen closes */
	public boolean isRedirected() {
		return redirected;
	}

	/** Reads the track again (the current track anew, if the screen shows it) and shows it */
	public void reload() {
		if(current && !loadCurrent()) {
			return;
		}
		final Loader l = loader = new Loader(getApplicationContext(), itemId, filePath, mediaType, titleFormatter);
		BackgroundExecutor.executor.execute(l);
	}

	/** Closes the dialog; the action asked for is carried out as its window loses the focus (onFocusChanged) */
	public void runPendingAction() {
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		onFocusChanged(hasFocus);
	}

	public void onFocusChanged(boolean hasFocus) {
	}

	/** The text of tv: the file's path, artist or album as the subclass shows it */
	public CharSequence formatText(CharSequence text, TextView tv) {
		return text;
	}

	/** Sets tagText into tagTextView, its names separated by the characters of sectionText linked to the list at uri */
	public void linkifyText(String tagText, TextView tagTextView, String sectionText, String sectionPattern, String linkPattern, Uri uri) {
		tagTextView.setText(tagText);
	}

	/**
	 * Shows what a load read: the tags (meta, null when the file can't be read), the file's size, the player's info tf
	 * (of the current track, else null), the format's name tn and the play stats (null for a file outside the library).
	 */
	public void onMetaLoaded(TagAndMeta meta, long size, TitleFormatter tf, String tn, Stats stats, Callback callback) {
		if(tagMeta != null && tagMeta != meta) {
			tagMeta.close();
		}
		tagMeta = meta;
		hasExtraInfo = tf != null;
		final AppSettings lib = AppSettings.from(this);
		final Track track = tf != null? tf.track : null;

		setText(R.id.fl_title, meta != null? meta.title : track != null? tf.formatTitle(track.title, false) : null);
		final TextView artist = findViewById(R.id.fl_artist);
		artist.setText(formatText(meta != null? meta.artist : track != null? track.artist : null, artist));
		final TextView album = findViewById(R.id.fl_album);
		album.setText(formatText(meta != null? meta.album : track != null? track.album : null, album));
		linkifyText(meta != null? meta.albumArtist : null, (TextView)findViewById(R.id.fl_album_artist), NAME_SEPARATORS, SEPARATOR_PATTERN,
				null, lib.albumArtists.getUri());
		linkifyText(meta != null? meta.genre : null, (TextView)findViewById(R.id.fl_genre), NAME_SEPARATORS, SEPARATOR_PATTERN, null,
				lib.genres.getUri());
		setText(R.id.fl_year, meta != null && meta.year > 0? Integer.toString(meta.year) : null);
		setText(R.id.fl_track, meta != null && meta.getTrack() > 0? Integer.toString(meta.getTrack()) : null);
		final TextView file = findViewById(R.id.fl_file);
		file.setText(formatText(filePath, file));
		setText(R.id.fl_format, meta != null? getString(R.string.info_format, tn, meta.bitrate / 1000, meta.sampleRate, meta.channels,
				Formatter.formatShortFileSize(this, size)) : tn);
		setText(R.id.fl_duration, meta != null? DateUtils.formatElapsedTime(meta.durationMS / 1000) : null);
		callback.done();
	}

	private void setText(int id, CharSequence text) {
		((TextView)findViewById(id)).setText(text);
	}

	@Override
	public void onDestroy() {
		loader = null;
		if(tagMeta != null) {
			tagMeta.close();
		}
		super.onDestroy();
	}

	/** Reads a track's library row and tags on the background executor and hands them to the screen */
	private final class Loader implements Runnable, Callback {
		private final Context context;
		private final long id;
		private final String path;
		private final TitleFormatter tf;
		private int type;
		private TagReader reader;

		Loader(Context context, long id, String path, int type, TitleFormatter tf) {
			this.context = context;
			this.id = id;
			this.path = path;
			this.type = type;
			this.tf = tf;
		}

		@Override
		public void run() {
			Stats stats = null;
			TagAndMeta meta = null;
			try {
				if(id > 0) {
					final Uri uri = ContentUris.withAppendedId(AppSettings.from(context).filesEntity.getUri(), id);
					try(Cursor c = context.getContentResolver().query(uri, ROW_COLUMNS, null, null, null)) {
						if(c != null && c.moveToFirst()) {
							type = c.getInt(0);
							stats = new Stats(c.getInt(1), c.getLong(2));
						}
					}
				}
				if(!MediaTypes.isStream(type) && SoLoader.isLoaded()) {
					reader = new TagReader(context);
					final int res = reader.scan(path, null, type, SCAN_BITS);
					if((res & (TagAndMeta.HAS_TAG | TagAndMeta.HAS_PROPERTIES)) != 0) {
						meta = reader.tagAndMeta.copyAndReset();
					}
				}
			} catch(Throwable th) {
				Log.e(TAG, "path=" + path, th);
			}
			final long size = path.startsWith("/")? new File(path).length() : 0;
			final String tn = meta != null && !Utils.isEmpty(meta.codec)? meta.codec
					: type >= 0 && type < MediaTypes.TYPE_NAMES.length? MediaTypes.TYPE_NAMES[type] : "";
			final TagAndMeta loaded = meta;
			final Stats loadedStats = stats;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(loader != Loader.this || isFinishing()) {
						// a later load or the screen's end came first
						if(loaded != null) loaded.close();
						done();
						return;
					}
					mediaType = type;
					onMetaLoaded(loaded, size, tf, tn, loadedStats, Loader.this);
				}
			});
		}

		@Override
		public void done() {
			if(reader != null) {
				reader.close();
				reader = null;
			}
		}
	}
}
