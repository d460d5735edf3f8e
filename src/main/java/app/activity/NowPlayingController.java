/*
 * Tracks what is playing: a category cursor and a files cursor loaded from the content provider,
 * the current Track built from the files cursor's row, and the list state saved in shared
 * preferences. Navigation methods (next, prev, toPos, the category moves and toUri) move one of
 * the cursors or reload lists through toUriCore and loadFilesCursorAndSetState, then call
 * updateCurrentTrack to rebuild the Track from a cached per-entity track cursor. Each newly set
 * files list bumps a serial number, so holders of a Track can tell list states apart. postCreate
 * must run before navigation because it opens the writable database and compiles the statements
 * the other methods use; release closes them again. A pending queue can take over playback at
 * points chosen by preferences, and the list state is stored so it can be restored when the queue
 * ends.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the now playing state: the category and files cursors, the current track and its persistence.
 */
public final class NowPlayingController implements MediaPaths.Listener {
	/**
	 * Serial counter; incremented each time now playing state is being replaced with
	 * a different one.
	 */
	private static final AtomicInteger sNPSerialCounterAtomic = new AtomicInteger(1);
	/**
	 * Static, so every Track built by any instance takes a distinct value through getAndIncrement,
	 * even when two tracks are otherwise equal.
	 */
	protected static final AtomicInteger mNextTrackSerial = new AtomicInteger(1);

	/**
	 * Holds the stored list state under "id", "posHint", "uri" and "shf", and the queue state
	 * under separate "q_" keys, so leaving the queue can restore the list.
	 */
	private final SharedPreferences mNpSharedPrefs;

	/**
	 * Receives queue statistics and reshuffle notices; exitQueueImpl posts its statistics on the
	 * application bus instead.
	 */
	private final MsgBus mPlayerMsgBus;

	/**
	 * Read by next and prev: 1 wraps or reshuffles at the list end, 2 lets an automatic advance
	 * continue into the next category, and 3 with an automatic advance returns 3 without moving.
	 */
	private int mRepeat;

	/**
	 * Created in initSql and set to null by release; reads tags from the file for rows whose flags
	 * column is zero and for raw files.
	 */
	protected TrackMetaProcessor mTrackMetaProcessor;

	/**
	 * Compiled in initSql; stamps played_at with the current wall clock time in
	 * updateTrackPlayedAtAsNeeded.
	 */
	private SQLiteStatement mUpdatePlayedAtSt;

	/**
	 * Compiled lazily by its getter; writes only last_pos, for tracks not played far enough to
	 * count as fully played.
	 */
	private SQLiteStatement mUpdateLastPosNoPlayedFullyAtSt;
	/**
	 * Compiled in initSql, unlike the lazy last_pos statements; also increments played_times.
	 */
	private SQLiteStatement mUpdatePlayedTimesAndLastPosSt;

	/**
	 * Writable database of the provider
	 */
	private SQLiteDatabase mDb;

	/**
	 * Compiled on first use by getUpdateDurationSt and closed in release.
	 */
	private SQLiteStatement mUpdateDurationSt;
	private SQLiteStatement mUpdateLastPosSt;
	/**
	 * REPLACE with the fixed _id -2, so each raw file overwrites the same row that the fake files
	 * cursor points at.
	 */
	private SQLiteStatement mRawFileSt;
	/**
	 * Counts queue entries whose file was last played before the entry was added, that is, entries
	 * not yet played from the queue.
	 */
	private SQLiteStatement mQueueUnplayedCountSt;

	/**
	 * Obtained through getSystemService with a custom name; the constructor fails fast when it is
	 * absent.
	 */
	protected final RestProvider mContentProvider;

	/**
	 * Passed to saveSortKey for memorized lists; every statement left in it is closed by release.
	 */
	private final StatementCache mStatementCache = new StatementCache();

	/**
	 * Category rows with the category id in column 0 and an optional order key in column 1; null
	 * when the list has no parent category list.
	 */
	private Cursor mCatCursor;
	/**
	 * The entity the caller asked for, as opposed to mActualLoadedFilesEntity, which differs in
	 * shuffle-all where the whole library list is loaded.
	 */
	private FilesEntity mFilesEntity;
	/**
	 * The prepared uri of the requested list; storeNP saves it, and next rebuilds a reshuffle
	 * request from it.
	 */
	private Uri mFilesUri;
	/**
	 * The uri that was actually queried; it becomes Track.listUri and is compared against the
	 * stored state track.
	 */
	private Uri mActualLoadedFilesListUri;
	/**
	 * Its position is the current track; the last column carries the entry id when the loaded
	 * entity has an entry column.
	 */
	private Cursor mFilesCursor;

	/**
	 * Single holder reused by getCurrentTrack and setRepeatMode for the next track info.
	 */
	private final PrefetchInfo mPrefetchInfo = new PrefetchInfo();

	private Track mCurrentTrack;
	/**
	 * Memorized list metadata loaded with the list; gives the memorized position and the
	 * restorePos flag.
	 */
	private ListEntity.ListMeta mListMeta;

	/**
	 * Next track text refreshed by setRepeatMode; cleared whenever the current track changes.
	 */
	private String mMetaTrackInfo;
	/**
	 * One cached track cursor per files entity type index, requeried with new selection arguments
	 * instead of reopened.
	 */
	private final Cursor[] mTrackCursors = new Cursor[3];
	/**
	 * Shared single-element selection argument array, refilled before each track cursor query or
	 * requery.
	 */
	private final String[] mTrackCursorOneArg = new String[1];
	/**
	 * Shared by the next track info text and the duration info text; each user resets its length
	 * first.
	 */
	private final StringBuilder mStringBuilder = new StringBuilder();

	/**
	 * Set while a single file outside of the library is playing
	 */
	private boolean mRawFileMode;

	/**
	 * One row holding -2, the same id the raw_files row is written with, so the raw mode files
	 * cursor has a current row.
	 */
	private MatrixCursor mFakeFilesCursor;

	/**
	 * Labels of the neighbouring categories, copied into every Track built from the list.
	 */
	private String mPrevCategoryLabel;
	private String mNextCategoryLabel;

	private final Context mContext;
	/**
	 * Supplies the library entities, their uris, the uri authority and the uri matcher.
	 */
	final AppSettings mRestLibrary;
	/**
	 * Shuffle mode in the range 0 to 4 as accepted by extractShuffle; changed only by
	 * commitShuffle.
	 */
	private int mShuffle;
	/**
	 * Entity and uri of the parent category list; replaced only when toUriCore loads a new
	 * category cursor.
	 */
	private CategoryUriMatch mCatUriMatch;
	/**
	 * Copied into every Track; replaced through incNPSerial or, once after a restart, by
	 * forceNPSerial.
	 */
	private int mNPSerialId;
	private final MediaPaths.SafResolver mSafCtx;
	/**
	 * Set when the queue has unplayed entries; startQueueImpl and both queue end paths clear it.
	 */
	private boolean mHasPendingQueue;

	/**
	 * No database work happens here; the statements and mDb come from postCreate, which must be
	 * called before navigation.
	 */
	public NowPlayingController(Context context, AppSettings restLibrary, Track initialTrack,
			MsgBus playerMsgBus, MediaPaths.SafResolver safCtx) {
		mContext = context.getApplicationContext();
		mRestLibrary = restLibrary;
		mShuffle = 0;
		mRepeat = 0;
		mCurrentTrack = null;
		mMetaTrackInfo = null;
		// Takes the shared counter's current value without incrementing; the first loaded list
		// increments it.
		mNPSerialId = sNPSerialCounterAtomic.get();
		mContentProvider = (RestProvider)Utils.requireNonNull(context.getSystemService("__RestProvider"));
		mNpSharedPrefs = Utils.requireNonNull(mContext.getSharedPreferences("NowPlaying", PrefsManager.getMode()));

		mCatUriMatch = restLibrary.categoryUriMatch;
		// Kept until the first Track is built, so a state restored after a restart can keep its
		// old serial.
		mLastStoredStateTrack = initialTrack;
		mPlayerMsgBus = playerMsgBus;
		mSafCtx = safCtx;

		// Starts as the library files entity so the entry column check has an entity before any
		// list is loaded.
		mActualLoadedFilesEntity = restLibrary.filesEntity;
	}

	/**
	 * Decides whether the files cursor's last column holds an entry id and which cached track
	 * cursor slot is used.
	 */
	private FilesEntity mActualLoadedFilesEntity;
	/**
	 * Track stored on the previous run; used once to keep the now playing serial.
	 */
	private Track mLastStoredStateTrack;

	/**
	 * Reused buffers for the common 400-byte wave blob, so repeated conversions of that size don't
	 * allocate.
	 */
	private ByteBuffer mDefaultByteBuffer;
	private FloatBuffer mDefaultFloatBuffer;

	/**
	 * Converts a blob into floats four bytes each, using the ByteBuffer default big-endian order;
	 * extra bytes beyond a multiple of four are ignored. A blob of 400 to 403 bytes gives 100
	 * floats and goes through the cached buffers, any other size through a wrapped buffer.
	 * Example: a 10-byte blob gives length 2, so two floats from bytes 0 to 7.
	 */
	private float[] bytesToFloats(byte[] bs) {
		int length = bs.length / 4;

		float[] floats = new float[length];
		if(length == 100) {
			ByteBuffer byteBuffer = mDefaultByteBuffer;
			FloatBuffer floatBuffer = mDefaultFloatBuffer;

			// Both buffers are created together, since the float view shares the byte buffer's
			// storage.
			if(byteBuffer == null || floatBuffer == null) {
				byteBuffer = ByteBuffer.allocate(400);
				mDefaultByteBuffer = byteBuffer;
				floatBuffer = byteBuffer.asFloatBuffer();
				mDefaultFloatBuffer = floatBuffer;
			} else {
				((Buffer)floatBuffer).position(0);
				((Buffer)byteBuffer).position(0);
			}

			// Both positions are reset first, because the previous put and get advanced them and a
			// second conversion would otherwise overflow.
			byteBuffer.put(bs, 0, 400);
			floatBuffer.get(floats);
		} else {
			ByteBuffer buffer = ByteBuffer.wrap(bs);

			buffer.asFloatBuffer().get(floats);
		}
		return floats;
	}

	private void closeCatCursor() {
		if(mCatCursor != null) {
			mCatCursor.close();
			mCatCursor = null;
			mCatCursor = null;
		}
	}

	private void closeFilesCursor() {
		if(mFilesCursor != null) {
			mFilesCursor.close();
			mFilesCursor = null;
		}
	}

	/**
	 * Track cursors are set to null as well, so the next getCurrentTrackCursor opens a fresh query
	 * instead of requerying a closed cursor.
	 */
	private void closeNowPlaying() {
		closeCatCursor();
		closeFilesCursor();

		for(int i = 0; i < mTrackCursors.length; i++) {
			Cursor cursor = mTrackCursors[i];

			if(cursor != null) {
				cursor.close();
			}
			mTrackCursors[i] = null;
		}
	}

	/**
	 * Called only after a successful load, so a failed toUriCore keeps the old shuffle mode.
	 */
	private void commitShuffle(int newShuffle) {
		mShuffle = newShuffle;
	}

	/**
	 * Leaves the queue and restores the previously stored now playing list.
	 */
	private int exitQueueImpl() {
		// Restores the stored non-queue list, posts the queue statistics, then advances one track
		// past the restored one; returns 2 on success and -6 when nothing could be restored.
		int res;
		int loadResult = restoreNP(true);
		if(loadResult > 0) {
			int[] stats = getQueueStats();
			MsgBus.Helper.fromContextOrThrow(mContext, R.id.bus_app).post(R.id.msg_queue_stats, stats[0], stats[1], null);

			showQueueToast(false);

			next(true, false);

			res = 2;
		} else {
			res = -6;
		}
		return res;
	}

	/**
	 * Reads the "shf" query parameter; values 0 to 4 are returned, anything else gives -1.
	 * Example: "shf=7" and "shf=x" are logged and give -1, while a missing parameter gives -1
	 * without logging.
	 */
	private static int extractShuffle(Uri fileUri) {
		String shs = fileUri.getQueryParameter("shf");
		if(!Utils.isEmpty(shs)) {
			try {
				int shf = Integer.parseInt(shs, 10);

				if(shf >= 0 && shf <= 4) {
					return shf;
				}
			} catch(NumberFormatException e) {
				Log.e("RestNowPlaying", "", e);
			}
			Log.e("RestNowPlaying", "invalid shuffle for uri=" + fileUri);
		}
		return -1;
	}

