package com.garnevia.lagudidikempotoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: issue 3 writes it. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int startIndex;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    public String getPlayAction() { return "com.garnevia.lagudidikempotoffline.audio.action.PLAY"; }
    public String getPauseAction() { return "com.garnevia.lagudidikempotoffline.audio.action.PAUSE"; }
    public String getStopAction() { return "com.garnevia.lagudidikempotoffline.audio.action.STOP"; }
    public String getPrevAction() { return "com.garnevia.lagudidikempotoffline.audio.action.PREV"; }
    public String getNextAction() { return "com.garnevia.lagudidikempotoffline.audio.action.NEXT"; }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isLoading() { return false; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public String getTrackTitle() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoStart(boolean autoStart) { }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
