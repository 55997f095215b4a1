package com.garnevia.lagudidikempotoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The player screen binds it to read its state
 * and starts it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it answers with local
 * broadcasts of its state, position, "listening to" text and errors. The position of a track it
 * leaves is kept in the audio cache map, and the track starts there when it is played again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.garnevia.lagudidikempotoffline.audio.action.";
    private static final String BROADCAST = "com.garnevia.lagudidikempotoffline.broadcast.";
    private static final String EXTRA = "com.garnevia.lagudidikempotoffline.extra.";
    /** The cache file whose map keeps the tracks' positions, as the player screen names it. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final long POSITION_INTERVAL = 1000L;

    /** The running service, which a playlist loaded for a waiting PLAY is handed to. */
    private static AudioService instance;

    /** The track a PLAY starts at when it names none and the playlist has no current track. */
    public int startIndex;
    private Playlist playlist;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The track in the player; it stays after a stop. */
    private AudioItem item;
    private boolean streaming;
    /** A PLAY waiting for its playlist to load: the playlist's id and the track. */
    private boolean loadPending;
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Broadcasts the position every second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /** Called by Audio492979_PlaylistManager, on its worker thread, with a playlist it loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by Audio492979_PlaylistManager with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** On the main thread, gives a waiting PLAY its playlist, when the ids agree, and plays. */
    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.loadPending
                        && ObjectUtils.equal(service.pendingPlaylistId, loaded.id)) {
                    service.loadPending = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        release(false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if ((ACTION + "START").equals(action) && autoStart && playlist != null) {
            play(startIndex);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX track, else the current one, else startIndex; a paused track resumes.
     * Without a playlist, a PLAY carrying PLAYLIST_LOAD_INTENT has the playlist loaded first.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (playlist == null) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                loadPending = true;
                pendingPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    loadPending = false;
                }
            }
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                startPlaying();
            }
            return;
        }
        play(index);
    }

    /** Makes the index current and prepares its track, from the stored position. */
    private void play(int index) {
        AudioItem next = (playlist != null) ? playlist.getItem(index) : null;
        if (next == null) {
            return;
        }
        release(false);
        playlist.setCurrentIndex(index);
        item = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String source = item.uri;
                if (item.isStreamable()) {
                    AudioCacheMap map = cacheMap();
                    String key = AudioItem.keyOf(item.uri);
                    String path = map.getCachePath(key);
                    if (map.isCached(key) && new File(path).exists()) {
                        source = path;
                    } else {
                        streaming = true;
                    }
                }
                player.setDataSource(source);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        CacheItem cacheItem = cacheMap().getItem(AudioItem.keyOf(item.uri));
        if (cacheItem != null && cacheItem.progress > 0 && cacheItem.progress < mp.getDuration()) {
            mp.seekTo(cacheItem.progress);
        }
        startPlaying();
    }

    /** At a track's end the playlist moves on under its repeat and shuffle modes, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        release(true);
        if (playlist != null && playlist.advance(Playlist.Trigger.COMPLETION)) {
            play(playlist.getCurrentIndex());
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Drops the track that can't be played and tells why. */
    private void fail() {
        release(false);
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, getTrackTitle()));
        broadcastManager.sendBroadcast(intent);
    }

    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getString(R.string.listening_to, getTrackTitle()));
        broadcastManager.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            storeProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release(false);
        setState(PlaybackState.Stopped);
    }

    /**
     * Releases the player, first storing where its track stopped: 0 when it played to the end.
     */
    private void release(boolean completed) {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
                storeProgress(completed ? 0 : player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void storeProgress(int position) {
        cacheMap().setProgress(AudioItem.keyOf(item.uri), position);
    }

    /** The audio cache's map, registered empty when the cache has none yet. */
    private static AudioCacheMap cacheMap() {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.putCacheMap(CACHE_FILENAME, map);
        }
        return map;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is being prepared. */
    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /** True when the current track plays from its remote uri, not from the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return item != null && state != PlaybackState.Stopped;
    }

    private boolean isStarted() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** In milliseconds; -1 while no track is playing or paused. */
    public int getPosition() {
        return isStarted() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is playing or paused. */
    public int getDuration() {
        return isStarted() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isStarted()) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    /** The track's title, or its uri when it has none; "" with no track. */
    public String getTrackTitle() {
        if (item == null) {
            return "";
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /** The track last played, or null. */
    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a START plays startIndex. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