	/**
	 * Overrides the serial without touching the shared counter; used to keep a restored state's
	 * serial.
	 */
	private void forceNPSerial(int serial) {
		mNPSerialId = serial;
	}

	/**
	 * Builds a placeholder with file id -3 and the "lost track" text in every title field, used
	 * when the track row for a list entry no longer exists.
	 */
	private Track generateMissingTrack(long entryId, int count, int position, int listType, ListEntity listEntity,
			PrefetchInfo prefetchInfo, Uri filesUri, Uri filesListUri, ListEntity filesEntity,
			Uri origUri) {
		String missing = mContext.getString(R.string.lost_track);
		return new Track(-3L, entryId, 0L, 0L, 0L, 0L, mNPSerialId, count, position, "", null,
				listType, mContext.getString(listEntity.getTitleResId()), Utils.resolveAttr(mContext, listEntity.getColorAttrRes()),
				mShuffle, missing, missing, missing, missing, 0, 0, 0, 0, 0,
				prefetchInfo.info, mPrevCategoryLabel, mNextCategoryLabel, supportsCategoryNavigation(), null, -1, false, 0,
				0L, null, null, filesUri, filesListUri, null, mNextTrackSerial.getAndIncrement(), filesEntity, mActualLoadedFilesEntity,
				prefetchInfo.entityId, origUri, mCatUriMatch.entity, null, null);
	}

	/**
	 * 0 stands for no current track; storeNP saves it and next treats it as nothing to keep during
	 * a reshuffle.
	 */
	private long getCurrentId() {
		return mCurrentTrack != null? mCurrentTrack.getId() : 0L;
	}

	/**
	 * -1 stands for no hint; loadNP adds no "pos" parameter for it.
	 */
	private int getCurrentPosHint() {
		Track track = mCurrentTrack;

		return track != null? track.position : -1;
	}

	/**
	 * Builds the Track for the files cursor's current row, or returns null when the cursor is off
	 * its rows or no entity is set. The row's file id and entry id select a row in the cached
	 * track cursor, whose columns hold path, tags, ids, wave and flags. An equal existing Track is
	 * returned as the same instance.
	 */
	private Track getCurrentTrack() {
		Cursor filesCursor = mFilesCursor;

		Track track;
		if(filesCursor != null && !filesCursor.isAfterLast() && !filesCursor.isBeforeFirst()) {
			FilesEntity filesEntity = mFilesEntity;
			if(filesEntity == null) {
				track = null;
			} else {
				// Column 0 is the file id; the folder file id below is the entry column when the
				// loaded entity has one.
				long fileId = filesCursor.getLong(0);
				long folderFileId = getFilesCursorMayBeEntryId(filesCursor, mActualLoadedFilesEntity);
				Track currentTrack = mCurrentTrack;
				int count = filesCursor.getCount();
				int position = filesCursor.getPosition();
				int colc = filesCursor.getColumnCount();
				// With a single column there is no entry column, so the entry id is 0.
				long entryId = colc > 1? filesCursor.getLong(colc - 1) : 0L;

				ListEntity listEntity = mCatUriMatch.entity;
				Uri filesListUri = Utils.requireNonNull(mActualLoadedFilesListUri);
				PrefetchInfo prefetchInfo = mPrefetchInfo;
				// Must run before the current track cursor is read: it requeries the same shared
				// track cursor for the next entry, and the query below then rebinds it to the
				// current one.
				getNextTrackInfoString(prefetchInfo);
				// Hierarchical flat shuffle over a flat folder; such tracks get their own category
				// uri below.
				boolean smartShuffle = mShuffle == 2 && TypedPrefs.hier_flat_shf && filesEntity instanceof FolderEntity.FlatFolder;
				track = null;
				try {
					// A null cursor means the requery failed and gives a null track; an empty one
					// gives the missing track placeholder.
					Cursor c = getCurrentTrackCursor(mActualLoadedFilesEntity, folderFileId);

					if(c != null) {
						if(c.moveToFirst()) {
							String p = Utils.requireNonNull(c.getString(0));

							// A non-empty column 23 replaces the path, "__dynamic_url" is resolved via the provider
							String url = c.getString(23);
							GrowableArray<String> extrasOut;
							if(!Utils.isEmpty(url)) {
								if("__dynamic_url".equals(url)) {
									extrasOut = new GrowableArray<>(true, 8, String.class);
									url = resolveProviderDynamicUrlAndExtras(p, extrasOut);
								} else {
									extrasOut = null;
								}
							} else {
								extrasOut = null;
								url = p;
							}

							int flags = c.getInt(5);
							// Column 6 holds the stored media type; when null the type is detected
							// from the url.
							int mediaType = !c.isNull(6)? c.getInt(6) : MediaTypes.detectType(mContext, url);
							String title = Utils.sanitize(c.getString(1));
							String album = c.getString(2);
							String artist = c.getString(3);
							String albumArtist = c.getString(19);
							int trackNumber = c.getInt(11);
							int durationMS = c.getInt(4);
							boolean favorite = c.getInt(9) != 0;
							int rating = c.getInt(10);
							long lastPlayedAt = c.getLong(14);
							String readablePath = c.getString(16);
							String readableFilename = c.getString(17);
							int fileFlags = c.getInt(18);
							long folderId = c.getLong(7);
							long artistId = c.getLong(13);
							long albumArtistId = c.getLong(20);
							long albumId = c.getLong(12);
							byte[] wave = c.getBlob(21);
							float[] waveF = null;
							if(wave != null) {
								waveF = bytesToFloats(wave);
							}
							int meta = c.getInt(22);
							int bitrate = c.getInt(24);
							String globalDynId = c.getString(25);

							// Rows with flags 0 take their tags from the file; streams are
							// skipped. If readMeta returns null the database values stay.
							if(flags == 0 && !MediaTypes.isStream(mediaType)) {
								TagAndMeta meta2 = Utils.requireNonNull(mTrackMetaProcessor).readMeta(mediaType, url);
								if(meta2 != null) {
									title = meta2.title;
									album = meta2.album;
									artist = meta2.artist;
									albumArtist = meta2.albumArtist;
									trackNumber = meta2.track;
									durationMS = meta2.durationMS;
									bitrate = meta2.bitrate;
								}
							}

							// Empty titles fall back to a title formatted from the url, or the "no
							// title" text.
							if(title == null || title.length() == 0) {
								title = TitleFormatter.format(null, null, url, mContext.getString(R.string.no_title), AppSettings.Settings.title_filename);
							}

							Uri filesUri;
							// In shuffle-all outside the queue, and in smart shuffle, the list
							// mixes categories, so a per-track files uri is resolved from the
							// row's folder, album and artist ids. When none resolves, the library
							// files list is used and its entity replaces the others.
							if((mShuffle == 1 && !isQueueMode()) || smartShuffle) {
								// build a uri for the got fileId
								filesUri = resolveTrackFilesUriForCatUriMatch(listEntity.getListType(), fileId, folderId, albumId, artistId, albumArtistId);
								if(filesUri == null) {
									listEntity = mRestLibrary.filesEntity;
									filesUri = mRestLibrary.filesEntity.getUri();
									filesEntity = mRestLibrary.filesEntity;
								}
							} else {
								filesUri = Utils.requireNonNull(mFilesUri);
							}
							// Smart shuffle keeps the list uri that was loaded as the origin uri;
							// other modes use the files uri.
							Uri origUri = smartShuffle? filesListUri : filesUri;

							Track storedNP = mLastStoredStateTrack;

							int listType = listEntity.getListType();
							// Every compared field must match the stored track, and the shuffle
							// modes too, before the stored serial is reused.
							if(storedNP != null) {
								boolean same = position == storedNP.position && fileId == storedNP.fileId
										&& folderId == storedNP.folderId && albumId == storedNP.albumId
										&& artistId == storedNP.artistId && entryId == storedNP.entryId
										&& listType == storedNP.listType && count == storedNP.count
										&& favorite == storedNP.favorite && rating == storedNP.rating
										&& mediaType == storedNP.mediaType
										&& filesListUri.equals(storedNP.listUri)
										&& Utils.equalsNullable(url, storedNP.path);

								if(same && mShuffle == storedNP.shuffle) {
									forceNPSerial(storedNP.npSerial);
								}
								// used only once
								mLastStoredStateTrack = null;
							}

							track = new Track(fileId, entryId, folderId, artistId, albumArtistId, albumId, mNPSerialId, count, position,
									url, null, listType, mContext.getString(listEntity.getTitleResId()),
									Utils.resolveAttr(mContext, listEntity.getColorAttrRes()),
									mShuffle, title, album, artist, albumArtist,
									durationMS, bitrate, meta, trackNumber, fileFlags, prefetchInfo.info,
									mPrevCategoryLabel, mNextCategoryLabel, supportsCategoryNavigation(), waveF, mediaType,
									favorite, rating, lastPlayedAt, readablePath, readableFilename,
									filesUri, filesListUri, globalDynId, mNextTrackSerial.getAndIncrement(), filesEntity, Utils.requireNonNull(mActualLoadedFilesEntity),
									prefetchInfo.entityId, origUri, mCatUriMatch.entity, null, Track.buildExtras(extrasOut));
						} else {
							Log.e("RestNowPlaying", "getCurrentTrack empty cursor =>missing track");
							track = generateMissingTrack(entryId, count, position, mRestLibrary.filesEntity.getListType(), mRestLibrary.filesEntity,
									prefetchInfo, mRestLibrary.filesEntity.getUri(), filesListUri, mRestLibrary.filesEntity,
									filesListUri);
						}
						// Reusing the instance keeps identity comparisons stable; setShuffleMode
						// reports a change only when mCurrentTrack becomes a different object.
						if(track.equals(currentTrack)) {
							track = currentTrack;
						}
					} else {
						Log.e("RestNowPlaying", "getCurrentTrack null cursor");
						track = null;
					}
				} catch(Throwable e) {
					Log.e("RestNowPlaying", "id=" + fileId, e);
				}
			}
		} else {
			track = null;
		}

		return track;
	}

	/**
	 * The first call per entity type index runs the entity's query; later calls rebind the shared
	 * argument and requery the cached cursor. A failed requery returns null and leaves the old
	 * cursor in the cache.
	 */
	private Cursor getCurrentTrackCursor(FilesEntity filesEntity, long folderFileId) {
		int filesEntityTypeIdx = filesEntity.getTypeIndex();
		Cursor trackCursor = mTrackCursors[filesEntityTypeIdx];

		String[] selectionArgs = mTrackCursorOneArg;
		selectionArgs[0] = Long.toString(folderFileId);

		if(trackCursor == null) {
			trackCursor = filesEntity.queryTrack(Utils.requireNonNull(mDb), selectionArgs);
			mTrackCursors[filesEntityTypeIdx] = trackCursor;
		} else {
			SQLiteCursor c = (SQLiteCursor)trackCursor;
			c.setSelectionArguments(selectionArgs);
			if(!c.requery()) {
				trackCursor = null;
			}
		}
		return trackCursor;
	}

	/**
	 * The entry id column is by convention the last column of the files cursor.
	 */
	private static int getFilesCursorEntryColIndex(Cursor filesCursor) {
		return filesCursor.getColumnCount() - 1;
	}

	/**
	 * Column 0 is used when the entity has no entry column, so both cases give the id to look up
	 * in the track cursor.
	 */
	private static long getFilesCursorMayBeEntryId(Cursor filesCursor, FilesEntity filesEntity) {
		return filesEntity.hasEntryColumn()? filesCursor.getLong(filesCursor.getColumnCount() - 1) : filesCursor.getLong(0);
	}

