/*
 * Holds one MediaPlayer at a time for the loaded track of the current Playlist. Commands arrive as
 * intents through onStartCommand or as calls from bound screens. play resolves the playlist and
 * track, startTrack builds and prepares a new player, and every state change goes through
 * setPlayerState, which starts or pauses the player, runs the position ticker and broadcasts
 * STATE_CHANGED. Focus changes pause, duck or resume playback, the notification follows the state,
 * and with cacheSync positions are saved to and restored from the AudioCacheMap under CACHE_FILE.
 */
package com.valvoria.school;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Screens bind to it (ServiceBinder), hand it
 * their playlist and drive it with the audio.action.* intents; it reports through local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR)
 * and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into playlist.playerState on every change.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    /**
     * With NoFocusCanDuck playback goes on at DUCK_VOLUME. NoFocusNoDuck means no focus is held,
     * so abandonAudioFocus has nothing to do.
     */
    public enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}

    static final String ACTION_PREFIX = "com.valvoria.school.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";

    static final String EXTRA_TRACK_INDEX = "com.valvoria.school.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.valvoria.school.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "com.valvoria.school.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "com.valvoria.school.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.valvoria.school.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.valvoria.school.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valvoria.school.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.valvoria.school.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.valvoria.school.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.valvoria.school.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valvoria.school.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.valvoria.school.broadcast.ERROR";

    static final String EXTRA_STATE = "com.valvoria.school.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.valvoria.school.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.valvoria.school.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "com.valvoria.school.extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.valvoria.school.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.valvoria.school.extra.ERROR_MESSAGE";

    /** The playlist managers' extra naming the playlist of a LOADED broadcast. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.valvoria.school.PlaylistManager.extra.PLAYLIST_ID";
    /** The cache file both podcast screens select in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * Interval between POSITION_CHANGED broadcasts and onPlaybackUpdate calls while playing.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;
    /**
     * The volume while ducking, as a fraction of full volume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The last playlist a playlist manager loaded or expanded. A PLAY intent naming a playlist the
     * service does not hold plays from here.
     */
    private static volatile Playlist loadedPlaylist;

    /** Who drives the player: 2 the podcast screens, 3 the radio screen. */
    int playerType = getFallbackType();
    PlayerState playerState = PlayerState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /** The player of the loaded track; null while stopped. */
    PlayerAdapter playerAdapter;
    /** The playlist index of the loaded (or last played) track; -1 for none. */
    int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /**
     * nowPlayingText is broadcast and shown as the heading when the track has no title;
     * notificationText is the notification's second line.
     */
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean active;
    /**
     * On by default; prepareForPlayback changes it.
     */
    private boolean cacheSync = true;
    /**
     * streaming and playingCached describe the loaded track's source; setDataSource sets them and
     * releasePlayer clears them.
     */
    private boolean streaming;
    private boolean playingCached;
    /**
     * Set only when a transient focus loss paused playback. A user pause or a new track clears it,
     * so regaining focus does not restart what the user paused.
     */
    private boolean resumeOnFocusGain;
    /**
     * Whether startForeground is in effect, so that stopForeground(false) runs only on the switch
     * to a non-playing state.
     */
    private boolean foreground;
    private AudioFocusRequest defaultFocusRequest;
    private AudioAttributes audioAttributes;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    // A PLAY waiting for its playlist from a playlist manager
    private BroadcastReceiver playlistReceiver;
    private String pendingPlaylistId;
    /**
     * -1 means not given, for both the index and the seek.
     */
    private int pendingTrackIndex = -1;
    private int pendingSeekTo = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while Playing, so any other state ends the loop at
            // its next tick.
            if (playerState == PlayerState.Playing) {
                int position = getCurrentPosition();
                // While not prepared the position is -1, and that tick sends nothing.
                if (position != -1) {
                    broadcastPosition(position);
                    onPlaybackUpdate(getTrackTitle(), position);
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Wraps the MediaPlayer of one track and knows what it can do.
     */
    static class PlayerAdapter {
        enum Capability {SEEK_TO}

        final MediaPlayer player;
        /**
         * False for live streams, which cannot seek.
         */
        final boolean seekable;
        boolean prepared;
        /** Where the track starts once prepared (ms). */
        int startAt;

        PlayerAdapter(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Capability capability) {
            // MediaPlayer throws IllegalStateException on seekTo before it is prepared, so callers
            // store startAt instead.
            return capability == Capability.SEEK_TO && this.prepared && this.seekable;
        }

        void seekTo(int ms) {
            if (supports(Capability.SEEK_TO)) {
                this.player.seekTo(ms);
            }
        }
    }

    /**
     * Requests and abandons audio focus and passes focus changes on to the service.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(Context context) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            // Without an AudioManager, focus is never granted.
            return this.audioManager != null
                    && this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint) {
            // Pre-O form of the request; this helper is the listener, so focus changes come to
            // onAudioFocusChange.
            return this.audioManager != null
                    && this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return this.audioManager != null
                    && this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return this.audioManager != null
                    && this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocus = AudioFocus.Focused;
                    // Back to full volume after ducking.
                    setVolume(1.0f);
                    // Only a pause caused by transient loss resumes here; a user pause has already
                    // cleared resumeOnFocusGain.
                    if (resumeOnFocusGain && playerState == PlayerState.Paused) {
                        resume();
                    }
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioFocus = AudioFocus.NoFocusCanDuck;
                    // Playback continues, only quieter.
                    setVolume(DUCK_VOLUME);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocus = AudioFocus.NoFocusNoDuck;
                    if (playerState == PlayerState.Playing) {
                        // pause(false) leaves resumeOnFocusGain alone, and the flag set next lets
                        // the GAIN case resume.
                        pause(false);
                        resumeOnFocusGain = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocus = AudioFocus.NoFocusNoDuck;
                    if (playerState == PlayerState.Playing) {
                        // Permanent loss is treated like a user pause, so focus coming back later
                        // does not resume playback.
                        pause(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ---- Playlists pushed by the playlist managers ----

    static void onPlaylistLoaded(Playlist playlist) {
        // A null is ignored, so a failed load keeps the previous playlist.
        if (playlist != null) {
            loadedPlaylist = playlist;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            loadedPlaylist = playlist;
        }
    }

    // ---- Service ----

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the main looper, so positionUpdater always runs on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent can set the player type as well.
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_START.equals(action)) {
                readPlayerType(intent);
            }
        }
        // The system does not restart the service after killing it, so playback needs a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any receiver still waiting for a playlist before the service goes away.
        cancelPendingPlay();
        this.handler.removeCallbacks(this.positionUpdater);
        releasePlayer();
        abandonAudioFocus();
        // The state is broadcast only when it actually changes.
        if (this.playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        hideNotification();
        super.onDestroy();
    }

    // ---- Intent actions ----

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    // ---- Hooks for subclasses ----

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Called about once a second while playing, with the track title and the position in ms.
     */
    protected void onPlaybackUpdate(String title, long playTime) {
    }

    /**
     * Called when a new track (url) is loaded into the player.
     */
    protected void onUrlChanged(String url) {
    }

    /**
     * The player type used until an intent or a screen sets one.
     */
    int getFallbackType() {
        return 0;
    }

    /**
     * Tells this service's playback notification apart from other services' (its id).
     */
    int getServiceType() {
        return 1;
    }

    // ---- State ----

    public PlayerState getState() {
        return this.playerState;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public boolean isPlaying() {
        return this.playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.playerState == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return this.playerState == PlayerState.Preparing;
    }

    /**
     * True once the loaded track is ready to play (playing or paused after preparing).
     */
    public boolean isPrepared() {
        return this.playerAdapter != null && this.playerAdapter.prepared;
    }

    /**
     * True while a track is loaded (set when playback starts, cleared by stop), or after a
     * screen's setActive(true).
     */
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True while the loaded track plays from the network.
     */
    public boolean isStreaming() {
        return this.playerAdapter != null && this.streaming;
    }

    /**
     * True while the loaded track plays from its downloaded copy in the audio cache.
     */
    public boolean isPlayingCached() {
        return this.playerAdapter != null && this.playingCached;
    }

    /**
     * The position of the loaded track in ms, or -1 when no position is known.
     */
    public int getCurrentPosition() {
        if (isPrepared()) {
            try {
                // getCurrentPosition can throw in some player states, and that counts as an
                // unknown position.
                return this.mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The length of the loaded track in ms, or -1 when unknown (not prepared, or a live stream).
     */
    public int getDuration() {
        if (isPrepared()) {
            try {
                return this.mediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Takes the playlist to play from. A playlist with another id ends the loaded track; one with
     * the same id (e.g. reloaded) keeps playing and takes over the player state.
     */
    public void setPlaylist(Playlist playlist) {
        // The same object needs nothing: the state is already shared with it.
        if (playlist == this.playlist) {
            return;
        }
        // Example: a reloaded copy of playlist A with the same id keeps A's track playing, while
        // playlist B stops it and clears the loaded track.
        boolean sameList = this.playlist != null && this.playlist.isSameAs(playlist);
        if (!sameList) {
            if (this.playerAdapter != null || this.playerState != PlayerState.Stopped) {
                // stop also saves the cache position and removes the notification.
                stop();
            }
            this.currentTrackIndex = -1;
            this.currentItem = null;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist learns the current state, and setPlayerState keeps it in step from
            // then on.
            playlist.playerState = this.playerState;
        }
    }

    /**
     * With cacheSync, a track whose download is in the audio cache plays from that file, a PLAY
     * without SEEK_TO starts at the position the cache saved for the track, and a track that
     * pauses or stops saves its position and status there.
     */
    public void prepareForPlayback(boolean cacheSync) {
        this.cacheSync = cacheSync;
    }

    /**
     * The loaded track, else the playlist's current track, else AudioItem.empty(); never null.
     */
    public AudioItem getCurrentItem() {
        if (this.currentItem != null) {
            return this.currentItem;
        }
        AudioItem item = this.playlist != null ? this.playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return this.nowPlayingText != null ? this.nowPlayingText : "";
    }

    /**
     * The loaded track's title; without one, the last segment of its uri.
     */
    public String getTrackTitle() {
        AudioItem item = this.currentItem;
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (item.uri != null) {
            String segment = Uri.parse(item.uri).getLastPathSegment();
            return segment != null ? segment : item.uri;
        }
        return "";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null && mode != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (this.playlist != null && this.playlist.shuffleMode != null) {
            return this.playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- Playback ----

    /**
     * PLAY: TRACK_INDEX picks the track of the current playlist (default: its current track),
     * SEEK_TO the start position in ms. A PLAYLIST_ID the service does not hold is taken from the
     * playlist managers; if none has it, PLAYLIST_LOAD_INTENT is fired and the track plays once
     * the manager named by PLAYLIST_MANAGER_PREFIX reports PLAYLIST_LOADED. Playing the loaded
     * track again keeps it playing (a paused one resumes).
     */
    void play(Intent intent) {
        // -1 means not given, which selects the current track and the cache's or the track's own
        // start.
        int index = -1;
        int seekTo = -1;
        if (intent != null) {
            readPlayerType(intent);
            index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Lookup is needed only for a different playlist id; the playlist already held plays
            // at once.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                Playlist loaded = loadedPlaylist;
                // Example: the service holds A and the PLAY names B. If the last loaded playlist
                // is B, it is taken; otherwise requestPlaylist waits and the track plays from its
                // receiver.
                if (loaded != null && playlistId.equals(loaded.id)) {
                    setPlaylist(loaded);
                } else {
                    requestPlaylist(intent, playlistId, index, seekTo);
                    // The track plays later, from the receiver, or not at all.
                    return;
                }
            }
        }
        playTrack(index, seekTo);
    }

    private void playTrack(int index, int seekTo) {
        if (this.playlist == null || this.playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Index fallback order: the intent's index, then the playlist's current index, then 0.
        if (index < 0) {
            index = this.playlist.getCurrentIndex();
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = this.playlist.getItem(index);
        // A null item is reported as an error instead of being played.
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The same track again keeps the existing player rather than building a new one.
        if (this.playerAdapter != null && index == this.currentTrackIndex && item.isSameAs(this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            if (this.playerState == PlayerState.Preparing) {
                // While preparing, seekTo only stores the start position on the adapter.
                if (seekTo >= 0) {
                    seekTo(seekTo);
                }
                return;
            }
            if (this.playerState == PlayerState.Playing || this.playerState == PlayerState.Paused) {
                if (seekTo >= 0) {
                    seekTo(seekTo);
                }
                if (this.playerState == PlayerState.Paused) {
                    resume();
                }
                return;
            }
        }
        // A different track, or the loaded one after it has stopped, gets a new player.
        startTrack(index, seekTo);
    }

    /**
     * Loads the track at index into a new MediaPlayer and prepares it; onPrepared starts it.
     */
    private void startTrack(int index, int seekTo) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player's listeners are detached before anything else changes, so its callbacks
        // cannot act on the new track.
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentTrackIndex = index;
        this.currentItem = item;
        this.active = true;
        this.resumeOnFocusGain = false;
        this.nowPlayingText = buildNowPlayingText(item);
        setNotificationText(this.nowPlayingText);

        // Applies only when no explicit seek was asked for. skip and completion pass 0, so they
        // start at the beginning. Example: a saved progress of 90000 makes a PLAY without SEEK_TO
        // start at 90 s.
        if (seekTo < 0 && this.cacheSync && item.isCacheable()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
            if (cacheMap != null && cacheMap.getProgress(item.uri) > 0) {
                seekTo = cacheMap.getProgress(item.uri);
            }
        }

        final MediaPlayer player = new MediaPlayer();
        // Live streams get an adapter that refuses seeks.
        final PlayerAdapter adapter = new PlayerAdapter(player, !item.isStream());
        this.mediaPlayer = player;
        this.playerAdapter = adapter;
        adapter.startAt = seekTo;
        // setAudioAttributes exists from API 21; older devices take the stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A late callback from a player that has since been replaced is ignored.
                if (mp != mediaPlayer) {
                    return;
                }
                adapter.prepared = true;
                // startAt values of 0 and -1 both mean the beginning, so no seek is made.
                if (adapter.startAt > 0) {
                    adapter.seekTo(adapter.startAt);
                }
                // Then the service's own onPrepared runs, which moves to Playing unless the track
                // was paused in the meantime.
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
        } catch (Exception e) {
            failTrack(item);
            return;
        }
        // currentItem is already set, so the STATE_CHANGED broadcast carries the new track.
        setPlayerState(PlayerState.Preparing);
        broadcastTrackChanged(index);
        broadcastNowPlayingText();
        onUrlChanged(item.uri);
        showNotification();
        try {
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IllegalStateException e) {
            failTrack(item);
        }
    }

    /**
     * An asset plays from the app's assets (playlist folder + uri); a remote track whose download
     * the audio cache holds plays from that file; anything else from its uri.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        this.streaming = false;
        this.playingCached = false;
        if (item.isAsset()) {
            String path = item.uri;
            if (path.startsWith("file:///android_asset/")) {
                path = path.substring("file:///android_asset/".length());
            } else if (this.playlist.folder != null && this.playlist.folder.length() > 0) {
                path = this.playlist.folder + "/" + path;
            }
            // openFd works only for assets stored uncompressed and throws otherwise.
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            }
            return;
        }
        // With cacheSync on, the downloaded copy is used instead of the network.
        String cachedFile = this.cacheSync && item.isCacheable() ? getCachedFile(item.uri) : null;
        if (cachedFile != null) {
            player.setDataSource(cachedFile);
            this.playingCached = true;
        } else if (item.isContent()) {
            player.setDataSource(this, Uri.parse(item.uri));
        } else {
            player.setDataSource(item.uri);
            // Only a remote uri played directly counts as streaming; file and content uris do not.
            this.streaming = item.isRemote();
        }
    }

    /**
     * With cacheSync, writes the loaded cacheable track's position (ms; -1 writes nothing) and
     * status into the audio cache that the podcast screens read.
     */
    private void saveCachePosition(int position, CacheItem.CacheStatus status) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (this.cacheSync && cacheMap != null && position != -1 && this.currentItem != null && this.currentItem.isCacheable()) {
            cacheMap.setProgressAndStatus(this.currentItem.uri, position, status);
        }
    }

    private static String getCachedFile(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Both the cached flag and an existing file are needed; a flagged entry whose file is gone
        // falls back to the network.
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * For a live stream its title (else the playlist's); for other tracks the track title.
     */
    private String buildNowPlayingText(AudioItem item) {
        if (item.isStream()) {
            if (item.title != null && item.title.length() > 0) {
                return item.title;
            }
            if (this.playlist != null && this.playlist.title != null && this.playlist.title.length() > 0) {
                return this.playlist.title;
            }
            return item.uri != null ? item.uri : "";
        }
        return getTrackTitle();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.playerState == PlayerState.Paused) {
            // paused while preparing: stays paused at its start position
            showNotification();
            return;
        }
        // Entering Playing is what calls start() on the now-prepared player.
        setPlayerState(PlayerState.Playing);
        setNotificationText(getNowPlayingText());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.mediaPlayer) {
            return;
        }
        AudioItem item = this.currentItem;
        // The player is released first, so the position becomes unknown and the stop() below saves
        // nothing over the 0 written here.
        releasePlayer();
        // the finished track starts from the beginning next time
        broadcastPosition(0);
        saveCachePosition(0, CacheItem.CacheStatus.STOPPED);
        onPlaybackCompleted();
        // Live streams never advance; other tracks go on only when the playlist moves to a next
        // track in AUTOMATIC mode.
        if (item != null && !item.isStream() && this.playlist != null
                && this.playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(this.playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.mediaPlayer) {
            failTrack(this.currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void failTrack(AudioItem item) {
        // The service stops first, so the error arrives after the STATE_CHANGED for Stopped.
        stop();
        String name = item != null && item.title != null && item.title.length() > 0 ? item.title
                : item != null && item.uri != null ? item.uri : "";
        broadcastError(getString(R.string.error_message, name));
    }

    /**
     * Pauses the playing (or preparing) track. byUser pauses for good; otherwise (focus loss)
     * the track may resume when focus comes back.
     */
    void pause(boolean byUser) {
        if (byUser) {
            this.resumeOnFocusGain = false;
        }
        // A preparing track can be paused too, and onPrepared then leaves it paused.
        if (this.playerState == PlayerState.Playing || this.playerState == PlayerState.Preparing) {
            setPlayerState(PlayerState.Paused);
            showNotification();
        }
    }

    void pauseIfPlaying() {
        if (this.playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    /**
     * Resumes a paused track, from SEEK_TO when the intent has one.
     */
    void playIfPaused(Intent intent) {
        if (this.playerState == PlayerState.Paused) {
            int seekTo = intent != null ? intent.getIntExtra(EXTRA_SEEK_TO, -1) : -1;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            resume();
        }
    }

    private void resume() {
        if (this.playerAdapter == null) {
            return;
        }
        this.resumeOnFocusGain = false;
        // An unprepared player goes back to Preparing, and onPrepared will start it.
        setPlayerState(this.playerAdapter.prepared ? PlayerState.Playing : PlayerState.Preparing);
        showNotification();
    }

    /**
     * Ends the loaded track and releases the player.
     */
    void stop() {
        cancelPendingPlay();
        this.resumeOnFocusGain = false;
        this.active = false;
        // The position is saved before releasePlayer, while the player can still report it.
        saveCachePosition(getCurrentPosition(), CacheItem.CacheStatus.STOPPED);
        releasePlayer();
        abandonAudioFocus();
        if (this.playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        hideNotification();
        // Asks the started service to end; while screens are still bound it stays alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Plays the playlist's next track (shuffle and repeat as the playlist says).
     */
    void skip() {
        // Advances in MANUAL mode; when next returns false, nothing changes.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceMode.MANUAL)) {
            startTrack(this.playlist.getCurrentIndex(), 0);
        }
    }

    private void previous() {
        // Without a previous track, the current one restarts from 0.
        if (this.playlist != null && this.playlist.previous()) {
            startTrack(this.playlist.getCurrentIndex(), 0);
        } else {
            rewind();
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Moves the loaded track to ms. While it prepares, the position is kept for its start.
     */
    public void seekTo(int ms) {
        if (this.playerAdapter == null) {
            return;
        }
        // A prepared, seekable track seeks at once and listeners are told.
        if (this.playerAdapter.supports(PlayerAdapter.Capability.SEEK_TO)) {
            this.playerAdapter.seekTo(ms);
            broadcastPosition(ms);
        } else if (!this.playerAdapter.prepared) {
            this.playerAdapter.startAt = ms;
        }
    }

    /**
     * URL: plays the playlist track whose uri is the intent's data.
     */
    void handleUrl(Intent intent) {
        String url = intent != null ? intent.getDataString() : null;
        if (url == null || this.playlist == null) {
            return;
        }
        int index = this.playlist.indexOfUri(url);
        if (index != -1) {
            // No seek is given, so the position saved in the cache may apply.
            playTrack(index, -1);
        } else {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        }
    }

    /**
     * Enters a state: Playing starts a prepared player (with audio focus) and the position
     * updates, Paused pauses it; every change is broadcast (STATE_CHANGED).
     */
    void setPlayerState(PlayerState state) {
        this.playerState = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        switch (state) {
            case Playing:
                // Only a prepared player that is not already running is started, so entering
                // Playing twice does not restart it.
                if (this.playerAdapter != null && this.playerAdapter.prepared && !this.mediaPlayer.isPlaying()) {
                    // requestAudioFocus does nothing when focus is already held.
                    requestAudioFocus();
                    // Example: at NoFocusCanDuck the player starts at 0.2 volume.
                    setVolume(this.audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
                    this.mediaPlayer.start();
                }
                // Removed before posting, so two ticker loops never run at once.
                this.handler.removeCallbacks(this.positionUpdater);
                this.handler.postDelayed(this.positionUpdater, POSITION_INTERVAL_MS);
                onPlaybackStarted();
                break;
            case Paused:
                this.handler.removeCallbacks(this.positionUpdater);
                if (this.playerAdapter != null && this.playerAdapter.prepared && this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                }
                // Read after the pause, so the value broadcast and saved is where playback
                // stopped.
                int position = getCurrentPosition();
                if (position != -1) {
                    broadcastPosition(position);
                }
                saveCachePosition(position, CacheItem.CacheStatus.PAUSED);
                onPlaybackPaused();
                break;
            case Stopped:
                this.handler.removeCallbacks(this.positionUpdater);
                onPlaybackStopped();
                break;
            default:
                break;
        }
        // Broadcast last, so receivers see the player already started or paused.
        broadcastState();
    }

    private void releasePlayer() {
        this.handler.removeCallbacks(this.positionUpdater);
        if (this.mediaPlayer != null) {
            // Listeners are detached first, so reset and release cannot call back into the
            // service.
            this.mediaPlayer.setOnPreparedListener(null);
            this.mediaPlayer.setOnCompletionListener(null);
            this.mediaPlayer.setOnErrorListener(null);
            try {
                // reset can throw in some states; release below runs anyway.
                this.mediaPlayer.reset();
            } catch (IllegalStateException e) {
                // released below anyway
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.playerAdapter = null;
        this.streaming = false;
        this.playingCached = false;
    }

    private void setVolume(float volume) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(volume, volume);
        }
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // When the extra is absent, the current type is kept.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        }
    }

    // ---- Waiting for a playlist manager ----

    private void requestPlaylist(Intent intent, final String playlistId, int index, int seekTo) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both, the manager can be neither asked nor heard, so the PLAY fails with an
        // error.
        if (loadIntent == null || prefix == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Only one play waits at a time, and a newer request replaces the older one.
        cancelPendingPlay();
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        this.pendingSeekTo = seekTo;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null && title.length() > 0) {
            // Shown as the now-playing text until the real track loads.
            this.nowPlayingText = title;
        }
        // Example: the prefix com.valvoria.school.Foo. gives
        // com.valvoria.school.Foo.broadcast.PLAYLIST_LOADED.
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        final String notLoadedAction = prefix + "broadcast.PLAYLIST_NOT_LOADED";
        this.playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                String id = received.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                Playlist loaded = loadedPlaylist;
                if (loadedAction.equals(received.getAction())) {
                    // Accepts a broadcast with no id or with the pending id, and only when the
                    // last loaded playlist is the one being waited for.
                    if ((id == null || id.equals(pendingPlaylistId)) && loaded != null
                            && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
                        // Copied before cancelPendingPlay resets them to -1.
                        int track = pendingTrackIndex;
                        int seek = pendingSeekTo;
                        cancelPendingPlay();
                        setPlaylist(loaded);
                        playTrack(track, seek);
                    }
                } else if (notLoadedAction.equals(received.getAction())) {
                    cancelPendingPlay();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(notLoadedAction);
        // Broadcasts that carry CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        try {
            // Asks the manager to load; its answer comes to the receiver above.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void cancelPendingPlay() {
        if (this.playlistReceiver != null) {
            // The receiver is registered only while a play is waiting, and null otherwise.
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.pendingPlaylistId = null;
        this.pendingTrackIndex = -1;
        this.pendingSeekTo = -1;
    }

    // ---- Audio focus ----

    protected AudioAttributes getAudioAttributes() {
        // Built once and reused for both the player and the focus request.
        if (this.audioAttributes == null) {
            this.audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return this.audioAttributes;
    }

    /**
     * Built once: abandoning focus on O and later must pass the request that gained it.
     */
    AudioFocusRequest buildFocusRequest() {
        if (this.defaultFocusRequest == null) {
            this.defaultFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(this.audioFocusHelper)
                    .build();
        }
        return this.defaultFocusRequest;
    }

    void requestAudioFocus() {
        // Already focused: there is nothing to request.
        if (this.audioFocus == AudioFocus.Focused || this.audioFocusHelper == null) {
            return;
        }
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            granted = this.audioFocusHelper.requestFocus(buildFocusRequest());
        } else {
            granted = this.audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        }
        // When the request is denied, audioFocus stays as it was.
        if (granted) {
            this.audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // With no focus held there is nothing to give up; NoFocusCanDuck still holds focus, so it
        // is abandoned.
        if (this.audioFocus == AudioFocus.NoFocusNoDuck || this.audioFocusHelper == null) {
            return;
        }
        boolean abandoned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            abandoned = this.audioFocusHelper.abandonFocus(buildFocusRequest());
        } else {
            abandoned = this.audioFocusHelper.abandonFocus();
        }
        if (abandoned) {
            this.audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    // ---- Notification ----

    void setNotificationText(String text) {
        this.notificationText = text != null ? text : "";
    }

    /**
     * Shows the playback notification: in the foreground while a track plays or prepares,
     * dismissable while paused.
     */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist from O on; this one is created once, with low importance so updates make
        // no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing: the notification is ongoing and the service runs in the
        // foreground.
        boolean playing = this.playerState == PlayerState.Playing || this.playerState == PlayerState.Preparing;
        String title = getTrackTitle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title.length() > 0 ? title : getNowPlayingText())
                .setContentText(this.notificationText)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        PendingIntent contentIntent = buildContentIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        Notification notification = builder.build();
        if (playing) {
            // Repeated calls with the same id update the notification already shown.
            startForeground(getServiceType(), notification);
            this.foreground = true;
        } else {
            if (this.foreground) {
                // false keeps the notification visible, and notify then updates it as a
                // dismissable one.
                stopForeground(false);
                this.foreground = false;
            }
            manager.notify(getServiceType(), notification);
        }
    }

    private void hideNotification() {
        // Removes the foreground notification; cancel also clears one posted by notify while
        // paused.
        stopForeground(true);
        this.foreground = false;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(getServiceType());
        }
    }

    /**
     * Opens the screen that owns the playlist, or else the app.
     */
    private PendingIntent buildContentIntent() {
        Intent intent;
        if (this.playlist != null && this.playlist.activityClassName != null && this.playlist.activityClassName.length() > 0) {
            intent = new Intent().setClassName(this, this.playlist.activityClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        // The opened screen gets fromNotification set to true and TRACK_INDEX set to the loaded
        // track's index, or -1.
        intent.putExtra("fromNotification", true);
        intent.putExtra("TRACK_INDEX", this.currentTrackIndex);
        // NEW_TASK is needed to start an activity from outside one; SINGLE_TOP reuses the screen
        // when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using getServiceType as the request code keeps one PendingIntent per service, and
        // FLAG_UPDATE_CURRENT writes the new extras into it.
        return PendingIntent.getActivity(this, getServiceType(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ---- Broadcasts ----

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so it matches receivers whose filters list
        // that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state is sent by enum name, for example Playing.
        intent.putExtra(EXTRA_STATE, this.playerState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        if (this.currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, this.currentItem);
        }
        send(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        if (this.currentItem != null) {
            // The uri lets a receiver tell which track the position belongs to.
            intent.putExtra(EXTRA_FILE, this.currentItem.uri);
        }
        send(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        send(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }
}
