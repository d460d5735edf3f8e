package com.lanvobex.audioplayer.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;

import app.activity.AppPrefs;
import app.activity.ArtWrapper;
import app.activity.BuildFlags;
import app.activity.MediaObjectState;
import app.activity.MediaPaths;
import app.activity.NotificationHelper;
import app.activity.NotificationHelperViaBuilder;
import app.activity.NotificationHost;
import app.activity.NowPlayingController;
import app.activity.PeqPipelineHelperSamsung;
import app.activity.AppSettings;
import app.activity.BandAdapter;
import app.activity.BitmapUtils;
import app.activity.TitleFormatter;
import app.activity.Track;
import app.activity.TrackMetaProcessor;

import java.util.ArrayList;

/**
 * The player: plays now playing's current track with MediaPlayer, takes the commands of the API, the widgets and
 * the notification, keeps the notification up to date, publishes its state on the service state bus and
 * broadcasts the status actions.
 */
public class PlayerService extends Service implements NotificationHost, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "PlayerService";

	public static final String ACTION_API_COMMAND = "com.lanvobex.audioplayer.API_COMMAND";
	public static final String ACTION_NATIVE_PLUGIN_COMMAND = "com.lanvobex.audioplayer.NATIVE_PLUGIN_COMMAND";
	public static final String ACTION_STATUS_CHANGED = "com.lanvobex.audioplayer.STATUS_CHANGED";
	public static final String ACTION_AA_CHANGED = "com.lanvobex.audioplayer.AA_CHANGED";
	public static final String ACTION_PLAYING_MODE_CHANGED = "com.lanvobex.audioplayer.PLAYING_MODE_CHANGED";

	/** The commands, extra "cmd" of API_COMMAND */
	public static final int CMD_TOGGLE_PLAY_PAUSE = 1;
	public static final int CMD_PAUSE = 2;
	public static final int CMD_RESUME = 3;
	public static final int CMD_STOP = 4;
	/** The widget's repeat button: the next repeat mode, as CMD_REPEAT_MODE */
	public static final int CMD_REPEAT = 5;
	public static final int CMD_PREVIOUS = 6;
	public static final int CMD_NEXT = 7;
	/** The next repeat mode, or the one in extra "repeat" (0 off, 1 list, 2 advance to the next category, 3 track) */
	public static final int CMD_REPEAT_MODE = 8;
	/** The next shuffle mode, or the one in extra "shuffle" (0 off, 1 all, 2 in list, 3 categories, 4 both) */
	public static final int CMD_SHUFFLE_MODE = 9;
	/** Opens the intent's data uri (a library list or track uri, a file, content or stream uri) and plays it */
	public static final int CMD_OPEN_TO_PLAY = 20;

	private static final int NOTIFICATION_ID = 1;

	private static ComponentName componentName;
	/** The last track of the previous service instance in this process, handed to the next NowPlayingController */
	private static Track sLastTrack;

	/** The current track's title, artist and album as read from the library or its tags */
	public String trackInfo;
	public String artistName;
	public String albumName;

	private NowPlayingController npc;
	private SharedPreferences npPrefs;
	private SimpleStateBus stateBus;
	/** The app's media state, which the media browser reads: the track and the media session's queue */
	private SimpleStateBus prefsState;
	private AppSettings library;
	private NotificationHelper notificationHelper;
	private TrackMetaProcessor artReader;
	/** Turns a provider's @ path into its document uri */
	private MediaPaths.SafResolver mediaStorage;
	private MediaPlayer player;
	/** The track loaded into the player */
	private Track playerTrack;
	private boolean prepared;
	private boolean playWhenPrepared;
	private boolean playing;
	/** The track whose play has been recorded */
	private Track playedAtTrack;
	private TitleFormatter tf;
	private ArtWrapper art = ArtWrapper.EMPTY;
	private SleepTimer sleepTimer;
	/** The process's media session, published as mdr_state on the core_service state bus while the player runs */
	private MediaSessionCompat session;
	/** The device's volume effect on the player's audio session (Samsung devices only) */
	private PeqPipelineHelperSamsung samsungHelper;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Publishes the position while playing */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			publishPosition();
			if(playing) {
				handler.postDelayed(this, 500);
			}
		}
	};
	/** Seeks from the seek bars, msg_seek(position ms), and ratings, msg_rate_track(rating, track id), on msg_bus */
	private final MsgBus.MsgBusSubscriber seekSubscriber = new MsgBus.MsgBusSubscriber() {
		@Override
		public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
			if(what == R.id.msg_seek) {
				seekTo(arg1);
			} else if(what == R.id.msg_rate_track && obj instanceof Long) {
				rate((Long)obj, arg1);
			}
		}
	};

	/** The equalizer's bands, as the screen's rows and presets set them; kept in npPrefs ("eq") */
	private ArrayList<Band> eqBands;

	/** The volume screen's messages on bus_player_svc: its gain, (bus_player_svc, 9, gain mB), and msg_apply_settings */
	private final MsgBus.MsgBusSubscriber volumeSubscriber = new MsgBus.MsgBusSubscriber() {
		@Override
		public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
			if(what == R.id.bus_player_svc && arg1 == 9) {
				applyVolume(arg2);
			} else if(what == R.id.msg_apply_settings) {
				applyVolume(TypedPrefs.no_dvc_gain_mb);
			}
		}
	};
	/** The volume screen's gain on the player's output; null if the effect can't be had */
	private LoudnessEnhancer loudness;

	/** Changes of the play queue */
	private final ContentObserver queueObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			queueChanged();
		}
	};

	public static ComponentName getComponentName(Context context) {
		ComponentName cn = componentName;
		if(cn == null) {
			componentName = cn = new ComponentName(context.getPackageName(), PlayerService.class.getName());
		}
		return cn;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		library = (AppSettings)Utils.requireNonNull(getApplicationContext().getSystemService("RestLibrary"));
		npPrefs = getSharedPreferences("NowPlaying", MODE_PRIVATE);
		stateBus = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.stateBusServiceId);
		prefsState = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.prefs_state);
		mediaStorage = new MediaPaths.SafResolver();
		npc = new NowPlayingController(getApplicationContext(), library, sLastTrack, MsgBus.Helper.fromContextOrThrow(this, R.id.bus_app), mediaStorage);
		artReader = new TrackMetaProcessor(this, mediaStorage);
		npc.postCreate();
		npc.setRepeatMode(npPrefs.getInt("repeat", 0));
		npc.restoreNP(false);

		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		notificationHelper = new NotificationHelperViaBuilder(Looper.getMainLooper(), this, this);
		sleepTimer = new SleepTimer(this, new Runnable() {
			@Override
			public void run() {
				pause();
			}
		});
		MsgBus.Helper.subscribeTo(this, R.id.msg_bus, seekSubscriber);
		loadEq();
		MsgBus.Helper.subscribeTo(this, R.id.bus_player_svc, volumeSubscriber);
		applyVolume(TypedPrefs.no_dvc_gain_mb);
		getContentResolver().registerContentObserver(library.queueEntity.getUri(), true, queueObserver);
		if(BuildFlags.isSamsung) {
			samsungHelper = new PeqPipelineHelperSamsung(Looper.getMainLooper(), getSystemService(AudioManager.class), getPackageManager(), null, false);
		}
		createSession();

		loadCurrentTrack(false, true);
		publishQueue();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			handleIntent(intent);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public void onDestroy() {
		saveCurrentTrackStats(false);
		npc.storeNP();
		sLastTrack = npc.getTrack();
		handler.removeCallbacks(positionTicker);
		sleepTimer.release();
		MsgBus.Helper.fromContextOrThrow(this, R.id.msg_bus).unsubscribe(seekSubscriber);
		releaseVolume();
		getContentResolver().unregisterContentObserver(queueObserver);
		releaseSession();
		samsungPipeline(false);
		player.release();
		artReader.source.close();
		npc.release();
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "intent=" + intent + " cmd=" + intent.getIntExtra("cmd", 0) + " src=" + intent.getStringExtra("src"));
		if(ACTION_API_COMMAND.equals(action)) {
			handleCommand(intent.getIntExtra("cmd", 0), intent);
		} else if(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
			playFromSearch(intent.getStringExtra(SearchManager.QUERY));
		} else if(ACTION_NATIVE_PLUGIN_COMMAND.equals(action)) {
			Log.w(TAG, "no native plugin takes " + intent);
		}
	}

	private void handleCommand(int cmd, Intent intent) {
		switch(cmd) {
			case CMD_TOGGLE_PLAY_PAUSE:
				if(playing) {
					pause();
				} else {
					play();
				}
				break;
			case CMD_PAUSE:
				pause();
				break;
			case CMD_RESUME:
				play();
				break;
			case CMD_STOP:
				stop();
				break;
			case CMD_NEXT:
				navigated(npc.next(false, false));
				break;
			case CMD_PREVIOUS:
				navigated(npc.prev());
				break;
			case CMD_REPEAT:
			case CMD_REPEAT_MODE:
				npc.setRepeatMode(intent.getIntExtra("repeat", (npc.getRepeatMode() + 1) % 4));
				npPrefs.edit().putInt("repeat", npc.getRepeatMode()).apply();
				playingModeChanged();
				break;
			case CMD_SHUFFLE_MODE:
				if(npc.setShuffleMode(intent.getIntExtra("shuffle", (npc.getShuffleMode() + 1) % 5), false)) {
					loadCurrentTrack(playing, false);
				}
				playingModeChanged();
				break;
			case CMD_OPEN_TO_PLAY:
				Uri uri = intent.getData();
				int res = uri != null? npc.toUri(uri, false, -1, false, intent) : -6;
				navigated(res);
				if(res > 0) {
					play();
				}
				break;
			default:
				Log.w(TAG, "unknown cmd=" + cmd);
		}
	}

	/**
	 * Plays the first library track whose title, artist or album has the query, or the current track for an empty
	 * query.
	 */
	private void playFromSearch(String query) {
		if(!Utils.isEmpty(query)) {
			RestProvider provider = (RestProvider)Utils.requireNonNull(getApplicationContext().getSystemService("__RestProvider"));
			AppSettings library = (AppSettings)Utils.requireNonNull(getApplicationContext().getSystemService("RestLibrary"));
			Uri filesUri = library.filesEntity.getUri();
			String like = "%" + query + "%";
			try(Cursor c = provider.query(filesUri, new String[]{ "folder_files._id" },
					"title_tag LIKE ? OR artist_tag LIKE ? OR album_tag LIKE ? OR folder_files.name LIKE ?",
					new String[]{ like, like, like, like }, null)) {
				if(c == null || !c.moveToFirst()) {
					Log.w(TAG, "nothing found for query=" + query);
					return;
				}
				navigated(npc.toUri(filesUri.buildUpon().appendEncodedPath(Long.toString(c.getLong(0))).build(), false, -1, false, null));
			}
		}
		play();
	}

	/**
	 * The play queue changed: now playing follows it as its queue rules say (a switch that keeps the track is a
	 * move into the queue), and the media session gets it.
	 */
	private void queueChanged() {
		if(npc.onQueueUpdated(playing) && npc.getTrack() == playerTrack) {
			navigated(npc.next(false, false));
		} else if(npc.getTrack() != playerTrack) {
			loadCurrentTrack(playing, false);
		}
		publishQueue();
	}

	/** The play queue as the media session's queue, once a media client has asked for it (send_mediasession_q) */
	private void publishQueue() {
		if(!TypedPrefs.send_mediasession_q) {
			return;
		}
		ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
		try(Cursor c = getContentResolver().query(library.queueEntity.getUri(), new String[]{ "queue._id", "title_tag", "artist_tag" }, null, null, null)) {
			while(c != null && c.moveToNext()) {
				queue.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder().setTitle(c.getString(1)).setSubtitle(c.getString(2)).build(), c.getLong(0)));
			}
		}
		MediaObjectState media = prefsState.getObjectState(R.id.bus_obj_state_media);
		media.getPlayback().setQueue(queue);
		prefsState.setState(R.id.bus_obj_state_media, media);
	}

	/** A navigation result: a new track is loaded keeping the play state, 3 replays the track */
	private void navigated(int res) {
		if(res == 3) {
			player.seekTo(0);
		} else if(res > 0) {
			loadCurrentTrack(playing, false);
		} else {
			Log.w(TAG, "navigation res=" + res);
		}
	}

	/**
	 * Loads now playing's track into the player, playing it when play is set; the track's statistics are updated
	 * as it is left. restored keeps the per-track position of a track opened from the stored state.
	 */
	private void loadCurrentTrack(boolean play, boolean restored) {
		Track track = npc.getTrack();
		if(playerTrack != null && track != playerTrack && (track == null || !Utils.equalsNullable(track.path, playerTrack.path)
				|| track.fileId != playerTrack.fileId)) {
			saveCurrentTrackStats(false);
		} else if(playerTrack != null && track != null && prepared) {
			// the same file in a reloaded list: it plays on
			track.resumePos = playerTrack.resumePos;
			track.playerDuration = playerTrack.playerDuration;
			playerTrack = track;
			trackChanged();
			return;
		}
		playerTrack = track;
		prepared = false;
		playWhenPrepared = play;
		samsungPipeline(false);
		player.reset();
		if(track == null) {
			playing = false;
			trackChanged();
			return;
		}
		if(restored && npc.shouldRestorePerTrackPos(track)) {
			track.resumePos = readLastPos(track);
		}
		try {
			Uri uri = MediaPaths.isAtPath(track.path)? mediaStorage.getDocUriForPath(this, track.path) : Uri.parse(track.path);
			if(uri.getScheme() != null && !uri.getScheme().equals("file")) {
				player.setDataSource(this, uri, null);
			} else {
				player.setDataSource(track.path);
			}
			player.prepareAsync();
		} catch(Exception e) {
			Log.e(TAG, "path=" + track.path, e);
			playing = false;
		}
		trackChanged();
	}

	/** The stored last position of a library track, 0 if none */
	private int readLastPos(Track track) {
		if(track.isRaw()) {
			return 0;
		}
		RestProvider provider = (RestProvider)getApplicationContext().getSystemService("__RestProvider");
		try {
			return (int)android.database.DatabaseUtils.longForQuery(provider.getWritableDatabase(),
					"SELECT IFNULL(last_pos, 0) FROM folder_files WHERE _id=?", new String[]{ Long.toString(track.fileId) });
		} catch(Exception e) {
			Log.w(TAG, "", e);
			return 0;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		Track track = playerTrack;
		track.playerDuration = mp.getDuration();
		if(track.resumePos > 0 && track.resumePos < track.playerDuration) {
			mp.seekTo(track.resumePos);
		}
		samsungPipeline(true);
		publishSessionMetadata();
		if(playWhenPrepared) {
			play();
		} else {
			publishPosition();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Track track = playerTrack;
		if(track == null) {
			return;
		}
		track.resumePos = track.playerDuration;
		npc.updateTrackStatsDurationAndLastPos(track, true);
		// the play is counted: a track that stays loaded is left from its start, adding no play
		mp.seekTo(0);
		if(sleepTimer.onTrackEnd()) {
			// the sleep timer stops playback at the track's end
			track.resumePos = 0;
			playing = false;
			statusChanged();
			return;
		}
		// the statistics are saved; the next load mustn't save them again
		playerTrack = null;
		int res = npc.next(true, false);
		if(res == 3) {
			playerTrack = track;
			track.resumePos = 0;
			mp.start();
		} else if(res > 0) {
			loadCurrentTrack(true, false);
		} else {
			// the list ended
			playerTrack = track;
			track.resumePos = 0;
			prepared = true;
			playing = false;
			statusChanged();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "player error what=" + what + " extra=" + extra + " track=" + playerTrack);
		// the next play loads the track again, from the position last shown
		if(playerTrack != null) {
			playerTrack.resumePos = stateBus.getIntState(R.id.state_track_pos);
		}
		prepared = false;
		playerTrack = null;
		playing = false;
		statusChanged();
		return true;
	}

	private void play() {
		if(playerTrack == null) {
			// nothing in now playing yet (a fresh library): the library's tracks from the first
			if(npc.getTrack() == null && npc.toUri(library.filesEntity.getUri(), false, -1, false, null) <= 0) {
				return;
			}
			loadCurrentTrack(true, false);
			return;
		}
		if(!prepared) {
			playWhenPrepared = true;
			return;
		}
		player.start();
		if(playedAtTrack != playerTrack) {
			playedAtTrack = playerTrack;
			npc.updateTrackPlayedAtAsNeeded(playerTrack);
		}
		if(!playing) {
			playing = true;
			statusChanged();
		}
	}

	private void pause() {
		playWhenPrepared = false;
		if(playing) {
			player.pause();
			playing = false;
			if(playerTrack != null) {
				playerTrack.resumePos = player.getCurrentPosition();
			}
			npc.storeNP();
			statusChanged();
		}
	}

	private void stop() {
		saveCurrentTrackStats(false);
		npc.storeNP();
		playWhenPrepared = false;
		playing = false;
		prepared = false;
		playerTrack = null;
		samsungPipeline(false);
		player.reset();
		stopForeground(true);
		getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
		publishState();
		sendBroadcast(new Intent(ACTION_STATUS_CHANGED).setPackage(getPackageName()));
		stopSelf();
	}

	/** Writes the played track's duration, position and play count */
	private void saveCurrentTrackStats(boolean ended) {
		Track track = playerTrack;
		if(track != null) {
			if(prepared) {
				track.resumePos = player.getCurrentPosition();
			}
			npc.updateTrackStatsDurationAndLastPos(track, ended);
		}
	}

	/** A new track (or none): its texts and art, then the state */
	private void trackChanged() {
		Track track = npc.getTrack();
		if(track == null) {
			tf = null;
			trackInfo = artistName = albumName = null;
			art = ArtWrapper.EMPTY;
		} else {
			tf = new TitleFormatter(this, track);
			readAudioProperties(track, tf);
			trackInfo = track.title;
			artistName = track.artist;
			albumName = track.album;
			art = new ArtWrapper(loadArt(track));
		}
		publishSessionMetadata();
		prefsState.setState(R.id.bus_obj_state_track, track);
		prefsState.getStateMsgBus().post(R.id.bus_msg_state_track, 0, 0, track);
		sendBroadcast(new Intent(ACTION_AA_CHANGED).setPackage(getPackageName()));
		statusChanged();
	}

	/** The track's embedded album art, null if it has none */
	private Bitmap loadArt(Track track) {
		if(!track.isLocal()) {
			return null;
		}
		try(TagAndMeta meta = artReader.readArt(track.mediaType, track.path)) {
			if(meta == null || !meta.hasAA()) {
				return null;
			}
			// decoded at about the notification's size
			BitmapUtils.ResizeOptions opts = new BitmapUtils.ResizeOptions();
			opts.scaleWidth = opts.scaleHeight = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
			return meta.getAABitmapAndClean(opts);
		} catch(Throwable e) {
			Log.w(TAG, "", e);
			return null;
		}
	}

	private void statusChanged() {
		publishState();
		updateNotification();
		sendBroadcast(new Intent(ACTION_STATUS_CHANGED).setPackage(getPackageName()));
	}

	private void playingModeChanged() {
		publishState();
		sendBroadcast(new Intent(ACTION_PLAYING_MODE_CHANGED).setPackage(getPackageName()));
	}

	/** The sample rate, bit depth and codec of a local track, as DSP info shows them */
	private void readAudioProperties(Track track, TitleFormatter tf) {
		if(!track.isLocal()) {
			return;
		}
		try(TagAndMeta meta = artReader.readMeta(track.mediaType, track.path)) {
			if(meta != null) {
				tf.sampleRate = meta.sampleRate;
				tf.bitDepth = meta.bitsPerSample;
				tf.codec = meta.codec;
			}
		} catch(Throwable e) {
			Log.w(TAG, "", e);
		}
	}

	/**
	 * The audio pipeline as DSP info shows it (state bus state_bus_state): whether a track is loaded, the track, the
	 * output's sample rate; the platform's player keeps the speed at 1 (state bus state_bus_service_plugin_state).
	 */
	private void publishAudioState() {
		SimpleStateBus audio = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.state_bus_state);
		int outputRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		audio.setState(R.id.state_audio_files, playerTrack != null);
		audio.setState(R.id.state_current_track, tf);
		audio.setState(R.id.state_player_freq, outputRate);
		audio.setState(R.id.state_sample_rate, outputRate);
		((SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.state_bus_service_plugin_state)).setState(R.id.state_tape_speed, 1f);
		audio.getStateMsgBus().post(R.id.widget_msg_track_changed, 0, 0, null);
	}

	private void publishState() {
		publishAudioState();
		SimpleStateBus bus = stateBus;
		bus.setState(R.id.state_current_track, tf);
		bus.setState(R.id.state_album_art, art);
		bus.setState(R.id.state_formatter2, tf);
		handler.removeCallbacks(positionTicker);
		positionTicker.run();
		bus.setState(R.id.playbackState, playing? R.id.statePlaying : playerTrack != null? R.id.statePaused : R.id.stateStopped);
		bus.setState(R.id.state_repeat_mode, npc.getRepeatMode());
		bus.setState(R.id.state_shuffle_mode, npc.getShuffleMode());
		publishSessionState();
	}

	/** The position and the length of the loaded track in ms, for the seek bars */
	private void publishPosition() {
		Track track = playerTrack;
		stateBus.setState(R.id.state_track_duration, track != null? track.playerDuration : 0);
		stateBus.setState(R.id.state_track_pos, track == null? 0 : prepared? player.getCurrentPosition() : Math.max(0, track.resumePos));
	}

	/** Stores a library track's rating (0..5) */
	private void rate(long fileId, int rating) {
		RestProvider provider = (RestProvider)getApplicationContext().getSystemService("__RestProvider");
		provider.getWritableDatabase().execSQL("UPDATE folder_files SET rating=? WHERE _id=?", new Object[]{ rating, fileId });
		// the shown track's rating, which the rating bars read again on each state change
		if(tf != null && tf.track.fileId == fileId) {
			tf.track.rating = rating;
		}
	}

	/**
	 * The equalizer kept across restarts: the first player of the process reads the bands and publishes the list as
	 * state_bus_bands on the plugin state bus (the band rows copy it), where it stays for the process and takes the
	 * edits (BandAdapter.applyEdit on msg_bus) whether or not a player runs; the EQ as text for DSP info on each change.
	 * Applying it to the sound is the native audio engine's, which isn't in this repository.
	 */
	private void loadEq() {
		SimpleStateBus plugin = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.state_bus_service_plugin_state);
		eqBands = plugin.getObjectState(R.id.state_bus_bands);
		if(eqBands == null) {
			final ArrayList<Band> bands = eqBands = BandAdapter.parseBands(npPrefs.getString("eq", BandAdapter.DEFAULT_BANDS));
			final Context app = getApplicationContext();
			MsgBus.Helper.subscribeTo(this, R.id.msg_bus, (bus, what, arg1, arg2, obj) -> {
				if(BandAdapter.applyEdit(bands, what, arg1, arg2, obj)) {
					eqChanged(app, bands, true);
				}
			});
			plugin.setState(R.id.state_bus_bands, eqBands);
		}
		eqChanged(this, eqBands, false);
	}

	private static void eqChanged(Context context, ArrayList<Band> bands, boolean store) {
		SimpleStateBus plugin = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(context, R.id.state_bus_service_plugin_state);
		plugin.setState(R.id.state_plugin_11band_equalizer, true);
		plugin.setState(R.id.state_eq_string, BandAdapter.bandsText(bands, false));
		plugin.getStateMsgBus().post(R.id.widget_msg_params_set_changed, 0, 0, null);
		if(store) {
			context.getSharedPreferences("NowPlaying", MODE_PRIVATE).edit().putString("eq", BandAdapter.bandsText(bands, true)).apply();
		}
	}

	/**
	 * The volume screen's gain (mB) on the player's output while DVC is off, a LoudnessEnhancer on the player's
	 * session; dvc_state on the bus_player_svc state bus: 2 while DVC is on and the effect is in place, else 0.
	 */
	private void applyVolume(int gain) {
		try {
			if(loudness == null) {
				loudness = new LoudnessEnhancer(player.getAudioSessionId());
			}
			loudness.setTargetGain(TypedPrefs.dvc_enabled? 0 : gain);
			loudness.setEnabled(!TypedPrefs.dvc_enabled && gain > 0);
		} catch(RuntimeException e) {
			Log.e(TAG, "", e);
		}
		((SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.bus_player_svc)).setState(R.id.dvc_state,
				TypedPrefs.dvc_enabled && loudness != null? 2 : 0);
	}

	private void releaseVolume() {
		MsgBus.Helper.fromContextOrThrow(this, R.id.bus_player_svc).unsubscribe(volumeSubscriber);
		if(loudness != null) {
			loudness.release();
		}
		((SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.bus_player_svc)).setState(R.id.dvc_state, 0);
	}

	/** Moves the loaded track to ms; an unprepared one starts there */
	private void seekTo(int ms) {
		Track track = playerTrack;
		if(track == null) {
			return;
		}
		track.resumePos = ms;
		if(prepared) {
			player.seekTo(ms);
		}
		// the target, as the player may still be seeking
		stateBus.setState(R.id.state_track_pos, ms);
		publishSessionState();
	}

	/** The player's repeat modes by the session's (none, one, all, group), and its shuffle modes by the session's (none, all, group) */
	private static final int[] REPEAT_MODES = { 0, 3, 1, 2 };
	private static final int[] SHUFFLE_MODES = { 0, 1, 3 };
	/** The session's repeat and shuffle modes by the player's */
	private static final int[] SESSION_REPEAT_MODES = { PlaybackStateCompat.REPEAT_MODE_NONE, PlaybackStateCompat.REPEAT_MODE_ALL,
			PlaybackStateCompat.REPEAT_MODE_GROUP, PlaybackStateCompat.REPEAT_MODE_ONE };
	private static final int[] SESSION_SHUFFLE_MODES = { PlaybackStateCompat.SHUFFLE_MODE_NONE, PlaybackStateCompat.SHUFFLE_MODE_ALL,
			PlaybackStateCompat.SHUFFLE_MODE_ALL, PlaybackStateCompat.SHUFFLE_MODE_GROUP, PlaybackStateCompat.SHUFFLE_MODE_ALL };
	private static final long SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
			| PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
			| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
			| PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

	/**
	 * A media client's transport controls: commands that start the player as the widgets' commands do (so they reach it
	 * whether or not one runs), seeks as the seek bars send them
	 */
	private static MediaSessionCompat.Callback sessionCallback(final Context app) {
		return new MediaSessionCompat.Callback() {
			@Override public void onPlay() { sessionCommand(app, CMD_RESUME, null, 0); }
			@Override public void onPause() { sessionCommand(app, CMD_PAUSE, null, 0); }
			@Override public void onStop() { sessionCommand(app, CMD_STOP, null, 0); }
			@Override public void onSkipToNext() { sessionCommand(app, CMD_NEXT, null, 0); }
			@Override public void onSkipToPrevious() { sessionCommand(app, CMD_PREVIOUS, null, 0); }
			@Override public void onSeekTo(long pos) { MsgBus.Helper.fromContextOrThrow(app, R.id.msg_bus).post(R.id.msg_seek, (int)pos, 0, null); }
			@Override public void onSetRepeatMode(int mode) { sessionCommand(app, CMD_REPEAT_MODE, "repeat", mode >= 0 && mode < REPEAT_MODES.length? REPEAT_MODES[mode] : 0); }
			@Override public void onSetShuffleMode(int mode) { sessionCommand(app, CMD_SHUFFLE_MODE, "shuffle", mode >= 0 && mode < SHUFFLE_MODES.length? SHUFFLE_MODES[mode] : 0); }
			@Override public void onPlayFromSearch(String query, Bundle extras) { startFromSession(app, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, query)); }
			/** The browser's media ids: library paths under its root, or content paths */
			@Override public void onPlayFromMediaId(String mediaId, Bundle extras) {
				String uri = MediaPaths.isContentPath(mediaId)? Utils.normalizeContentPath(mediaId) : AppSettings.from(app).rootUri + ("/".equals(mediaId)? "" : mediaId);
				startFromSession(app, new Intent(ACTION_API_COMMAND, Uri.parse(uri)).putExtra("cmd", CMD_OPEN_TO_PLAY));
			}
		};
	}

	private static void sessionCommand(Context app, int cmd, String extra, int value) {
		Intent intent = new Intent(ACTION_API_COMMAND).putExtra("cmd", cmd);
		startFromSession(app, extra != null? intent.putExtra(extra, value) : intent);
	}

	private static void startFromSession(Context app, Intent intent) {
		app.startService(intent.setComponent(getComponentName(app)).putExtra("src", "media_session"));
	}

	/**
	 * The media session, one for the process: the first player makes it and keeps it in the media state (media clients
	 * keep its token), the next ones reuse it; active and published as mdr_state (msg_state_mdr_set_active) while a
	 * player runs
	 */
	private void createSession() {
		MediaObjectState media = prefsState.getObjectState(R.id.bus_obj_state_media);
		if(media.sessionCompat == null) {
			media.sessionCompat = new MediaSessionCompat(getApplicationContext(), TAG);
			media.sessionCompat.setCallback(sessionCallback(getApplicationContext()));
			prefsState.setState(R.id.bus_obj_state_media, media);
		}
		session = media.sessionCompat;
		session.setActive(true);
		SimpleStateBus core = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.core_service);
		core.setState(R.id.mdr_state, media);
		core.getStateMsgBus().post(R.id.msg_state_mdr_set_active, 0, 0, media);
	}

	/** The player's end: the session goes inactive and mdr_state is cleared, told with mdr_state_stop */
	private void releaseSession() {
		session.setActive(false);
		SimpleStateBus core = (SimpleStateBus)StateBus.Helper.fromContextMainThOrThrow(this, R.id.core_service);
		core.setState(R.id.mdr_state, null);
		core.getStateMsgBus().post(R.id.mdr_state_stop, 0, 0, prefsState.getObjectState(R.id.bus_obj_state_media));
	}

	/** The track on the media session, as the notification shows it: title, artist, album, duration and art */
	private void publishSessionMetadata() {
		session.setMetadata(tf == null? null : new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, tf.formatTitle(trackInfo, AppPrefs.settings.title_filename))
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, tf.formatArtist(AppPrefs.settings.use_albumartist, artistName))
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, tf.formatAlbum(albumName, false))
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, tf.getDurationMs())
				.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art.getBitmap()).build());
	}

	/** The play state, position, modes and actions on the media session */
	private void publishSessionState() {
		session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(SESSION_ACTIONS).setState(playing? PlaybackStateCompat.STATE_PLAYING
				: playerTrack != null? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED, stateBus.getIntState(R.id.state_track_pos), playing? 1f : 0f).build());
		session.setRepeatMode(SESSION_REPEAT_MODES[npc.getRepeatMode()]);
		session.setShuffleMode(SESSION_SHUFFLE_MODES[npc.getShuffleMode()]);
	}

	/**
	 * The Samsung volume effect follows the player's pipeline: prepared and applied on the player's audio session when a
	 * track is prepared, released and reset when the player resets, stops or ends.
	 */
	private void samsungPipeline(boolean prepared) {
		if(samsungHelper == null) {
			return;
		}
		if(prepared) {
			samsungHelper.prepare(getPackageName(), player.getAudioSessionId());
			samsungHelper.apply(player.getAudioSessionId());
		} else {
			samsungHelper.release();
			samsungHelper.reset();
		}
	}

	private void updateNotification() {
		if(tf == null) {
			return;
		}
		notificationHelper.update(tf, playing, playing);
		if(!playing) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(STOP_FOREGROUND_DETACH);
			} else {
				stopForeground(false);
			}
		}
	}

	@Override
	public ArtWrapper getArtWrapper() {
		return art;
	}

	@Override
	public void onNotificationUpdated(Notification notification, boolean foreground) {
		if(foreground) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
		}
	}
}