	/**
	 * Builds the files uri for the category row under the cursor: the id from column 0, the order
	 * key from column 1 when present, then the shuffle parameters of shMode.
	 */
	private Uri getNewFilesUriForCatCursor(Cursor catCursor, CategoryUriMatch catUriMatch, FilesEntity filesEntity, int shMode) {
		long catId = catCursor.getLong(0);
		int catCount = catCursor.getColumnCount();
		long orderKey = catCount >= 2? catCursor.getLong(1) : 0L;

		ListEntity.CategoryEntity catEntity = (ListEntity.CategoryEntity)catUriMatch.entity;

		Uri.Builder uri = catEntity.buildCategoryUri(catId, orderKey, -1);

		return prepareFilesUri(filesEntity, Utils.requireNonNull(uri.build()), shMode);
	}

	/**
	 * Peeks the next step with next(true, true), which moves only the files cursor, and restores
	 * the position in finally. A positive result reads the next track's text and id; a negative
	 * result is mapped to a fixed message. Returns whether any text was set; entityId stays 0
	 * unless the text came from a track row.
	 */
	private boolean getNextTrackInfoString(PrefetchInfo res) {
		boolean success = false;
		res.entityId = 0L;
		res.info = null;
		Cursor filesCursor = mFilesCursor;

		Cursor catCursor = null;
		if(filesCursor != null && !filesCursor.isAfterLast() && !filesCursor.isBeforeFirst()) {
			// Peek the next entry, the files cursor position is restored afterwards
			int filesCursorPosition = filesCursor.getPosition();
			catCursor = mCatCursor;
			try {
				int nextPosOffset = next(true, true);
				if(nextPosOffset >= 0) {
					if(!filesCursor.isAfterLast() && !filesCursor.isBeforeFirst()) {
						long npDbId = filesCursor.getLong(0);

						long folderFileId = getFilesCursorMayBeEntryId(filesCursor, mActualLoadedFilesEntity);
						Cursor trackCursor = getCurrentTrackCursor(mActualLoadedFilesEntity, folderFileId);
						if(trackCursor != null) {
							// The freshly requeried cursor sits before its first row, so
							// moveToNext reaches the single matching row.
							if(trackCursor.moveToNext()) {
								success = getNextTrackInfoStringFromCursor(trackCursor, res);
								if(success) {
									res.entityId = npDbId;
								}
							}
						}
					}
				} else {
					String nextCategory = null;
					// A category label is looked up only for the list end result and only when
					// there are categories or the queue is active.
					if(nextPosOffset == -11 && (catCursor != null || isQueueMode())) {
						nextCategory = getPrevNextCategoryName(catCursor, mCatUriMatch, true);
					}
					res.info = getNextTrackInfoStringFromRes(nextPosOffset, nextCategory);
					success = res.info != null;
				}
			} catch(IllegalStateException e) {
				Log.e("RestNowPlaying", "", e);
			} catch(SQLiteException e) {
				Log.e("RestNowPlaying", "", e);
			} finally {
				try {
					filesCursor.moveToPosition(filesCursorPosition);
				} catch(IllegalStateException e) {
					Log.e("RestNowPlaying", "", e);
				}
			}
		}
		return success;
	}

	/**
	 * Joins title, artist and album with " - ", leaving out empty parts. Example: title "A", no
	 * formatted artist and album "B" give "A - B".
	 */
	private boolean getNextTrackInfoStringFromCursor(Cursor trackCursor, PrefetchInfo res) {
		StringBuilder infoSb = mStringBuilder;
		infoSb.setLength(0);
		String p = Utils.sanitize(trackCursor.getString(0));
		String title = trackCursor.getString(1);
		String artist = trackCursor.getString(3);
		String album = trackCursor.getString(2);

		long artistId = trackCursor.getLong(13);
		long albumArtistId = trackCursor.getLong(20);
		long albumId = trackCursor.getLong(12);

		String albumArtist = trackCursor.getString(19);

		String unknownTitle = mContext.getString(R.string.no_title);
		infoSb.append(TitleFormatter.format(title, null, p, unknownTitle, AppSettings.Settings.title_filename));

		String formattedArtist = TitleFormatter.formatAlbumArtist(artistId, artist, albumArtistId, albumArtist, AppSettings.Settings.use_albumartist, "");
		if(formattedArtist.length() > 0) {
			infoSb.append(" - ").append(formattedArtist);
		}
		String formattedAlbum = TitleFormatter.formatAlbum(albumId, album, unknownTitle, AppSettings.Settings.hide_unknown_album);
		if(formattedAlbum.length() > 0) {
			infoSb.append(" - ").append(formattedAlbum);
		}

		res.info = infoSb.toString();
		return true;
	}

	/**
	 * Maps the negative results of a peeked next to texts: -11 list end, -10 queue next, -9 queue
	 * end, -8 reshuffle, -3 stop. Any other code gives null, so no info is shown.
	 */
	private String getNextTrackInfoStringFromRes(int nextIdOrReason, String nextCatLabel) {
		String res;
		Resources r = mContext.getResources();
		switch(nextIdOrReason) {
			case -11:
				// Names the next category when one is known, otherwise shows a plain list end.
				res = nextCatLabel != null? r.getString(R.string.np_info_next_cat_list_end, nextCatLabel) : r.getString(R.string.np_info_list_end);
				break;
			case -10:
				res = r.getString(R.string.np_info_queue_next);
				break;
			case -9:
				res = r.getString(R.string.np_info_queue_end);
				break;
			case -8:
				res = r.getString(R.string.np_info_list_reshuffle);
				break;
			case -3:
				res = r.getString(R.string.np_info_stop);
				break;

			default: res = null;
		}
		return res;
	}

	private static int getPosHint(Uri fileUri) {
		return ColumnNames.findQueryParamIndex(fileUri, "pos");
	}

	/**
	 * The queue is shown by a fixed label. Otherwise the cursor steps to the neighbour and wraps
	 * around when there are at least two rows; the position is restored in finally. Example: three
	 * categories at the last row, forward wraps to the first; a single category gives null.
	 */
	private String getPrevNextCategoryName(Cursor catCursor, CategoryUriMatch catUriMatch, boolean forward) {
		if(catUriMatch.entity instanceof QueueEntity) {
			return mContext.getString(R.string.queue_category);
		}

		Cursor cursor = Utils.requireNonNull(catCursor);
		ListEntity.CategoryEntity entity = (ListEntity.CategoryEntity)catUriMatch.entity;

		int catCursorPos = cursor.getPosition();

		try {
			boolean moved;
			if(forward) {
				moved = cursor.moveToNext() || (cursor.getCount() > 1 && cursor.moveToFirst());
			} else {
				moved = cursor.moveToPrevious() || (cursor.getCount() > 1 && cursor.moveToLast());
			}
			if(!moved) {
				return null;
			}
			try {
				long id = cursor.getLong(0);
				// SQLiteDoneException means no name row was found and gives null without logging.
				return entity.getCategoryName(Utils.requireNonNull(mDb), id, entity.getCategoryType());
			} catch(SQLiteDoneException e) {
				return null;
			} catch(Exception e) {
				Log.e("RestNowPlaying", "", e);
				return null;
			}
		} finally {
			cursor.moveToPosition(catCursorPos);
		}
	}

	/**
	 * Index 0 receives the played count and index 1 the total, as postCreate reads them.
	 */
	private int[] getQueueStats() {
		int[] arr = new int[2];
		QueueEntity.fillStats(mContentProvider, arr);
		return arr;
	}

	/**
	 * Any failure counts as no unplayed songs, so the queue simply doesn't start.
	 */
	private int getQueueUnplayedSongs() {
		SQLiteStatement st = Utils.requireNonNull(mQueueUnplayedCountSt);

		long l;
		try {
			l = st.simpleQueryForLong();
		} catch(Throwable e) {
			l = 0;
		}
		return (int)l;
	}

	/**
	 * Created once and kept, so every raw file shares the same one-row cursor.
	 */
	private Cursor getRawFilesFakeCursor() {
		Cursor cr = mFakeFilesCursor;
		if(cr == null) {
			cr = new MatrixCursor(new String[] { "folder_files._id" });
			mFakeFilesCursor = (MatrixCursor)cr;
			((MatrixCursor)cr).addRow(new Long[] { -2L });
		}
		return cr;
	}

	/**
	 * Raw mode always has exactly one track.
	 */
	private int getTotalCount() {
		return mRawFileMode? 1 : mFilesCursor != null? mFilesCursor.getCount() : 0;
	}

	private SQLiteStatement getUpdateDurationSt() {
		SQLiteDatabase db = Utils.requireNonNull(mDb);
		SQLiteStatement res = mUpdateDurationSt;
		if(res == null) {
			mUpdateDurationSt = res = Utils.requireNonNull(db.compileStatement("UPDATE folder_files SET duration=?, meta=? WHERE _id=?"));
		}
		return res;
	}

	private SQLiteStatement getUpdateLastPosNoPlayedFullyAtSt() {
		SQLiteDatabase db = Utils.requireNonNull(mDb);
		SQLiteStatement res = mUpdateLastPosNoPlayedFullyAtSt;
		if(res == null) {
			mUpdateLastPosNoPlayedFullyAtSt = res = Utils.requireNonNull(db.compileStatement("UPDATE folder_files SET last_pos=? WHERE _id=?"));
		}
		return res;
	}

	/**
	 * Also copies played_at into played_fully_at, marking the last play as a full one.
	 */
	private SQLiteStatement getUpdateLastPosSt() {
		SQLiteDatabase db = Utils.requireNonNull(mDb);
		SQLiteStatement res = mUpdateLastPosSt;
		if(res == null) {
			mUpdateLastPosSt = res = Utils.requireNonNull(db.compileStatement("UPDATE folder_files SET last_pos=?, played_fully_at=played_at WHERE _id=?"));
		}
		return res;
	}

	/**
	 * Draws from the shared static counter, so serials stay distinct across instances.
	 */
	private void incNPSerial() {
		mNPSerialId = sNPSerialCounterAtomic.incrementAndGet();
	}

	/**
	 * Must run before any method that uses mDb or the compiled statements; postCreate calls it.
	 */
	private void initSql() {
		SQLiteDatabase db = Utils.requireNonNull(mContentProvider.getWritableDatabase());
		mDb = db;
		mUpdatePlayedAtSt = db.compileStatement("UPDATE folder_files SET played_at=? WHERE _id=?");
		mUpdatePlayedTimesAndLastPosSt = db.compileStatement("UPDATE folder_files SET played_times=played_times+1, last_pos=?, played_fully_at=played_at WHERE _id=?");
		mRawFileSt = db.compileStatement("REPLACE INTO raw_files "
				+ "(_id, track_number, track_tag, tag_status, wave, path, name, name_without_number, title_tag, album_tag, album, artist_tag, artist, duration, file_type, aa_status, bit_rate) "
				+ " VALUES (-2, 0, 0, 1, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		mQueueUnplayedCountSt = db.compileStatement("SELECT COUNT(*) FROM queue INNER JOIN folder_files ON folder_files._id=queue.folder_file_id WHERE folder_files.played_at < queue.created_at");
		mTrackMetaProcessor = new TrackMetaProcessor(mContext, mSafCtx);
	}

	private boolean isQueueMode() {
		return mFilesEntity instanceof QueueEntity;
	}

	/**
	 * Loads the files list for filesUri, or for the current row of catCursor, and sets it as the now playing state.
	 *
	 * @return 1 on success or a negative error
	 */
	private int loadFilesCursorAndSetState(Uri filesUri, FilesEntity filesEntity, Cursor catCursor, CategoryUriMatch catUriMatch,
			int shMode, boolean forceReshuffle, boolean forceCatCursor, int callDepth/* to break infinite self recurse */) {
		int res;
		// Parsed as (!forceCatCursor && matches) || catCursor == null.
		if(!forceCatCursor && filesEntity.matches(filesUri) || catCursor == null) {
			long entityId = ColumnNames.parseLongSafe(filesUri.getEncodedFragment());
			long resolvedId;
			// In shuffle-all a folder entity id is turned into a folder id, because the whole
			// library list is loaded below with that id as fragment. A playlist's entry id is turned
			// into its track's id, which the library list is reshuffled around.
			if(shMode == 1 && entityId != 0 && filesEntity instanceof ListEntity.FolderList) {
				resolvedId = ((ListEntity.FolderList)filesEntity).resolveFolderId(Utils.requireNonNull(mDb), entityId);
			} else if(shMode == 1 && entityId != 0 && filesEntity instanceof PlaylistsTable.Entry) {
				resolvedId = entityId = ((PlaylistsTable.Entry)filesEntity).resolveFileId(Utils.requireNonNull(mDb), entityId);
			} else {
				resolvedId = entityId;
			}

			FilesEntity finalFilesEntity;
			Uri finalFilesUri;

			switch(shMode) {
				case 1:
					// The queue is not replaced by the library list in shuffle-all; it falls
					// through and loads as it is.
					if(!(filesEntity instanceof QueueEntity)) {
						finalFilesEntity = mRestLibrary.filesEntity;
						Uri.Builder uri = mRestLibrary.filesEntity.getUri().buildUpon();
						if(resolvedId != 0) {
							uri.encodedFragment(String.valueOf(resolvedId));
						}
						// Asks the library list to shuffle; the fragment names the folder or track
						// the shuffle is built around.
						uri.appendQueryParameter("shs", "1");
						finalFilesUri = uri.build();
						break;
					}
					// the queue is loaded as is
				case 2:
				case 4:
					resolvedId = entityId;
					finalFilesEntity = filesEntity;
					finalFilesUri = filesUri;
					break;
				default:
					finalFilesEntity = filesEntity;
					finalFilesUri = filesUri;
					break;
			}
			// Only shuffle modes 1, 2 and 4 reshuffle here; mode 3 reshuffles the category list in
			// toUriCore. The list is reshuffled around the requested track (entityId, not the folder
			// id of shuffle-all), which comes first and so stays current.
			if(forceReshuffle && (shMode == 1 || shMode == 2 || shMode == 4)) {
				reshuffleEntity(entityId, finalFilesEntity, finalFilesUri);
			}

			// An empty result is treated as a failure unless it is a flat folder with categories,
			// handled by the else branch below.
			Cursor filesCursor = mContentProvider.query(finalFilesUri, null, null, null, null);
			if(filesCursor != null && filesCursor.getCount() != 0 || !(filesEntity instanceof FolderEntity.FlatFolder) || catCursor == null) {
				if(filesCursor != null && filesCursor.getCount() != 0) {
					// A fresh cursor starts before its first row; moving to row 0 gives the new
					// list a current track.
					if(filesCursor.isBeforeFirst()) {
						filesCursor.moveToFirst();
					}

					ListEntity.ListMeta listMeta = loadListMeta(catUriMatch, filesUri);

					System.nanoTime();

					String prevCategoryLabel;
					String nextCategoryLabel;
					// Labels are computed for the queue as well, where getPrevNextCategoryName
					// returns the queue label.
					if(modesSupportCategoryNavigation(shMode) && catCursor != null || filesEntity instanceof QueueEntity) {
						nextCategoryLabel = getPrevNextCategoryName(catCursor, catUriMatch, true);
						prevCategoryLabel = getPrevNextCategoryName(catCursor, catUriMatch, false);
					} else {
						nextCategoryLabel = null;
						prevCategoryLabel = null;
					}

					// Hands the cursor over; the previous files cursor is closed there.
					setFilesLoadedStateAndIncNPSerial(filesCursor, filesUri,
							finalFilesUri, finalFilesEntity, filesEntity, prevCategoryLabel, nextCategoryLabel,
							listMeta);

					res = 1;
				} else {
					Log.e("RestNowPlaying", "loadFilesCursorAndSetState got null/empty filesCursor=" + filesCursor + " uriToLoad=" + finalFilesUri);
					if(filesCursor != null) {
						filesCursor.close();
					}
					res = -6;
				}
			} else {
				if(filesCursor != null) {
					filesCursor.close();
				}
				// empty flat folder, continue from the first category
				int catCursorPos = catCursor.getPosition();
				if(catCursor.moveToFirst() && catCursorPos != catCursor.getPosition()) {
					res = loadFilesCursorFromCatCursor(catCursor, filesEntity, catUriMatch, shMode, forceReshuffle, 0);
				} else {
					catCursor.moveToPosition(catCursorPos);
					res = -6;
				}
			}
		} else if(!catCursor.isBeforeFirst() && !catCursor.isAfterLast() && catCursor.getCount() != 0) {
			// callDepth counts how often this branch went through the category cursor; the fourth
			// attempt fails with -6.
			if(callDepth < 3) {
				res = loadFilesCursorFromCatCursor(catCursor, filesEntity, catUriMatch, shMode, forceReshuffle, callDepth + 1);
			} else {
				Log.e("RestNowPlaying", "loadFilesCursorAndSetState too much self calls filesEntity=" + filesEntity + " filesUri=" + filesUri);
				res = -6;
			}
		} else {
			res = -6;
		}
		return res;
	}

	/**
	 * Builds the files uri for the category row and loads it, then moves to the list's memorized
	 * position for memorized lists. A uri the entity doesn't match gives -6.
	 */
	private int loadFilesCursorFromCatCursor(Cursor catCursor, FilesEntity filesEntity, CategoryUriMatch catUriMatch, int shMode, boolean forceReshuffle, int callDepth/* to break infinite self recurse */) {
		Uri newFilesUri = getNewFilesUriForCatCursor(catCursor, catUriMatch, filesEntity, shMode);

		int res;
		if(filesEntity.matches(newFilesUri)) {
			res = loadFilesCursorAndSetState(newFilesUri, filesEntity, catCursor, catUriMatch, shMode, forceReshuffle, false, callDepth);
			if(mFilesCursor != null && catUriMatch.entity instanceof ListEntity.MemorizedList) {
				moveFilesCursorToListMemorizedPosition(mFilesCursor, (ListEntity.MemorizedList)catUriMatch.entity, newFilesUri);
			}
		} else {
			Log.w("RestNowPlaying", "loadFilesCursorFromCatCursor bad newFilesUri=" + newFilesUri);
			res = -6;
		}
		return res;
	}

	/**
	 * Only memorized lists have metadata; for others null is returned.
	 */
	private ListEntity.ListMeta loadListMeta(CategoryUriMatch catUriMatch, Uri filesUri) {
		ListEntity entity = catUriMatch.entity;
		ListEntity.ListMeta listMeta;
		if(entity instanceof ListEntity.MemorizedList) {
			listMeta = ((ListEntity.MemorizedList)entity).loadListMeta(Utils.requireNonNull(mDb), filesUri);
		} else {
			listMeta = null;
		}
		return listMeta;
	}

	/**
	 * Loads the stored now playing state, the non queue one if ignoreQueue is set.
	 */
	private int loadNP(boolean ignoreQueue) {
		int res = -6;
		SharedPreferences pm = mNpSharedPrefs;
		long id;
		int posHintOrig;
		String p;
		int shuffle;
		if(isQueueMode() && !ignoreQueue) {
			id = pm.getLong("q_id", 0L);
			posHintOrig = pm.getInt("q_posHint", -1);
			p = pm.getString("q_uri", null);
			shuffle = mShuffle;
		} else {
			id = pm.getLong("id", 0L);
			posHintOrig = pm.getInt("posHint", -1);
			p = pm.getString("uri", null);
			shuffle = pm.getInt("shf", mShuffle);
		}

		if(id != 0L && p != null) {
			Uri npStateUri = Uri.parse(p);
			if(mRestLibrary.positionOf(npStateUri) != -1) {
				Uri.Builder uri = npStateUri.buildUpon().appendEncodedPath(Long.toString(id));
				if(posHintOrig != -1) {
					uri.appendQueryParameter("pos", Integer.toString(posHintOrig));
				}

				res = toUri(uri.build(), false, shuffle, false, null);
			}
		}
		return res;
	}

	/**
	 * Raw mode and shuffle-all have no category to step through.
	 */
	private boolean modesSupportCategoryNavigation(int shMode) {
		return !mRawFileMode && shMode != 1;
	}

	/**
	 * @return the category id the cursor ends at
	 */
	private static long moveCatCursorToId(Cursor catCursor, long currentCatId, CategoryUriMatch catUriMatch, Uri newFilesUri, boolean keepCurrentPos) {
		if(!keepCurrentPos) {
			if(catUriMatch.entity instanceof ListEntity.IdList) {
				long catId = catUriMatch.entity.getIdFromUri(newFilesUri);
				if(catId != 0) {
					if(currentCatId != 0) {
						if(ColumnNames.findPositionOfLongPair(catCursor, currentCatId, catId) != -1) {
							return catCursor.getLong(0);
						}
					} else if(ColumnNames.findPositionWithScan(catCursor, 1, catId, -1, -1, -1, false) != -1) {
						return catCursor.getLong(0);
					}
				}
			} else if(currentCatId != 0 && ColumnNames.findPositionWithScan(catCursor, 0, currentCatId, -1, -1, -1, false) != -1) {
				return catCursor.getLong(0);
			}
		}
		if(catCursor.moveToFirst()) {
			currentCatId = catCursor.getLong(0);
		}
		return currentCatId;
	}

	/**
	 * A trailing id is looked up in the entry column, starting at the "pos" hint; 1 when found, -5
	 * otherwise. Without an id, memorized lists go to their memorized row and others to the first
	 * row; an empty cursor gives -6.
	 */
	private int moveFilesCursorToId(Uri fileUri) {
		int res;
		long id = ColumnNames.getLastPathSegmentLong(fileUri);
		Cursor filesCursor = mFilesCursor;

		if(id != 0) {
			int posHint = getPosHint(fileUri);
			int pos = ColumnNames.findPositionWithScan(filesCursor, getFilesCursorEntryColIndex(filesCursor), id, posHint, -1, -1, false);
			res = pos != -1? 1 : -5;
		} else {
			if(mCatUriMatch.entity instanceof ListEntity.MemorizedList && moveFilesCursorToListMemorizedPosition(filesCursor, (ListEntity.MemorizedList)mCatUriMatch.entity, fileUri)) {
				res = 1;
			} else {
				res = filesCursor.moveToFirst()? 1 : -6;
			}
		}
		return res;
	}

	/**
	 * Requires metadata with a memorized entry; the search uses the memorized id in the entry
	 * column, starting at the memorized position.
	 */
	private boolean moveFilesCursorToListMemorizedPosition(Cursor filesCursor, ListEntity.MemorizedList entity, Uri fileUri) {
		boolean moved;
		ListEntity.ListMeta listMeta = mListMeta;
		if(listMeta != null && listMeta.hasMemorized) {
			long memorizedListFolderFileDbId = listMeta.memorizedId;
			int memorizedListFilePos = listMeta.memorizedPos;
			moved = ColumnNames.findPositionOfLong(filesCursor, getFilesCursorEntryColIndex(filesCursor), memorizedListFolderFileDbId, memorizedListFilePos) != -1;
		} else {
			moved = false;
		}
		return moved;
	}

	/**
	 * Scans from the top and stops on the first unplayed entry with 1. When every entry is played
	 * the cursor goes to the last row, still 1. An empty cursor restores the old position and
	 * gives -5, as does a failed read on a row.
	 */
	private int moveToFirstNotPlayedQueueEntryOrLast() {
		int res = 1;
		Cursor filesCursor = mFilesCursor;
		int filesCursorPosition = filesCursor.getPosition();
		filesCursor.moveToPosition(-1);
		while(filesCursor.moveToNext()) {
			try {
				// non-zero for already played entries
				if(filesCursor.getLong(1) != 0L) {
					continue;
				}
			} catch(IllegalStateException e) {
				Log.e("RestNowPlaying", "", e);
				res = -5;
			}
			return res;
		}
		if(!filesCursor.moveToLast()) {
			filesCursor.moveToPosition(filesCursorPosition);
			res = -5;
		}
		return res;
	}

	/**
	 * Replaces the query of the uri with the shuffle parameters of shMode; a trailing track id moves to the fragment.
	 */
	public static Uri prepareFilesUri(FilesEntity filesEntity, Uri uri, int shMode) {
		Uri.Builder uriBuilder = ColumnNames.buildUponWithoutFragment(uri);

		uriBuilder.query(null);

		switch (shMode) {
			case 1: {
				if(filesEntity instanceof QueueEntity && !AppSettings.Settings.queue_no_shuffle) {
					uriBuilder.appendQueryParameter("shs", TypedPrefs.hier_flat_shf? "h" : "1");
				}
				break;
			}
			case 2: {
				uriBuilder.appendQueryParameter("shs", TypedPrefs.hier_flat_shf? "h" : "1");
				break;
			}
			case 4: {
				uriBuilder.appendQueryParameter("shs", "1");
				break;
			}
			default:
				break;
		}

		return Utils.requireNonNull(uriBuilder.build());
	}

	/**
	 * In the queue this leaves the queue. Otherwise the category cursor steps back and wraps to
	 * the last row when there are at least two; a single category restores the position and gives
	 * -4. With sameLayer the new list starts at its last track, as prev needs. Success gives 2.
	 */
	private int prevCategory(boolean sameLayer) {
		int res = -6;
		if(supportsCategoryNavigation()) {
			if(isQueueMode()) {
				res = exitQueueImpl();
			} else {
				Cursor catCursor = mCatCursor;
				if(catCursor != null) {
					int catCursorPos = catCursor.getPosition();
					if(!catCursor.moveToPrevious() && (catCursor.getCount() <= 1 || !catCursor.moveToLast())) {
						catCursor.moveToPosition(catCursorPos);
						res = -4;
					} else {
						FilesEntity filesEntity = mFilesEntity;
						if(filesEntity == null) {
							Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
						} else {
							int loadRes = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true, 0);
							Cursor filesCursor = mFilesCursor;
							if(sameLayer && loadRes > 0 && filesCursor != null) {
								filesCursor.moveToLast();
							}
							res = updateCurrentTrack(loadRes > 0? 2 : loadRes);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Only reshuffling lists are reshuffled; the bus is told so list views can reload.
	 */
	private void reshuffleEntity(long entityId, Entity filesEntity, Uri origFileUri) {
		if(filesEntity instanceof ListEntity.ReshufflingList) {
			((ListEntity.ReshufflingList)filesEntity).reshuffle(Utils.requireNonNull(mDb), origFileUri, entityId);
			mPlayerMsgBus.post(R.id.msg_list_reshuffled, 0, 0, filesEntity);
		}
	}

	/**
	 * Asks the document provider behind the path for a playable url; headers, cookies and method
	 * found in the reply are added to extrasOut as key and value pairs. On any failure the
	 * original path is returned, and an exception also clears extrasOut.
	 */
	private String resolveProviderDynamicUrlAndExtras(String p, GrowableArray<String> extrasOut) {
		if(MediaPaths.isAtPath(p)) {
			Uri safFileUri = mSafCtx.getDocUriForPath(mContext, p);
			if(safFileUri != null) {
				try {
					Bundle bundle = mContext.getContentResolver().call(safFileUri, "com.lanvobex.audioplayer:get_url", safFileUri.toString(), null);
					if(bundle == null) {
						Log.e("RestNowPlaying", "resolveDynamicUrl FAIL !bundle for path=" + p);
					} else {
						String url = bundle.getString("url");
						if(Utils.isEmpty(url)) {
							Log.e("RestNowPlaying", "resolveDynamicUrl FAIL !url for path=" + p);
						} else {
							String[] ks = new String[]{ "headers", "cookies", "method" };
							// Each key found adds two elements, the key then its value, so
							// extrasOut always has an even length.
							for(int i = 0; i < 3; i++) {
								String k = ks[i];
								String v = bundle.getString(k);
								if(v != null) {
									extrasOut.add(k);
									extrasOut.add(v);
								}
							}

							p = Utils.sanitize(url);
						}
					}
				} catch(Throwable e) {
					Log.e("RestNowPlaying", "path", e);
					extrasOut.clear();
				}
			} else {
				Log.e("RestNowPlaying", "resolveDynamicUrl FAIL !uri for path=" + p);
			}
		} else {
			Log.e("RestNowPlaying", "resolveDynamicUrl FAILpath=" + p);
		}
		return p;
	}

	/**
	 * Only category entities can map a track back to its own list; null makes getCurrentTrack fall
	 * back to the library files list.
	 */
	private Uri resolveTrackFilesUriForCatUriMatch(int listType, long fileId, long folderId, long albumId, long artistId, long albumArtistId) {
		Uri filesUri;
		if(mCatUriMatch.entity instanceof ListEntity.CategoryEntity) {
			ListEntity.CategoryEntity catEntity = (ListEntity.CategoryEntity)mCatUriMatch.entity;
			filesUri = catEntity.resolveFilesUri(Utils.requireNonNull(mDb), fileId, folderId, albumId, artistId, albumArtistId);
		} else {
			filesUri = null;
		}
		return filesUri;
	}

	/**
	 * A failed load closes all cursors so no stale list stays current; a successful non-queue
	 * restore reports 2.
	 */
	public final int restoreNP(boolean ignoreQueue) {
		int res;
		res = loadNP(ignoreQueue);
		if(res < 0) {
			closeNowPlaying();
		} else {
			if(ignoreQueue) {
				res = 2;
			}
		}
		return res;
	}

	/**
	 * The raw flag is cleared first, since toUriCore rejects library uris while it is set.
	 */
	private void restoreNPFromRawFileMode() {
		mRawFileMode = false;
		restoreNP(false);
	}

	/**
	 * Takes ownership of filesCursor and closes the previous one, then bumps the serial because a
	 * new list is in place.
	 */
	private void setFilesLoadedStateAndIncNPSerial(Cursor filesCursor, Uri filesUri,
			Uri actualLoadedFilesListUri, FilesEntity actualLoadedFilesEntity,
			FilesEntity filesEntity, String prevCategoryLabel, String nextCategoryLabel,
			ListEntity.ListMeta listMeta) {

		closeFilesCursor();
		mFilesCursor = filesCursor;

		mFilesUri = filesUri;
		mActualLoadedFilesListUri = actualLoadedFilesListUri;
		mActualLoadedFilesEntity = actualLoadedFilesEntity;
		mFilesEntity = filesEntity;

		mNextCategoryLabel = nextCategoryLabel;
		mPrevCategoryLabel = prevCategoryLabel;
		mListMeta = listMeta;

		incNPSerial();
	}

	/**
	 * Queue start settings 1, 2 and 3 all start a pending queue at the end of a list.
	 */
	private boolean shouldMoveToQueueAfterList() {
		return mHasPendingQueue && !isQueueMode() &&
				(TypedPrefs.queue_start == 1
				|| TypedPrefs.queue_start == 2
				|| TypedPrefs.queue_start == 3);
	}

	/**
	 * Settings 1 and 2 also start it after the current song.
	 */
	private boolean shouldMoveToQueueAfterSong() {
		return mHasPendingQueue && !isQueueMode() && (
				TypedPrefs.queue_start == 2
				|| TypedPrefs.queue_start == 1
		);
	}

	/**
	 * Only setting 1 starts it at once while playing.
	 */
	private boolean shouldMoveToQueueImmediately() {
		return mHasPendingQueue && !isQueueMode() && TypedPrefs.queue_start == 1;
	}

	private void showQueueToast(boolean started) {
		Context context = mContext;
		ToastHelper.show(context,
				Utils.resolveAttr(context, R.attr.pref_progress_color),
				context.getString(started? R.string.queue_started : R.string.queue_ended),
				/*icon*/null,
				1000);
	}

	/**
	 * -6 means no queue was started; callers then go on with the list.
	 */
	private int startQueueIfNeededOnList() {
		return shouldMoveToQueueAfterList()? startQueueImpl(-6) : -6;
	}

	private int startQueueIfNeededOnNext() {
		return shouldMoveToQueueAfterSong()? startQueueImpl(-6) : -6;
	}

	/**
	 * Clears the pending flag whether or not the queue starts. With unplayed songs, shuffle-all
	 * becomes mode 2 for the queue unless queue shuffling is off, and playback begins at the first
	 * unplayed entry; success gives 2. With none the given result is returned.
	 */
	private int startQueueImpl(int res) {
		mHasPendingQueue = false;

		int unplayedQueueSongs = getQueueUnplayedSongs();
		if(unplayedQueueSongs != 0) {
			int shuffle;
			int curShuffle = mShuffle;
			// The queue is not loaded as the whole library, so shuffle-all is turned into mode 2.
			if(!AppSettings.Settings.queue_no_shuffle && curShuffle == 1) {
				shuffle = 2;
			} else {
				shuffle = curShuffle;
			}
			res = toUriCore(mRestLibrary.queueEntity.getUri(), true, shuffle, false);
			if(res > 0) {
				res = moveToFirstNotPlayedQueueEntryOrLast();
				if(res > 0) {
					res = 2;
					showQueueToast(true);
				}
			}
		}

		return res;
	}

	/**
	 * Opens a file outside of the library uri space, switching to the raw file mode.
	 *
	 * @return 1 or a negative error
	 */
	private int toFileUriAndMaybeRawmode(Uri fileUri, Intent intent) {
		int res;
		MediaPaths.FileInfo fileInfo = IntentFileResolver.resolve(mContext, mSafCtx, this, fileUri, intent);

		if(fileInfo.result >= 0) {
			res = fileInfo.result;
		} else {
			String path = fileInfo.path;
			if(path == null) {
				Log.e("RestNowPlaying", "toFileUriAndMaybeRawmode uri=" + fileUri + " path=" + null);
				res = -6;
			} else {
				int mediaType = -1;

				if(!Utils.isEmpty(fileInfo.mimeType)) {
					mediaType = MediaTypes.typeFromMime(fileInfo.mimeType);
				}
				if(mediaType == -1) {
					mediaType = MediaTypes.typeFromPath(path);
				}
				if(mediaType == -1 && !Utils.isEmpty(fileInfo.displayName)) {
					mediaType = MediaTypes.typeFromPath(fileInfo.displayName);
				}
				if(mediaType == -1) {
					Log.e("RestNowPlaying", "toFileUriAndMaybeRawmode FAIL uri=" + fileUri + " no type/mimeType=" + fileInfo.mimeType + " readableFilename=" + fileInfo.displayName + " path=" + path);
					res = -6;
				} else {
					// The list state is stored only on entering raw mode, so later raw files don't
					// overwrite it with raw state.
					if(!mRawFileMode) {
						storeNP();
						mRawFileMode = true;
					}

					TagAndMeta tagg = Utils.requireNonNull(mTrackMetaProcessor).readMeta(mediaType, path);
					if(tagg == null) {
						tagg = new TagAndMeta();
					}

					writeRawFileEntryIntoDb(path, fileInfo.displayName, tagg, mediaType);
					Uri rawUri = mRestLibrary.rawEntity.getUri();
					Uri filesUri = mRestLibrary.filesEntity.getUri();

					String displayName = tagg.title;
					if(displayName == null || displayName.length() == 0) {
						displayName = TitleFormatter.format(null, fileInfo.displayName, path, mContext.getString(R.string.no_title), AppSettings.Settings.title_filename);
					}

					closeCatCursor();

					// Uses the raw entity for every role and no category labels or metadata, so
					// the category cursor closed above isn't needed.
					setFilesLoadedStateAndIncNPSerial(getRawFilesFakeCursor(), rawUri, rawUri, mRestLibrary.rawEntity, mRestLibrary.rawEntity, null, null, null);

					int npSerial = mNPSerialId;
					String readableFilename = fileInfo.displayName;
					String out = mContext.getString(R.string.raw_file);
					int color = Utils.resolveAttr(mContext, R.attr.col_raw);
					mCurrentTrack = new Track(-2L, 0L, 0L, 0L, 0L, 0L, npSerial, 1, 0, path, readableFilename, 268435517, out, color,
							0, displayName, tagg.album, tagg.artist, tagg.albumArtist, tagg.durationMS, tagg.bitrate, 0, tagg.track, 0,
							null, null, null, false, null,
							mediaType, false, 0, 0L, null, null,
							filesUri, rawUri, null, mNextTrackSerial.getAndIncrement(), mRestLibrary.rawEntity, mRestLibrary.rawEntity,
							0L, filesUri, mRestLibrary, null, null);

					mMetaTrackInfo = null;
					// A raw track must not pick up the stored list's serial.
					mLastStoredStateTrack = null;
					res = 1;
				}
			}
		}
		return res;
	}

	/**
	 * Loads the list for filesUri and moves to the track it points to.
	 * If shMode is -1, the shuffle mode from the uri or the current one is used.
	 *
	 * @return 1 or a negative error
 	 */
	private int toUriCore(Uri fileUri, boolean forceReshuffle, int shMode, boolean skipShuffleSmartCheck) {
		int res;
		int newShMode = extractShuffle(fileUri);
		if(newShMode == -1) {
			newShMode = mShuffle;
		}
		if(shMode == -1) {
			shMode = newShMode;
		}

		// Compared against the requested mode, before the shuffling list check below can change
		// it.
		boolean shuffleChanged = mShuffle != shMode;
		if(shMode == 0)
			forceReshuffle = false;

		ListEntity listEntity = mRestLibrary.matchUri(fileUri);
		if(! (listEntity instanceof FilesEntity) ) {
			if(listEntity instanceof ListEntity.CategoryEntity) {
				listEntity = ((ListEntity.CategoryEntity)listEntity).getFilesEntity();
			}
			if( !(listEntity instanceof FilesEntity) ) {
				Log.e("RestNowPlaying", "toUriCore failed to match filesUri=" + fileUri + " entity=" + listEntity, new Exception());
				return -6;
			}
		}
		FilesEntity filesEntity = (FilesEntity)listEntity;

		if(shMode == 1 && !skipShuffleSmartCheck && filesEntity instanceof ListEntity.ShufflingList) {
			shMode = 2;
		}

		Uri filesUri = prepareFilesUri(filesEntity, fileUri, shMode);

		CategoryUriMatch catListUriMatchTmp = getParentCategoryListUriMatch(filesEntity, filesUri, shMode);

		long entryId = filesEntity.getIdFromUri(filesUri);
		boolean explicitC = false;
		long catId;
		if(catListUriMatchTmp.entity instanceof ListEntity.CategoryEntity) {
			// explicitC is set when the parent category differs from the id in the uri; it makes
			// the load go through the category cursor.
			catId = ((ListEntity.CategoryEntity)catListUriMatchTmp.entity).resolveParentId(Utils.requireNonNull(mDb), entryId, shMode == 2 && TypedPrefs.hier_flat_shf);
			explicitC = catId != entryId;
		} else {
			catId = entryId;
		}

		// While a raw file plays, only the raw uri is accepted and only if the raw track is
		// current; any other uri leaves raw mode.
		if(mRawFileMode) {
			if(filesEntity instanceof FilesEntity.RawEntity) {
				if(mCurrentTrack != null && mCurrentTrack.isRaw()) {
					return 1;
				}
				return -6;
			}
			mRawFileMode = false;
		}

		if(mFilesCursor != null && !shuffleChanged
				&& catListUriMatchTmp.uri.getEncodedPath().equals(mCatUriMatch.uri.getEncodedPath())
				&& !forceReshuffle && !(mFilesEntity instanceof FilesEntity.UnknownEntity)) {
			Uri currentFilesUri = mFilesUri;
			if(currentFilesUri != null && filesUri.getPath().equals(currentFilesUri.getPath())
					&& Utils.equalsNullable(filesUri.getQuery(), currentFilesUri.getQuery())) {
				// Path and query both match the loaded list, so only the cursor position needs to
				// change below.
				res = 1; // is already correct list
			} else {
				Cursor catCursor = mCatCursor;
				if(catCursor != null) {
					long currentCatId = moveCatCursorToId(catCursor, catId, catListUriMatchTmp, filesUri, false);
					// moveCatCursorToId returns 0 only when the cursor is empty and no category id
					// was known.
					if(currentCatId == 0) {
						Log.e("RestNowPlaying", "toUriCore FAIL 2 to move catCursor catCursor.count=" + catCursor.getCount() + " currentCatId=" + currentCatId + " catListUriMatch=" + catListUriMatchTmp);
						return -6;
					}
				}
				res = loadFilesCursorAndSetState(filesUri, filesEntity, catCursor, catListUriMatchTmp, shMode, forceReshuffle, explicitC, 0);
			}
		} else {
			Cursor catCursor;
			// Shuffle-all and lists whose parent is itself a files list have no category cursor.
			if(shMode != 1 && !(catListUriMatchTmp.entity instanceof FilesEntity)) {
				boolean keepCurrentPos = false;
				if(forceReshuffle && (shMode == 3 || shMode == 4)) {
					reshuffleEntity(catId, catListUriMatchTmp.entity, filesUri);
					// With shf_no_cur on a folder, the reshuffled category list starts at its
					// first row instead of the current category.
					keepCurrentPos = catListUriMatchTmp.entity instanceof FolderEntity
							&& fileUri.getBooleanQueryParameter("shf_no_cur", false);
				}

				catCursor = mContentProvider.query(catListUriMatchTmp.uri, null, null, null, null);
				if(catCursor == null) {
					Log.e("RestNowPlaying", "toUriCore got null catCursor uri=" + catListUriMatchTmp.uri);
					return -6;
				}
				if(catCursor.getCount() == 0) {
					Log.e("RestNowPlaying", "toUriCore got empty catCursor uri=" + catListUriMatchTmp.uri);
					catCursor.close();
					return -6;
				}
				if(catCursor.isBeforeFirst()) {
					catCursor.moveToFirst();
				}

				moveCatCursorToId(catCursor, catId, catListUriMatchTmp, filesUri, keepCurrentPos);
			} else {
				catCursor = null;
				if(filesEntity instanceof QueueEntity) {
					// Entering the queue from a list stores the list first, so it can be restored
					// when the queue ends.
					if(mFilesUri != null && !isQueueMode()) {
						storeNP();
					}
					mHasPendingQueue = false;
				}
			}

			res = loadFilesCursorAndSetState(filesUri, filesEntity, catCursor, catListUriMatchTmp, shMode, forceReshuffle, explicitC, 0);

			// On success the new category cursor replaces the old one; on failure it is closed
			// here, since nothing else holds it.
			if(res > 0) {
				closeCatCursor();
				mCatCursor = catCursor;

				mCatUriMatch = catListUriMatchTmp;
			} else if(catCursor != null) {
				catCursor.close();
			}
		}

		boolean isQueue = isQueueMode();
		// After a shuffle-all reshuffle the list starts with the requested track, so the cursor
		// stays on row 0; the queue is always positioned.
		if(res > 0 && (shMode != 1 || !forceReshuffle || isQueue)) {
			res = moveFilesCursorToId(fileUri);
			if(res < 0) {
				// In the queue a missing entry falls back to the first unplayed entry, in a list
				// to the first row.
				if(isQueue) {
					res = moveToFirstNotPlayedQueueEntryOrLast();
				} else {
					if(res < 0) Log.e("RestNowPlaying", "toUriCore FAIL to moveFilesCursorToId uri=" + fileUri + " res=" + res);
					Cursor filesCursor = mFilesCursor;
					if(res < 0 && filesCursor != null && filesCursor.getCount() > 0 && filesCursor.moveToFirst()) {
						res = 1;
					} else {
						if(res < 0) Log.e("RestNowPlaying", "toUriCore FAIL to moveFilesCursorToId to first item uri=" + fileUri);
					}
				}
			}
		}

		if (res > 0) {
			commitShuffle(shMode);
		}
		return res;
	}

	/**
	 * Non-positive results pass through unchanged. In raw mode the Track set by
	 * toFileUriAndMaybeRawmode is kept, since the fake cursor has no track row.
	 */
	private int updateCurrentTrack(int res) {
		if(res > 0) {
			mMetaTrackInfo = null;
			if(!mRawFileMode) {
				mCurrentTrack = getCurrentTrack();
			}
		}
		return res;
	}

	/**
	 * Without a display name the path is split into parent and file name; with one the parent is
	 * empty and the full path goes into the name column. Placeholder 1 fills the path column and 2
	 * the name column. Missing album and artist tags are stored as empty strings, and a missing
	 * title falls back to the file name.
	 */
	private void writeRawFileEntryIntoDb(String path, String filename, TagAndMeta metaAndAlbumArt, int mediaType) {
		String parentPath;
		String fileName = filename;
		if(filename == null) {
			parentPath = FileNameUtils.getParent(path);
			fileName = FileNameUtils.getName(path);
			path = fileName;
		} else {
			parentPath = "";
		}

		// Bit 4 of the scan result sets aa_status to 1.
		boolean isArtAt = (metaAndAlbumArt.scanRes & 4) != 0;
		SQLiteStatement st = Utils.requireNonNull(mRawFileSt);
		st.bindString(1, parentPath);
		st.bindString(2, path);
		st.bindString(3, FileNameUtils.stripLeadingNumber(fileName));
		st.bindString(4, Utils.isEmpty(metaAndAlbumArt.title)? fileName : metaAndAlbumArt.title);
		st.bindString(5, metaAndAlbumArt.album != null? metaAndAlbumArt.album : "");
		st.bindString(6, metaAndAlbumArt.album != null? metaAndAlbumArt.album : "");
		st.bindString(7, metaAndAlbumArt.artist != null? metaAndAlbumArt.artist : "");
		st.bindString(8, metaAndAlbumArt.artist != null? metaAndAlbumArt.artist : "");
		st.bindLong(9, metaAndAlbumArt.durationMS);
		st.bindLong(10, mediaType);
		st.bindLong(11, isArtAt? 1 : 0);
		st.bindLong(12, metaAndAlbumArt.bitrate);
		// A failed write is only logged; the raw track is still built from the tags in memory.
		try {
			st.execute();
		} catch(Exception e) {
			Log.e("RestNowPlaying", "", e);
		}
	}

	public final void close() {
		closeNowPlaying();
	}

	/**
	 * Moves to the first category and loads it; unlike nextCategory a success returns the load
	 * result 1, not 2. A failed move restores the position and returns -6.
	 */
	public final int firstCategory() {
		int res = -6;
		if(supportsCategoryNavigation()) {
			Cursor catCursor = mCatCursor;
			if(catCursor != null) {
				int catCursorPos = catCursor.getPosition();
				if(!catCursor.moveToFirst()) {
					catCursor.moveToPosition(catCursorPos);
				} else {
					FilesEntity filesEntity = mFilesEntity;
					if(filesEntity == null) {
						Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
					} else {
						int loadRes = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true, 0);
						res = updateCurrentTrack(loadRes);
					}
				}
			}
		}
		return res;
	}

	public final String getMayBeUpdatedMetaTrackInfo() {
		return mMetaTrackInfo;
	}

	public final int getNPSerial() {
		return mNPSerialId;
	}

	/**
	 * Builds the parent list uri from the entity's list uri, the id in the files uri as fragment,
	 * "shs=1" for modes 3 and 4, and "no_empty=1" except for smart shuffle over a flat folder.
	 * Example: mode 3 and id 7 give "?shs=1&no_empty=1#7".
	 */
	public final CategoryUriMatch getParentCategoryListUriMatch(FilesEntity filesEntity, Uri filesUri, int shMode) {
		ListEntity filesListEntity = filesEntity.getListEntity();
		Uri.Builder catListUriBuilder = filesListEntity.getUri().buildUpon();
		long id = filesEntity.getIdFromUri(filesUri);
		if(id != 0) {
			catListUriBuilder.fragment(Long.toString(id));
		}
		if(shMode == 3 || shMode == 4) {
			catListUriBuilder.appendQueryParameter("shs", "1");
		}
		if(shMode != 2 || !TypedPrefs.hier_flat_shf || !(filesEntity instanceof FolderEntity.FlatFolder)) {
			catListUriBuilder.appendQueryParameter("no_empty", "1");
		}

		CategoryUriMatch catListUriMatch = new CategoryUriMatch(filesListEntity, Utils.requireNonNull(catListUriBuilder.build()));
		return catListUriMatch;
	}

	public final int getRepeatMode() {
		return mRepeat;
	}

	public final int getShuffleMode() {
		return mShuffle;
	}

	public final Track getTrack() {
		return mCurrentTrack;
	}

	/**
	 * Compares by identity with both the category entity and the requested files entity.
	 */
	public final boolean hasEntityLoaded(ListEntity entity) {
		return mCatUriMatch.entity == entity || mFilesEntity == entity;
	}

	public final boolean hasSomething() {
		return mCurrentTrack != null;
	}

	/**
	 * Same as firstCategory but moves to the last category row.
	 */
	public final int lastCategory() {
		int res = -6;
		if(supportsCategoryNavigation()) {
			Cursor catCursor = mCatCursor;
			if(catCursor != null) {
				int catCursorPos = catCursor.getPosition();
				if(!catCursor.moveToLast()) {
					catCursor.moveToPosition(catCursorPos);
				} else {
					FilesEntity filesEntity = mFilesEntity;
					if(filesEntity == null) {
						Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
					} else {
						int loadRes = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true, 0);
						res = updateCurrentTrack(loadRes);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Moves to the next track. With peek set, only the files cursor is moved and the current track is not updated.
	 */
	public final int next(boolean auto, boolean peek) {
		int res = -10;

		int repeat = mRepeat;
		// A peek must not leave raw mode, because it would replace the list being peeked.
		if(!peek && mRawFileMode) {
			restoreNPFromRawFileMode();
		}

		boolean queueMode = isQueueMode();
		if(repeat == 3 && auto && hasSomething()) {
			res = 3;
		} else {
			if (!peek) {
				if (!queueMode) {
					int queueRes = startQueueIfNeededOnNext();
					if (queueRes >= 0) {
						return updateCurrentTrack(queueRes);
					}
				}
			} else if(shouldMoveToQueueAfterSong()) {
				// A peek returns -10 here, the "queue next" info, since the queue would take over
				// after this song.
				return res;
			}
			Cursor filesCursor = mFilesCursor;
			if(filesCursor != null && !filesCursor.isClosed()) {
				int filesCursorPos = filesCursor.getPosition();
				int moveRes;
				if(filesCursor.moveToNext()) {
					moveRes = 1;
				} else {
					// Keep position
					filesCursor.moveToPosition(filesCursorPos);
					moveRes = -3;
				}
				if(moveRes < 0) {
					if (queueMode) {
						if(peek) {
							// -9 is the "queue end" info for a peek.
							return -9;
						}
						mHasPendingQueue = false;
						// Queue end setting 1 returns to the stored list; otherwise repeat 1 wraps
						// the queue and anything else stops with -3.
						if(TypedPrefs.queue_end == 1) {
							return exitQueueImpl();
						}
						if(repeat == 1) {
							if(filesCursor.moveToFirst()) {
								return updateCurrentTrack(1);
							}
							Log.e("RestNowPlaying", "next failed to repeat queue");
						}
						return -3;
					}
					if(peek && shouldMoveToQueueAfterList()) {
						return res;
					}
					int queueRes = startQueueIfNeededOnList();
					if(queueRes > 0) {
						return updateCurrentTrack(1);
					}
					if(repeat == 1) {
						// Unshuffled and mode 3 lists wrap to their first row; shuffled lists are
						// reloaded in a new order.
						if(mShuffle != 1 && mShuffle != 2 && mShuffle != 4) {
							if (filesCursor.moveToFirst()) {
								res = 1;
							} else {
								res = -1;
							}
						} else {
							if(peek) {
								// -8 is the "reshuffle" info for a peek.
								return -8;
							}
							// reload the list reshuffled, keeping the current track
							Uri fileUri = Utils.requireNonNull(mFilesUri);

							long currentId = getCurrentId();
							if(currentId != 0) {
								Uri.Builder uriBuilder = fileUri.buildUpon();
								FilesEntity.appendId(uriBuilder, currentId);
								Uri idUri = uriBuilder.build();
								if (idUri == null) {
									throw new AssertionError();
								}
								fileUri = idUri;
							}
							// The current track's id is in the uri, so the reshuffled list starts
							// with that track and next then moves past it instead of replaying it.
							int toUriRes = toUriCore(fileUri, true, -1, false);
							// With a single track another step would hit the list end again, so
							// the reload result is returned as it is.
							if(toUriRes > 0 && getTotalCount() > 1) {
								res = next(true, false);
								if(res <= 0) {
									res = toUriRes;
								}
							} else {
								res = toUriRes;
							}
						}
					} else {
						// Automatic advances move on to the next category only with repeat 2; a
						// manual next always does when categories exist outside shuffle-all.
						if(mShuffle != 1 && mCatCursor != null && (repeat == 2 || !auto)) {
							if (!peek) {
								return nextCategory();
							}
							// -11 is the "list end" info, which getNextTrackInfoString completes
							// with the next category's name.
							return -11;
						}
						res = -3;
					}
				} else {
					res = moveRes;
				}
				if(!peek) {
					res = updateCurrentTrack(res);
				}
			} else {
				res = -1;
			}
		}
		return res;
	}

	/**
	 * Leaves raw mode, then either leaves the queue, starts a pending queue, or steps to the next
	 * category, wrapping to the first when there are at least two. A single category restores the
	 * position and gives -3; a loaded category gives 2.
	 */
	public final int nextCategory() {
		int res = -6;
		if(mRawFileMode) {
			restoreNPFromRawFileMode();
		}

		if(supportsCategoryNavigation()) {
			if(isQueueMode()) {
				res = exitQueueImpl();
			} else {
				int queueRes = startQueueIfNeededOnList();
				if(queueRes > 0) {
					res = updateCurrentTrack(queueRes);
				} else {
					Cursor catCursor = mCatCursor;
					if(catCursor != null) {
						int catCursorPos = catCursor.getPosition();
						if(!catCursor.moveToNext() && (catCursor.getCount() <= 1 || !catCursor.moveToFirst())) {
							catCursor.moveToPosition(catCursorPos);
							res = -3;
						} else {
							FilesEntity filesEntity = mFilesEntity;
							if(filesEntity == null) {
								Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
							} else {
								int loadRes = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true, 0);
								res = updateCurrentTrack(loadRes > 0? 2 : loadRes);
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * In queue mode the queue cursor is requeried and the current entry found again by its entry
	 * id. When the entry is gone, the cursor goes to its old position, clamped to the last row. An
	 * empty queue clears the pending flag and, with queue end setting 0, restores the list.
	 * Outside the queue only the pending flag is refreshed. Returns whether the caller should
	 * switch playback.
	 */
	public final boolean onQueueUpdated(boolean isPlaying) {
		boolean needQueue;
		if(isQueueMode()) {
			boolean valid;
			Cursor filesCursor = mFilesCursor;
			if(filesCursor == null) {
				Log.e("RestNowPlaying", "", new Exception());
				return false;
			}
			try {
				// requery leaves the cursor before its first row, so moveToNext lands on row 0 and
				// proves the queue is not empty.
				valid = filesCursor.requery() && !filesCursor.isClosed() && filesCursor.getCount() > 0 && filesCursor.isBeforeFirst() && filesCursor.moveToNext();
			} catch(Throwable e) {
				Log.e("RestNowPlaying", "", e);
				valid = false;
			}
			if(valid) {
				// The queue contents changed, so it counts as a new state even when the same track
				// stays current.
				incNPSerial();
				Track track = mCurrentTrack;
				if(track != null) {
					long entryId = track.entryId;
					int posHint = track.position;
					if(ColumnNames.findPositionWithScan(filesCursor, getFilesCursorEntryColIndex(filesCursor), entryId, posHint, -1, -1, false) == -1) {
						if (posHint >= filesCursor.getCount()) {
							filesCursor.moveToPosition(filesCursor.getCount() - 1);
						} else {
							filesCursor.moveToPosition(posHint);
						}
					}
					updateCurrentTrack(1);
				}
				needQueue = false;
			} else {
				mHasPendingQueue = false;
				if(TypedPrefs.queue_end == 0 && restoreNP(true) > 0) {
					showQueueToast(false);
				}
				needQueue = true;
			}
		} else {
			mHasPendingQueue = getQueueUnplayedSongs() > 0;
			// Only an immediate start setting switches right away, and only while playing.
			needQueue = isPlaying && shouldMoveToQueueImmediately();
		}
		int[] statsArr = getQueueStats();
		mPlayerMsgBus.post(R.id.msg_queue_stats, statsArr[0], statsArr[1], null);

		return needQueue;
	}

	/**
	 * Must be called once after construction; it compiles the statements and sets the pending
	 * queue flag from the stored queue statistics.
	 */
	public final void postCreate() {
		initSql();
		int[] stats = getQueueStats();
		int queuePlayed = stats[0];
		int queueTotal = stats[1];
		// Settings 2 and 3 mark a queue with unplayed entries as pending. Example: 3 played of 5
		// gives pending; 5 of 5 does not.
		if(TypedPrefs.queue_start == 3 || TypedPrefs.queue_start == 2) {
			mHasPendingQueue = queuePlayed < queueTotal && queueTotal > 0;
		}
		if(queueTotal > 0) {
			mPlayerMsgBus.post(R.id.msg_queue_stats, queuePlayed, queueTotal, null);
		}
	}

	/**
	 * At the list start the queue is left, shuffle-all stops with -4, and repeat 1 wraps
	 * unshuffled lists to their last row while other shuffle modes keep the track. Without repeat
	 * the previous category is loaded at its last track, or -4 is returned. A cursor that moved
	 * back gives 1.
	 */
	public final int prev() {
		int res = -1;
		int loadRes;

		if(mRawFileMode) {
			restoreNPFromRawFileMode();
		}

		Cursor filesCursor = mFilesCursor;
		if(filesCursor != null) {
			int filesCursorPos = filesCursor.getPosition();
			int moveRes;
			if(filesCursor.moveToPrevious()) {
				moveRes = 1;
			} else {
				// restore position
				filesCursor.moveToPosition(filesCursorPos);
				moveRes = -4;
			}

			if(moveRes <= 0) {
				if(isQueueMode()) {
					return exitQueueImpl();
				}
				if (mShuffle == 1) {
					return -4;
				}
				loadRes = 1;
				if(mRepeat == 1) {
					// Only mode 0 wraps; shuffled modes keep the current row with result 1, so the
					// same track is rebuilt.
					if(mShuffle == 0 && !filesCursor.moveToLast()) {
						loadRes = -1;
					}
				} else {
					if(mShuffle != 1 && mCatCursor != null) {
						return prevCategory(true);
					}
					loadRes = -4;
				}
			} else {
				loadRes = moveRes;
			}
			res = updateCurrentTrack(loadRes);
		}
		return res;
	}

	/**
	 * Leaves raw mode first; the flag stays false, so the previous category starts at its first
	 * track.
	 */
	public final int prevCategory() {
		if(mRawFileMode) {
			restoreNPFromRawFileMode();
		}
		return prevCategory(false);
	}

	/**
	 * Closes the tag reader's source, every compiled statement, the statement cache and all
	 * cursors; mDb itself stays open.
	 */
	public final void release() {
		if(mTrackMetaProcessor != null) {
			mTrackMetaProcessor.source.close();
			mTrackMetaProcessor = null;
		}
		if(mUpdatePlayedAtSt != null) {
			mUpdatePlayedAtSt.close();
		}
		if(mUpdateDurationSt != null) {
			mUpdateDurationSt.close();
		}
		if(mUpdateLastPosSt != null) {
			mUpdateLastPosSt.close();
		}
		if(mUpdateLastPosNoPlayedFullyAtSt != null) {
			mUpdateLastPosNoPlayedFullyAtSt.close();
		}
		if(mUpdatePlayedTimesAndLastPosSt != null) {
			mUpdatePlayedTimesAndLastPosSt.close();
		}
		if(mRawFileSt != null) {
			mRawFileSt.close();
		}
		if(mQueueUnplayedCountSt != null) {
			mQueueUnplayedCountSt.close();
		}

		StatementCache stCache = mStatementCache;
		LruMap.EntryIterator entryIterator = stCache.map.iterator();
		while(entryIterator.hasNext){
			SQLiteStatement st = (SQLiteStatement)entryIterator.next();

			if(st != null) {
				st.close();
			}
		}
		stCache.map.clear();

		closeNowPlaying();
	}

	/**
	 * Reloads the metadata of the current list, for example after its memorized position changed.
	 */
	public final void reloadListMeta() {
		if(mFilesUri != null) {
			mListMeta = loadListMeta(mCatUriMatch, mFilesUri);
		} else {
			mListMeta = null;
		}
	}

	@Override
	public final int resolvePathAndMayBeHandleIt(String path, boolean queue) {
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selArgs = new ArrayList<>(2);
		if(FilesEntity.appendSelection(selection, selArgs, path, queue)) {
			Cursor cursor = mContentProvider.query(mRestLibrary.filesEntity.getUri(),
					new String[]{ "folder_files._id", "folder_files.folder_id" },
					selection.toString(), selArgs.toArray(new String[selArgs.size()]), null);
			if(cursor != null) {
				try {
					if(cursor.getCount() > 0 && cursor.moveToNext()) {
						long folderFileId = cursor.getLong(0);
						long folderId = cursor.getLong(1);
						return toUri(mRestLibrary.folders.getUri().buildUpon()
								.appendEncodedPath(Long.toString(folderId))
								.appendEncodedPath("files")
								.appendEncodedPath(Long.toString(folderFileId)).build(), false, -1, false, null);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return -6;
	}

	/**
	 * Clears the next-info text, since it described the next track of the previous one.
	 */
	public final void setCurrentTrack(Track track) {
		mMetaTrackInfo = null;
		mCurrentTrack = track;
	}

	/**
	 * A peeked next depends on the repeat mode, so the next-info text is recomputed whenever the
	 * mode changes.
	 */
	public final void setRepeatMode(int repeatMode) {
		if(repeatMode != mRepeat) {
			mRepeat = repeatMode;

			// the next track info depends on the repeat mode
			if(mFilesCursor != null) {
				PrefetchInfo prefetchInfo = mPrefetchInfo;
				getNextTrackInfoString(prefetchInfo);
				mMetaTrackInfo = prefetchInfo.info;
			} else {
				mMetaTrackInfo = null;
			}
		}
	}

	/**
	 * @return true if the current track changed
	 */
	public final boolean setShuffleMode(int newShuffle, boolean fromShuffleId) {
		boolean changed;
		if(newShuffle == mShuffle) {
			changed = false;
		} else {
			Track dynState = mCurrentTrack;
			Uri.Builder uri = null;
			if(dynState != null) {
				// leaving shuffle all: reload the track within its category list
				if(mShuffle == 1 && mCatUriMatch.entity instanceof ListEntity.CategoryEntity && !isQueueMode()) {
					ListEntity.CategoryEntity catEntity = (ListEntity.CategoryEntity)mCatUriMatch.entity;
					ListEntity filesListEntity = catEntity.getFilesEntity();
					if(filesListEntity instanceof ListEntity.FolderList) {
						ListEntity.FolderList folderList = (ListEntity.FolderList)filesListEntity;
						long catId = ColumnNames.parseLongSafe(mCatUriMatch.uri.getEncodedFragment());

						if(catId != 0 || mCatUriMatch.entity instanceof QueueEntity) {
							long fileId = folderList.resolveFileId(Utils.requireNonNull(mDb), catId, dynState.fileId);
							if(fileId != 0) {
								uri = catEntity.buildCategoryUri(catId, 0L, -1).appendEncodedPath(Long.toString(fileId));
							}
						}
					}
				}

				if(uri == null) {
					uri = dynState.getUriBuilder();
				}
			}

			if(uri == null) {
				commitShuffle(newShuffle);
			} else {
				// The shuffling list check is skipped, so the chosen mode is used as given.
				toUri(uri.appendQueryParameter("shf", Integer.toString(newShuffle)).build(), !TypedPrefs.no_reshuffle,
						-1, true, null);
			}
			changed = dynState != mCurrentTrack;
		}

		return changed;
	}

	/**
	 * Streams always restore. Other tracks restore when the restore setting is on and the track is
	 * longer than the minimum minutes, otherwise only when the list's metadata asks for it.
	 * Example: a minimum of 10 minutes gives a 600000 ms threshold, so a 9-minute track in a list
	 * without metadata returns false.
	 */
	public final boolean shouldRestorePerTrackPos(Track track) {
		boolean res = true;
		if(!(track.entity instanceof StreamEntity)
				&& (!TypedPrefs.restore_pos || track.getDuration() <= TypedPrefs.restore_pos_min_dur * 60 * 1000)) {
			ListEntity.ListMeta listMeta = mListMeta;
			if(listMeta == null || !listMeta.restorePos) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Raw mode and an unloaded list are not stored. The queue keys get no shuffle mode, because
	 * loadNP restores the queue with the current one; apply writes asynchronously.
	 */
	public final void storeNP() {
		boolean queueMode = isQueueMode();
		if(mRawFileMode) {
			Log.e("RestNowPlaying", "attempt to store raw np, queueMode=" + queueMode + " mRawFileMode=" + mRawFileMode);
		} else {
			Uri npStateUri = mFilesUri;
			if(npStateUri == null) {
				Log.e("RestNowPlaying", "storeNP attempt to store empty np");
			} else {
				long npId = getCurrentId();
				int npPosHint = getCurrentPosHint();

				SharedPreferences.Editor pmEditor = mNpSharedPrefs.edit();
				if(queueMode) {
					pmEditor.putLong("q_id", npId);
					pmEditor.putInt("q_posHint", npPosHint);
					pmEditor.putString("q_uri", npStateUri.toString());

					pmEditor.putInt("q_posHint", npPosHint);
				} else {
					pmEditor.putLong("id", npId);
					pmEditor.putInt("posHint", npPosHint);
					pmEditor.putString("uri", npStateUri.toString());
					pmEditor.putInt("shf", mShuffle);
				}

				pmEditor.apply();
			}
		}
	}

	/**
	 * Parsed as (mCatCursor != null && mode allows it) || queue mode; in the queue, category moves
	 * leave the queue.
	 */
	public final boolean supportsCategoryNavigation() {
		return mCatCursor != null && modesSupportCategoryNavigation(mShuffle) || isQueueMode();
	}

	/**
	 * Positions outside 0 to count minus 1 give -3. A jump forward may start a pending queue
	 * first; a successful move gives 1, and a failed one restores the position and gives -6.
	 */
	public final int toPos(int posInList) {
		int res = -6;
		if(mRawFileMode) {
			restoreNPFromRawFileMode();
		}

		Cursor filesCursor = mFilesCursor;
		if(filesCursor != null) {
			if(posInList < 0 || posInList >= getTotalCount()) {
				res = -3;
			} else {
				boolean goingNextTrack = posInList > filesCursor.getPosition();
				if(goingNextTrack) {
					int queueRes = startQueueIfNeededOnNext();
					if(queueRes >= 0) {
						return updateCurrentTrack(queueRes);
					}
				}

				int position = filesCursor.getPosition();
				if(!filesCursor.moveToPosition(posInList)) {
					// restore
					filesCursor.moveToPosition(position);
				} else {
					res = updateCurrentTrack(1);
				}
			}
		}
		return res;
	}

	/**
	 * Uris of the library authority go through the list loader; any other uri is treated as an
	 * outside file.
	 */
	public final int toUri(Uri fileUri, boolean forceReshuffle, int shMode, boolean skipShuffleSmartCheck, Intent intent) {
		if(mRestLibrary.authority.equals(fileUri.getEncodedAuthority())) {
			return updateCurrentTrack(toUriCore(fileUri, forceReshuffle, shMode, skipShuffleSmartCheck));
		}

		return toFileUriAndMaybeRawmode(fileUri, intent);
	}

	/**
	 * Raw files have no library row, so only library tracks are stamped; all failures are only
	 * logged.
	 */
	public final void updateTrackPlayedAtAsNeeded(Track track) {
		if(!(track.entity.isRaw())) {
			try {
				SQLiteStatement st = mUpdatePlayedAtSt;
				if(st != null) {
					st.bindLong(1, System.currentTimeMillis());
					st.bindLong(2, track.fileId);
					try {
						st.execute();
					} catch(SQLiteDiskIOException e) {
						Log.e("RestNowPlaying", "", e);
					}
				}
			} catch(Throwable e) {
				Log.e("RestNowPlaying", "", e);
			}
		}
	}

	/**
	 * For library tracks, writes the player's duration when it differs from the stored one, then
	 * the resume position and played-fully state, then the memorized list sort key for
	 * non-streams. Raw tracks are skipped and failures are only logged.
	 */
	public final void updateTrackStatsDurationAndLastPos(Track track, boolean currentTrackEnded) {
		if(track != null) {
			boolean raw = track.isRaw();
			try {
				if(!raw) {
					Utils.requireNonNull(mTrackMetaProcessor);
					// store the duration reported by the player when it differs from the known one
					boolean writeDur;
					// Only tagged, non-favorite, local and recordable tracks get their duration
					// corrected.
					if(track.getTagStatus() != 0 && !track.favorite && track.isLocal() && track.isRecordable()) {
						int playerDuration = track.getPlayerDuration();
						int lastDuration = track.lastDuration;
						// Differences under 500 ms are ignored. Example: stored 200000 and player
						// 200300 differ by 300, so nothing is written.
						writeDur = playerDuration > 0 && playerDuration != lastDuration && Math.abs(playerDuration - lastDuration) >= 500;
					} else {
						writeDur = false;
					}
					if(writeDur) {
						SQLiteStatement st = getUpdateDurationSt();
						StringBuilder sb = mStringBuilder;
						sb.setLength(0);
						String hours = Utils.requireNonNull(mContext.getString(R.string.h_short));
						String minutes = Utils.requireNonNull(mContext.getString(R.string.m_short));
						// Rebuilds the info text stored next to the duration, so the list shows
						// the corrected length.
						FilesEntity.FolderFilesEntity.buildInfo(sb, hours, minutes, Utils.requireNonNull(mContext.getString(R.string.s_short)),
								track.mediaType, track.mediaType >= 0? MediaTypes.TYPE_NAMES[track.mediaType] : "", track.getDuration(), track.getTagStatus(), track.getLastPlayedAt(), null);
						String info = sb.toString();
						if (shouldRestorePerTrackPos(track)) {
							sb.setLength(0);
							FilesEntity.FolderFilesEntity.appendRemaining(sb, info, Utils.requireNonNull(mContext.getString(R.string.time_remaining)), track.getDuration());
							info = sb.toString();
						}
						st.bindLong(1, track.getPlayerDuration());
						st.bindString(2, info);
						st.bindLong(3, track.fileId);
						st.execute();
						st.clearBindings();
					}

					{
						int resumePos = track.resumePos;
						// keep the position only if the track didn't end and more than 2 seconds remain
						int timePlayed = resumePos >= 0 && !currentTrackEnded && resumePos < track.getDuration() - 2000? resumePos : 0;
						// The played percentage setting is clamped to 0 to 100. Example: 50 with a
						// 180000 ms track gives a 90000 ms threshold, so a resume position of
						// 100000 counts as fully played.
						boolean playedFully = resumePos >= Math.round(Utils.clamp(TypedPrefs.played_dur, 0, 100) / 100.0F * track.getDuration());

						SQLiteStatement st2;
						// Recordable entities mark played_fully_at without counting a play; others
						// increment played_times when played fully.
						if(track.entity.isRecordable()) {
							if(playedFully) {
								st2 = getUpdateLastPosSt();
							} else {
								st2 = getUpdateLastPosNoPlayedFullyAtSt();
							}
						} else {
							if(playedFully) {
								st2 = mUpdatePlayedTimesAndLastPosSt;
							} else {
								st2 = getUpdateLastPosNoPlayedFullyAtSt();
							}
						}
						st2.bindLong(1, timePlayed);
						st2.bindLong(2, track.fileId);
						st2.execute();
						// Bindings are cleared because the statements are cached and reused for
						// later tracks.
						st2.clearBindings();
					}
					if(!MediaTypes.isStream(track.mediaType) && track.memorizedList instanceof ListEntity.MemorizedList) {
						ListEntity.MemorizedList memorizedListEntity = (ListEntity.MemorizedList)track.memorizedList;
						memorizedListEntity.saveSortKey(Utils.requireNonNull(mDb), track.sortKey, track.fileId, track.entryId, mStatementCache);
					}
				}
			} catch(Exception e) {
				Log.e("RestNowPlaying", "", e);
			}
		}
	}

	/**
	 * Reused result holder: info holds the next-track text or null, and entityId the next entry's
	 * file id or 0.
	 */
	static final class PrefetchInfo {
		public long entityId;
		public String info;
	}
}
