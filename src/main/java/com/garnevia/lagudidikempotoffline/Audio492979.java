/*
 * Shows one playlist of audio tracks in a list with a player control bar, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. onCreate
 * either builds a fixed playlist from four resource arrays or asks Audio492979_PlaylistManager to
 * load a saved copy; that service answers with local broadcasts that PlaylistManagerReceiver turns
 * into the playlist field and hands to the player service. onStart binds both services and
 * registers the receivers, and onStop releases all of it, so service callbacks and broadcasts
 * arrive only while the screen is started. AudioServiceReceiver and progressUpdater mirror
 * playback into the controls, while CacheSyncTask walks the tracks off the main thread to correct
 * each track's cache status. Shuffle and repeat modes are stored in a private preferences file and
 * pushed into both the activity's and the service's playlist.
 */
package com.garnevia.lagudidikempotoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar buttons and as the adapter's row-click and
 * context-menu listener. The adapter reports rows by index, and that index is carried through the
 * menu as the item id of every context entry.
 */
public class Audio492979 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent incomingIntent)
        {
        }
    }

    /**
     * Registered in onStart for five player actions and unregistered in onStop. It turns each
     * broadcast into control updates, and every action can rely on the service holding this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent incomingIntent)
        {
            String action = incomingIntent.getAction();

            // Playback of another screen's playlist also broadcasts here; returning early keeps
            // those events from changing this screen's title, buttons or seek bar.
            if (!isPlayingThisPlaylist())
            {
                // NOTE: The service is not playing this playlist, ignore it.
                return;
            }

            // The state travels as an enum constant name. Enum.valueOf throws if the extra is
            // missing or names no constant of AudioService.PlaybackState.
            if ("com.garnevia.lagudidikempotoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = incomingIntent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, blinking stops and the position goes back to zero before the first
                    // position broadcast arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // On stop the seek bar is reset and the play button shown. The title is
                    // blanked unless it already reads the no-track text, so the text set by
                    // refreshPlayerControls is kept.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        // statusText holds whatever setTrackTitle last shown, so this compares the
                        // visible title with the no-track resource string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlayerControls re-reads duration and position and posts
                    // progressUpdater, which keeps the seek bar moving once per second while
                    // playing.
                    case Playing:
                    {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }

                    // While paused the current-time label blinks through the blinker until a later
                    // state calls stopProgressBlink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // After any state change the whole list is redrawn so row indicators follow the
                // new state, and a fresh cache sync re-derives the PLAYING, STREAMING or PAUSED
                // status of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.garnevia.lagudidikempotoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 when absent; the same value drives both
                // the seek bar and the formatted current-time label.
                if (seekBar != null)
                {
                    int seekPosition = incomingIntent.getIntExtra("com.garnevia.lagudidikempotoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.garnevia.lagudidikempotoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = incomingIntent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. Example: an empty extra while
                // idle displays the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // While the service is stopped, a non-empty text is shown only when the title
                    // currently reads the no-track string or nothing; any other title is cleared
                    // to an empty string instead.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.garnevia.lagudidikempotoffline.broadcast.TRACK_CHANGED".equals(action))
            {
                // NOTE: Nothing to do here.
            }
            else if ("com.garnevia.lagudidikempotoffline.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without the message extra
                // leaves the title unchanged.
                String errorMessage = incomingIntent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent incomingIntent)
        {
        }
    }

    /**
     * Receives the results of load, expand and save requests sent to Audio492979_PlaylistManager,
     * and installs the resulting playlist in this screen and, when allowed, in the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent incomingIntent)
        {
            String action = incomingIntent.getAction();

            if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // NOTE: Only hand the playlist to the service when it has none
                // of its own or already plays this one.
                boolean updateAndRestart = true;
                // The test runs before the playlist field is replaced, so it compares the
                // service's playlist with the playlist this screen held until now.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateAndRestart = false;
                }

                // NOTE: Keep the user's current playback modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot rather than in the broadcast.
                // When the slot is empty the screen keeps its previous playlist and nothing below
                // runs.
                Playlist newPlaylist = Audio492979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before the list is redrawn so that the service's current
                    // track is already marked in the fresh playlist when the rows are bound.
                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    applyPlaybackModes();
                    // The loaded copy is written back through the manager, so the modes just
                    // copied into it are saved with it.
                    savePlaylist();

                    if (updateAndRestart)
                    {
                        // updateAndRestart can only be true when audioService was non-null in the
                        // test above, so this call cannot see a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // After a reload the controls are rebuilt from scratch, so the paused blink
                    // has to be restarted here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays; the outcome arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // NOTE: Only hand the playlist to the service when it has none
                // of its own or already plays this one.
                boolean updateAndRestart = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateAndRestart = false;
                }

                // NOTE: Keep the user's current playback modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Unlike the loaded case there is no savePlaylist call here, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist newPlaylist = Audio492979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    applyPlaybackModes();

                    if (updateAndRestart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist is stopped even when no playlist
                // came back.
                hideRefreshProgress();
            }
            else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // NOTE: Nothing to do here.
            }
            else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum constant name; valueOf throws if it names no
                // PlaylistStatus constant.
                String statusName = incomingIntent.getStringExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only expanding starts the refresh spinner, so only an expanding error
                        // needs to stop it.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Brings the cache status of the playlist's tracks up to date with the files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * both services through this reference on the AsyncTask worker thread.
         */
        Audio492979 activity;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            // Becomes true whenever a cache entry was changed, which tells onPostExecute to redraw
            // the list.
            boolean refreshNeeded = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task reports false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // A read-only mount also counts, since the checks below only need to see whether
                // cached files exist.
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                // Read once per run; it decides below whether queued downloads are handed back to
                // the download queue.
                boolean isOnWiFi = ConnectivityUtil.isOnWifi();

                if (activity.audioService != null)
                {
                    // Decides whether the service's current track and state can be attributed to
                    // rows of this playlist.
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isServicePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // Outside the service's playlist the current item is AudioItem.empty();
                        // isCurrentItem is only acted on together with isServicePlaylist, which is
                        // false in this case.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel(true) in
                    // startCacheSync or onStop stops the walk between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String key = audioItem.uri;
                        // Tracks are matched through AudioItem.keyOf with case ignored; a null uri
                        // on either side makes isCurrentItem false.
                        boolean isCurrentItem = currentItem != null && audioItem.uri != null && currentItem.uri != null && AudioItem.keyOf(audioItem.uri).equalsIgnoreCase(AudioItem.keyOf(currentItem.uri));

                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // NOTE: The cached file may have been removed since.
                            if (cacheItem.merged)
                            {
                                // A merged entry is unmerged when storage is not mounted or its
                                // file no longer exists under the cache path.
                                if (!mounted || !isCacheFilePresent(activity, cacheItem.filename))
                                {
                                    activity.audioCacheService.setItemMerged(key, false);
                                    refreshNeeded = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A downloaded but unmerged entry becomes merged when its file
                                // exists, and otherwise falls back to status NONE; either way the
                                // row needs redrawing.
                                if (mounted && isCacheFilePresent(activity, cacheItem.filename))
                                {
                                    activity.audioCacheService.setItemMerged(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                }
                                refreshNeeded = true;
                            }

                            CacheItem.Status status = cacheItem.status;

                            // NOTE: Queued downloads are restarted on Wi-Fi.
                            if (isOnWiFi && status == CacheItem.Status.QUEUED)
                            {
                                if (audioItem.isStreamable() && !audioItem.source.isLive())
                                {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isServicePlaylist || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING status left on a track that is not the
                                // service's current one becomes STOPPED, so at most that one row
                                // shows active playback.
                                activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                refreshNeeded = true;
                            }
                        }

                        // The current track's status follows the service's live state; a stopped
                        // service leaves the stored status as it is.
                        if (isServicePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                // Streaming and playing from a local file get separate statuses so
                                // the row can show which one is in use.
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                }
                                refreshNeeded = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run; no playback status is set
                    // or cleared here.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String key = audioItem.uri;

                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // NOTE: The cached file may have been removed since.
                            if (cacheItem.merged)
                            {
                                if (mounted && isCacheFilePresent(activity, cacheItem.filename))
                                {
                                    // A merged entry whose file is still present needs no change,
                                    // so the refresh flag is not set for it.
                                    continue;
                                }
                                activity.audioCacheService.setItemMerged(key, false);
                            }
                            else
                            {
                                // Only downloaded entries that are not yet merged have a file
                                // state to check; all others are skipped.
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (mounted && isCacheFilePresent(activity, cacheItem.filename))
                                {
                                    activity.audioCacheService.setItemMerged(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                }
                            }
                            // Reached only after one of the changes above, so every change leads
                            // to a redraw.
                            refreshNeeded = true;
                        }
                    }
                }
            }

            return refreshNeeded;
        }

        @Override
        protected final void onCancelled ()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            // onPostExecute runs on the main thread, so the adapter can be notified here rather
            // than in doInBackground.
            Boolean refreshNeeded = (Boolean) result;
            // A task replaced by a newer one is cancelled and must not redraw; the newer task
            // reports its own result.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Runtime permission request codes. The same values are stored in permissionRequestCode and
     * mapped to RingtoneManager types in ensureWritePermission and onRequestPermissionsResult.
     */
    private final static int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
    private final static int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private final static int SET_ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by it.
     */
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Every entry's item id is the track index, so onContextItemSelected
     * takes the track from getItemId and the action from getGroupId; groups 11 to 19 are written
     * as literals in both methods.
     */
    private final static int GROUP_SET_RINGTONE = 1;
    private final static int GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int GROUP_SET_ALARM_SOUND = 3;
    private final static int GROUP_SHARE_ITEM = 4;
    private final static int GROUP_TRACK_INFO = 6;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog: one dialog shows the fetched
     * information, the other shows progress while it is fetched.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Name of the preferences file that stores the repeat and shuffle modes; the list scroll
     * position and player state go to getPreferences instead.
     */
    private final static String STATE_SETTINGS = "com.garnevia.lagudidikempotoffline.AudioActivity";

    /**
     * Keys in getPreferences written by savePlaybackState; LIST_INDEX_KEY is also read back by
     * refreshPlaylistView to restore the scroll position.
     */
    private final static String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static navigation helper shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    private Playlist playlist; // holds the track names and file names
    /**
     * Index of this class name in the activity_000_classes array, found in onCreate; stays -1 when
     * the class is not listed. Used for the share fallback title.
     */
    int activityIndex = -1;
    /**
     * These two fields form a pending storage-permission request that outlives the dialogs and the
     * settings screen. permissionTrackIndex holds the track index passed as trackId. Both are -1
     * when nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode holds one of the three permission request codes above.
     */
    private int permissionTrackIndex = -1;

    private MenuItem refreshMenuItem; // shows menu refresh item animated

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Replaced by applyToolbarTheme, which onCreate always calls. iconColor tints the buttons and
     * texts of the control bar, and iconActiveColor tints the shuffle and repeat indicators.
     */
    private int iconColor = -536870913;
    private int iconActiveColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state, and comparisons with
     * the no-track string decide whether a new title may replace the shown one.
     */
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice before the connection
     * arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart, so a failed bind is retried at the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheService pendingRefresh;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * At most one sync task is tracked: startCacheSync cancels the previous one before starting
     * another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu and are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true; // allow sharing of individual tracks via selection UI
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true; // allow sharing of now playing track via action menu

    /**
     * Created once by showToast and reused, so each message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being re-created, and
     * cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Track whose information is being fetched. It is saved as a parcelable in
     * onSaveInstanceState, so a re-created activity can fetch it again through onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Compared by isNotLastBadHtml; a live track whose uri equals this value gets no metadata
     * fetch and shows the dialog without stream details. Saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * The trackInfo fields are filled by populateTrackInfo, read by onPrepareDialog, and saved in
     * onSaveInstanceState so an open dialog survives re-creation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and searched by onPrepareDialog and onSaveInstanceState for the
     * section views and the scroll view.
     */
    private View trackInfoView;

    /** Set when the refresh progress should start once the menu item exists. */
    private boolean startProgressPending;
    /**
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable means the
     * playlist comes from a saved file, which enables the reload in onRestart and the save in
     * onStop.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is consumed once,
     * either by onServiceConnected or by refreshPlaylistView, whichever runs with both a playlist
     * and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Flipped by the blinker runnable to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posts run on the main thread; dialog work coming from metadata
     * callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read once in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * startBlinking posts this runnable through the PlaybackBlinker's handler after its interval;
     * each run flips the label's visibility. stopProgressBlink removes it and leaves the label
     * visible.
     */
    private PlaybackBlinker blinker = new PlaybackBlinker(new Runnable ()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once per second while it plays: each run shows the position and reposts
     * itself only if the service still reports playing, so the chain ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run ()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                // The service reports -1 when it has no position; the label then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Connection to the audio player service. */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the service can come back null, which
            // is why the steps below test audioService before using it.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so they reflect whatever
            // the service is already doing.
            refreshPlayerControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds tracks keeps them unless its playlist matches this
                // one; a service with no playlist or an empty one receives this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // NOTE: When the service already plays this playlist, use its copy.
                    if (playlist.matches(servicePlaylist))
                    {
                        // Taking the service's own object means current-index and shuffle changes
                        // made by the service are visible in this screen's list, and syncPlaylist
                        // later sees the two as identical.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending. Example:
                // AutoPlayTrack 3 plays track 3, then both markers are cleared so the next
                // connection does not replay it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored modes, not from the service.
            applyPlaybackModes();
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference, so checks against
            // null still pass after a disconnect.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder)
        {
            // The service reference comes from the same kind of binder as the player connection.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // NOTE: Switch the service over to the shared cache file, saving the current one first.
            String cacheFilename = "audio_cache.dat";
            // Before switching to the shared cache file, a service that already has another file
            // stores and saves that file's map under its own name, so its entries are kept. A
            // service with a map but no file name switches with true, and one without a map
            // switches with false.
            if (cacheFilename.length() > 0)
            {
                if (audioCacheService.currentCacheMap != null)
                {
                    if (!cacheFilename.equals(audioCacheService.currentFilename))
                    {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                        {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        }
                        else
                        {
                            AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.currentCacheMap);
                            audioCacheService.save(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // NOTE: Merge this activity's own cache file into the shared one.
            // The per-activity cache file is merged only when it was not already reported missing
            // and is not the current file. AudioCacheLoader is asked to delete it after merging.
            String activityCacheFilename = "Audio492979_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.wasNotFound(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFilename))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.garnevia.lagudidikempotoffline.extra.MERGE_AND_DELETE", true);

                audioCacheService.startService(intent);
            }
            // The first sync runs as soon as the cache service is available, since the task does
            // nothing without it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            cacheBound = false;
            pendingRefresh = null;
        }
    };

    /**
     * Builds the share text for one track. Example: title Song, no album, artist A, year 1999
     * gives Song (A, 1999); an album comes first when present. An untitled track uses its uri, and
     * the result is always formatted through the listening_to string.
     */
    private String getNowPlayingText (AudioItem audioItem)
    {
        String titleText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showAlbum || showArtist || showYear)
                {
                    titleText = title + " (";

                    if (showAlbum)
                    {
                        titleText += album;
                        if (showArtist)
                        {
                            titleText += ", " + artist;
                        }
                        if (showYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (showArtist)
                    {
                        titleText += artist;
                        if (showYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        titleText += year;
                    }

                    titleText += ")";
                }
                else
                {
                    titleText = title;
                }

                // Items flagged to show their uri get it appended after a space.
                if (audioItem.isShowUri())
                {
                    if (titleText.length() > 0)
                    {
                        titleText += " ";
                    }
                    titleText += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;

                // An item with neither title nor uri leaves the text empty, so only the
                // listening_to wording remains.
                if (uri != null && uri.length() > 0)
                {
                    titleText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. The request is stored in the
     * two fields first because the storage permission may be granted later, in
     * onRequestPermissionsResult, which then needs the track index.
     */
    private void ensureWritePermission (final int type, final int trackId)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request waits for the user's OK in a
            // dialog; otherwise the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code comes from the field, which still holds
                                        // the type stored at the start of the call.
                                        ActivityCompat.requestPermissions(Audio492979.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);

                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining or cancelling the dialog drops the stored
                                        // request so nothing acts on it later.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // The permission is already granted, so the request code is mapped straight to its
            // RingtoneManager type; any other code does nothing.
            switch (type)
            {
                case SET_RINGTONE_PERMISSIONS_REQUEST:
                {
                    setTrackAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_PERMISSIONS_REQUEST:
                {
                    setTrackAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_PERMISSIONS_REQUEST:
                {
                    setTrackAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The request completed synchronously, so nothing remains pending.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * First step on devices where the app may not change system settings: the user is sent to the
     * system screen for this package, and onActivityResult continues with ensureWritePermission
     * using the stored fields.
     */
    private void ensureWriteSettingsPermission (final int type, final int trackId)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackId;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Uses the action string of the system write-settings screen; its
                            // result comes back under PERMISSIONS_REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.garnevia.lagudidikempotoffline"));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog (
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);

        // NOTE: The cancel button shares the click listener.
        builder.setNegativeButton(android.R.string.cancel, clickListener);

        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
     * through, 0 from onCreate when a track dialog is pending and a day otherwise. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        Intent intent = new Intent("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.LOAD", null, this, Audio492979_PlaylistManager.class);
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", "Audio492979_playlist.json");
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the dialog fields for one track. Stream metadata adds the station name after a blank
     * line and a five-line block of status, listeners, peak, maximum and bitrate. Artist, album
     * and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void populateTrackInfo (AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcast;

        // Metadata that is null or is the StreamMetadata.empty() object leaves only the title and
        // description.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle =
                    (metadata.getName().length() > 0 ?
                            audioItem.title + newLine + newLine + metadata.getName() :
                            audioItem.title);

            shoutcast =
                    getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                    newLine +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                    newLine +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo (final AudioItem item, final StreamMetadata metadata)
    {
        // Clearing the task and pending item first means a later onSaveInstanceState no longer
        // asks for a fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The dialog calls are posted to the main-thread handler, so the progress dialog is
            // removed before the information dialog is shown.
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    populateTrackInfo(item, metadata);
                    // The scroll position starts at the top for a new track; only a restored state
                    // brings back a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The analytics label depends only on whether the track's uri differs from
                    // lastBadHtml.
                    AnalyticsHelper.trackDetail("Audio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shows the shuffle state: SEQUENTIAL sets the shuffle icon in the active tint, SHUFFLE keeps
     * the drawable and uses the plain icon tint.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconActiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = iconColor;
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, updates the
     * indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Entering SHUFFLE builds a new shuffle order; SEQUENTIAL keeps the old order in the
            // playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // NOTE: Reuse our shuffle order in the service when the track counts agree.
                boolean useExistingShuffleArray = false;
                if (playlist != null)
                {
                    if (playlist.shuffledItems != null)
                    {
                        // The order is copied only when sizes agree or the service has no items.
                        // Example: 12 shuffled entries against 12 service items are copied;
                        // against 10 items the service shuffles by itself.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffledItems.size() == servicePlaylist.items.size())
                        {
                            // A new ArrayList is made so later changes to one playlist's order do
                            // not change the other's.
                            servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                            useExistingShuffleArray = true;
                        }
                    }
                }

                if (!useExistingShuffleArray)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getStateSettings();
        if (preferences != null)
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preference,
                // returns the new mode right away.
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: OFF uses the repeat icon in the active tint, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the plain icon tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconActiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and this screen's playlist, updates the indicator and
     * stores the mode; the options menu passes null so no toast appears.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getStateSettings();
        if (preferences != null)
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null)
            {
                // Stored under the same key getRepeatMode reads, so the mode also applies to
                // playlists built later.
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service holds this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons (boolean isPlaying)
    {
        boolean sameWhenPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            // The button is looked up lazily and kept; onCreate finds it after the control bar is
            // inflated.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (sameWhenPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (sameWhenPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its worker thread. False
     * without a cache service or a file name; otherwise the path comes from the service's
     * getCachePath.
     */
    private static boolean isCacheFilePresent (Audio492979 activity, String filename)
    {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * A null uri counts as bad, so a track without a uri never gets the valid label or a stream
     * fetch.
     */
    private boolean isNotLastBadHtml (String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Hands the fresh playlist to the service, keeping the service's current track where possible. */
    private void syncPlaylist (Playlist freshPlaylist)
    {
        // Nothing can be handed over without a service or a playlist.
        if (audioService == null || freshPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            // The two playlists count as the same when they are one object, or when every listed
            // field compares equal through ObjectUtils.equal.
            boolean samePlaylist = true;
            if (playlist != servicePlaylist)
            {
                if (playlist != null)
                {
                    if (!ObjectUtils.equal(servicePlaylist.description, playlist.description) ||
                        !ObjectUtils.equal(servicePlaylist.id, playlist.id) ||
                        !ObjectUtils.equal(servicePlaylist.origin, playlist.origin) ||
                        !ObjectUtils.equal(servicePlaylist.folder, playlist.folder) ||
                        !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) ||
                        !ObjectUtils.equal(servicePlaylist.sortOrder, playlist.sortOrder) ||
                        !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) ||
                        !ObjectUtils.equal(servicePlaylist.expanded, playlist.expanded) ||
                        !ObjectUtils.equal(servicePlaylist.items, playlist.items) ||
                        !ObjectUtils.equal(servicePlaylist.shuffledItems, playlist.shuffledItems))
                    {
                        samePlaylist = false;
                    }
                }
                else
                {
                    samePlaylist = false;
                }
            }

            if (!samePlaylist)
            {
                // A fresh playlist that does not match the service's playlist is not handed over,
                // so the service keeps playing its own playlist.
                if (!servicePlaylist.matches(freshPlaylist))
                {
                    return;
                }

                // If the service's recorded index still points at the track it is playing, that
                // index is used as is; otherwise the track is searched for in the fresh list.
                int currentTrackIndex = servicePlaylist.getCurrentIndex();

                // NOTE: Find the service's current track in the fresh playlist.
                if (currentTrackIndex == -1 ||
                    !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentTrack = audioService.getCurrentItem();

                    currentTrackIndex = -1;

                    if (currentTrack != null)
                    {
                        if (freshPlaylist.items != null)
                        {
                            int count = freshPlaylist.items.size();
                            for (int i = 0; i < count; i++)
                            {
                                // The first pass looks for an equal item; the second pass below
                                // compares uris with case ignored and finds the track when the
                                // items are not equal.
                                if (currentTrack.equals(freshPlaylist.items.get(i)))
                                {
                                    currentTrackIndex = i;
                                    break;
                                }
                            }
                        }

                        if (currentTrackIndex == -1)
                        {
                            String uri = currentTrack.uri;
                            if (freshPlaylist.items != null && uri != null)
                            {
                                int count = freshPlaylist.items.size();
                                for (int i = 0; i < count; i++)
                                {
                                    if (uri.equalsIgnoreCase(freshPlaylist.items.get(i).uri))
                                    {
                                        currentTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index of -1 or past the end leaves the fresh playlist's own current index
                // unchanged.
                if (freshPlaylist.isValidIndex(currentTrackIndex))
                {
                    freshPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }

            // The service's state is copied in every case, so the fresh playlist reports playing,
            // paused or stopped like the service.
            freshPlaylist.state = audioService.getState();
        }

        // Reached as well when the service had no playlist at all; the fresh playlist then simply
        // becomes the service's.
        audioService.setPlaylist(freshPlaylist);
        audioService.startIndex = 0;
    }

    private void showToast (String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control bar tints. A color of -1 asks for the toolbar theme's contrast color; any
     * other value is used directly. iconActiveColor is a blend of the theme and iconColor, or
     * iconColor itself when no toolbar theme is defined.
     */
    private void applyToolbarTheme (int color)
    {
        if (color == -1)
        {
            // With -1 and no toolbar theme attribute, iconColor keeps its previous value.
            int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, themeResId));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }

        iconActiveColor = iconColor;

        int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            iconActiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeResId), iconColor);
        }

        ImageView view;

        view = findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        view = findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService with its folder and RingtoneManager type. Storage must
     * be mounted, the index must be valid and the track not live, and a ringtone also needs a
     * phone; each failed check explains itself in a toast.
     */
    private void setTrackAsSound (int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    // A live stream has no fixed file to install as a sound, so it is refused.
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtone requests stop here when hasPhone() is false. The same
                    // call decides whether the context menu offers the ringtone entry.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garnevia.lagudidikempotoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garnevia.lagudidikempotoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garnevia.lagudidikempotoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Causes the TextView indicating the total track time to show something. */
    private void setTotalTime (String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes position current in this playlist and asks the service to play it. The item comes from
     * the adapter's playlist, which refreshPlaylistView keeps set to the same playlist.
     */
    private void playTrack (int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;

        // Nothing is sent when the row has no item or the service has never connected.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls later, so refreshing now is skipped.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerControls();
        }
    }

    /** Starts a CacheSyncTask in place of the one running. */
    private void startCacheSync ()
    {
        // An AsyncTask runs only once, so every sync needs a new task; cancel(true) stops the old
        // one at its next isCancelled check and keeps it from redrawing.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /** Causes the TextView indicating the current track time to show something. */
    private void setCurrentTime (String timeText)
    {
        // Looked up lazily and kept until the activity goes away.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Types other than alarm, ringtone and
     * notification throw IllegalArgumentException; setTrackAsSound only passes those three.
     */
    private String getRingtoneTypeName (int ringtoneType)
    {
        int typeTextResourceID;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                typeTextResourceID = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeTextResourceID = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeTextResourceID = R.string.notification_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeTextResourceID);
    }

    /** Causes the TextView indicating the track title to show something. */
    private void setTrackTitle (String title)
    {
        // statusText is updated even when the view is missing, so saved state and the comparisons
        // in the receivers see the new title.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist ()
    {
        // Builds an empty playlist description with the fixed id, automatic origin, the stored
        // modes and this class name, and places it in the manager's static slot before the service
        // starts, so the manager finds it there.
        Intent intent = new Intent("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492979_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio492979/playlist_927742_636870_492979";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio492979_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed as resource ids, the same ones onCreate uses for the fixed
        // playlist.
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492979_track_files);
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492979_track_titles);
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492979_track_descriptions);
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492979_track_types);
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", "Audio492979_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Make the refresh action spin to indicate background activity.
        updateRefreshMenuItem();
    }

    void refreshPlaylistView ()
    {
        // onCreate sets recyclerView before building any playlist, so this guard only matters for
        // calls before that.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Restores the first visible row stored by savePlaybackState, or row 0 when nothing
            // was stored.
            int scrollIndex = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                // Autoplay happens only while the service is loading, or when it is paused on a
                // different playlist; && binds tighter than ||. Example: AutoPlayTrack 2 with the
                // service paused on another playlist plays track 2; a service playing elsewhere is
                // left alone.
                if (audioService.isLoading() || audioService.isPaused() && !playlistMatch)
                {
                    playTrack(autoPlayTrack);
                }

                // The explicit track is consumed even when nothing was played, so it never
                // triggers twice.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !playlistMatch)
                {
                    playTrack(0);
                }
            }

            // Reached only with an explicit track or a pending autoplay; a call with neither
            // returns above.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getStateSettings ()
    {
        // Private preferences file kept separately from the activity's getPreferences.
        return getSharedPreferences(STATE_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. Example: after setRepeatMode with
     * ONE_TRACK the stored text is ONE_TRACK and that mode comes back.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getStateSettings();
        if (preferences != null)
        {
            // valueOf throws IllegalArgumentException when the stored text names no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored; the key is PLAYLIST_MODE,
     * the one setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getStateSettings();
        if (preferences != null)
        {
            // valueOf throws IllegalArgumentException when the stored text names no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, and the playlist's state name and current index when a
     * playlist exists. onPause and the refresh menu item call it, and refreshPlaylistView reads
     * the row back.
     */
    private void savePlaybackState ()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // An empty or not yet laid out list reports NO_POSITION; 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences playerSettings = getPreferences(MODE_PRIVATE);

            if (playerSettings != null)
            {
                SharedPreferences.Editor prefEditor = playerSettings.edit();

                if (prefEditor != null)
                {
                    prefEditor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.state.name());
                        prefEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise playlist.matches
     * decides.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no separate grant is needed to change system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings ()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; a device reporting PHONE_TYPE_NONE does
     * not, which hides and refuses the ringtone option.
     */
    private boolean hasPhone ()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Causes the refresh menu item to show its progress state. */
    void updateRefreshMenuItem ()
    {
        // With the menu not yet created, the request is remembered in startProgressPending, and
        // onCreateOptionsMenu calls this again once the refresh item exists.
        boolean pending;

        if (refreshMenuItem != null)
        {
            // An indeterminate ProgressBar as the action view replaces the refresh icon with a
            // spinner until hideRefreshProgress clears it.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        }
        else
        {
            pending = true;
        }

        startProgressPending = pending;
    }

    /** Resets the seek bar and the current time display. */
    private void resetSeekBar ()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void hideRefreshProgress ()
    {
        // Clearing the action view brings back the item's normal icon.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The flag is cleared as well, so a later menu creation does not start the spinner again.
        startProgressPending = false;
    }

    private void refreshPlayerControls ()
    {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Full controls only while the service holds this playlist; otherwise everything below
            // the return is reset to the no-track state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown,
                    // so a now-playing or error text from a broadcast is not overwritten.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String timeStamp;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStamp = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }

                    setCurrentTime(timeStamp);

                    int duration = audioService.getDuration();
                    // A duration of -1 from the service shows 0:00 as the total time.
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. Only drags by the user seek, and only
                // while this playlist still plays, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });

                // Returning here skips the reset block used when another playlist or no service is
                // active.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopProgressBlink();

            // The list is redrawn so no row keeps a playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to save under the same file name used for loading; the playlist goes
     * through the manager's static slot because the intent carries only the file name.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.SAVE", null, this, Audio492979_PlaylistManager.class);
        intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", "Audio492979_playlist.json");

        Audio492979_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The running flag keeps a second start from posting the runnable twice; the first flip comes
     * after the blinker's interval.
     */
    private void startBlinking ()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /** Stops the blinking and leaves the current time visible. */
    void stopProgressBlink ()
    {
        // Does nothing when the time view has not been found yet.
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators come from the stored modes, so they agree with getShuffleMode and
     * getRepeatMode.
     */
    private void applyPlaybackModes ()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick (int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        AnalyticsHelper.trackEvent("Audio", "Play", "Audio492979");
    }

    /**
     * Builds the menu for one row. Every entry uses the row index as its item id, so
     * onContextItemSelected can find the track; an invalid index or a missing playlist gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

            // Each entry of groups 11 to 19 is offered only where onContextItemSelected acts on it.
            boolean cached = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
            CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : null;
            boolean downloading = cacheItem != null
                    && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
            // current means the row is the current track of the service's playlist; playing
            // additionally needs the service to report playing.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
            boolean playing = current && audioService.isPlaying();

            // Download entries appear for streamable, non-live tracks that are neither cached nor
            // queued or downloading.
            if (audioItem.isStreamable() && !audioItem.source.isLive() && !cached && !downloading)
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (downloading)
            {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (!playing)
            {
                // Groups 14 and 15 are handled alike; only the label tells the user that a cached
                // copy will be played.
                menu.add(cached ? 15 : 14, index, 0, cached ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
            }
            else
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            // Stop is offered while the current track plays or is paused.
            if (playing || (current && audioService.isPaused()))
            {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for the current track, or for any track with a saved playback
            // position above zero.
            if (audioService != null && (current || (cacheItem != null && cacheItem.progress > 0)))
            {
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
            if (cached)
            {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
        else
        {
            // A row without an item still gets the sound and share entries below under a generic
            // header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone, the same check setTrackAsSound applies before acting.
        if (ringtoneEnabled && hasPhone())
        {
            menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled)
        {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled)
        {
            menu.add(GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(GROUP_SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio492979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    /**
     * The same array is searched in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: when the grant was given, the stored
     * request moves on to the storage permission step; when refused, the stored request is
     * dropped. Other results go only to the superclass.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields must be set, which ensureWriteSettingsPermission does before opening
                // the screen.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    ensureWritePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /** Handles the player control buttons. */
    @Override
    public void onClick (View view)
    {
        // Each button forwards to the service as an intent; a button pressed before the service
        // connects does nothing for play, pause and stop.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play always hands this playlist to the service and starts at its current
                        // index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        AnalyticsHelper.trackEvent("Audio", "Play", "Audio492979");
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.prev:
                {
                    // With the service on this playlist the service changes tracks; otherwise only
                    // this playlist's current index moves and the list is redrawn, without
                    // starting playback.
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        break;
                    }

                    // NOTE: Move to the previous track even if our playlist isn't in the service.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        break;
                    }

                    // NOTE: Move to the next track even if our playlist isn't in the service.
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggles between the two modes; anything other than SEQUENTIAL counts as on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                    // toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu; -1 means the entry did
        // not come from that menu.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // The fetch itself starts in onPrepareDialog for the progress dialog, which
                    // reads this field.
                    pendingTrackItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        boolean trackPlayEvent = false;

        // Every case that ends with break still returns true at the end of the method; only the
        // default case defers to the superclass.
        switch (groupId)
        {
            case GROUP_SET_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // With the settings grant in place the flow starts at the storage permission;
                    // otherwise it starts at the settings screen and continues from
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        ensureWritePermission(SET_RINGTONE_PERMISSIONS_REQUEST, index);
                        return true;
                    }
                    ensureWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST, index);
                    return true;
                }
                break;
            }

            case GROUP_SET_NOTIFICATION_SOUND:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureWritePermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
                        return true;
                    }
                    ensureWriteSettingsPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
                    return true;
                }
                break;
            }

            case GROUP_SET_ALARM_SOUND:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureWritePermission(SET_ALARM_PERMISSIONS_REQUEST, index);
                        return true;
                    }
                    ensureWriteSettingsPermission(SET_ALARM_PERMISSIONS_REQUEST, index);
                    return true;
                }
                break;
            }

            case GROUP_SHARE_ITEM:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Shares the chosen row's text, not the playing track's.
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }

            case 11:
            {
                // Download the track and play it when it is cached.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own code from RequestCodeGenerator, because
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one and would overwrite each other.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent is not sent now: it is wrapped in a PendingIntent for
                        // the cache service to fire once the download allows playback.
                        Intent playIntent = new Intent("com.garnevia.lagudidikempotoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio492979_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.TITLE", title);
                        }

                        // Carries a load request for the saved playlist file along with the play
                        // request.
                        Intent loadIntent = Audio492979_PlaylistManager.newLoadIntent(this, "Audio492979_playlist.json");
                        playIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the autoplay intent attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.garnevia.lagudidikempotoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        // Marks the choice as a play, so the analytics event is sent after the
                        // switch.
                        trackPlayEvent = true;
                    }
                }
                break;
            }

            case 12:
            {
                // Download the track without playing it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.garnevia.lagudidikempotoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;
                        // A download is cancelled only while the cache map still reports it as
                        // QUEUED or DOWNLOADING; the request goes to FileDownloader with a
                        // timestamp and the current cache file name.
                        if (audioCacheService.currentCacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status downloadStatus = audioCacheService.currentCacheMap.getStatus(uri);
                            if (downloadStatus == CacheItem.Status.QUEUED || downloadStatus == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.garnevia.lagudidikempotoffline.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Both play entries start the track the same way as a row tap.
            case 14:
            case 15:
            {
                playTrack(index);
                trackPlayEvent = true;
                break;
            }

            case 16:
            {
                // Pause the track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 17:
            {
                // Stop the track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 18:
            {
                // Rewind the track to its start.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    // For the current track the service seeks to 0 and the stored progress is
                    // zeroed; for any other track only the stored progress is zeroed, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            // Without an adapter this falls through to break, which still returns
                            // true.
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
            {
                // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise the deletion is sent
                        // as a DELETE intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.garnevia.lagudidikempotoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        if (trackPlayEvent)
        {
            AnalyticsHelper.trackEvent("Audio", "Play", "Audio492979");
        }

        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492979_activity_title);

        // Add the player controls to the layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(View.NO_ID) lets the inflated view keep the id from its own layout
            // file, and the control buttons below are found only after this inflation.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index of this activity's class name in the activity class array.
        if (activityIndex == -1)
        {
            // Each array entry is a class name without the package. Example: an entry X matches
            // when this class is com.garnevia.lagudidikempotoffline.X.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int count = activityClassNames.length;
            int index = -1;

            for (int i = 0; i < count; i++)
            {
                if (className.equals(packagePrefix + activityClassNames[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        // Restore the state when the activity is re-created.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // A dialog that was open, or a fetch that was under way, marks track info as pending;
            // this later decides how old a saved playlist may be.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
               setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent callingIntent = getIntent();
        if (callingIntent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // autoPlayPending always starts false here, so only an explicit AutoPlayTrack extra starts
        // playback on launch.
        autoPlayPending = false;

        // When the manager is already busy, no second request is sent; the running request's
        // result arrives through the receivers registered in onStart.
        if (!Audio492979_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // NOTE: Reload right away when a track info dialog is pending, else allow a day-old copy.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Without a saved playlist, the fixed playlist is built right away from the four
                // resource arrays, so the list shows without waiting for a service.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio492979/playlist_927742_636870_492979";
                builder.kind = Playlist.Builder.Kind.STATIC;

                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio492979_track_files),
                                  res.getStringArray(R.array.Audio492979_track_titles),
                                  res.getStringArray(R.array.Audio492979_track_descriptions),
                                  res.getStringArray(R.array.Audio492979_track_types));

                builder.origin = Playlist.Origin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; a re-created activity keeps the
                // values restored above.
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }

            // An expansion still under way keeps the refresh spinner, which waits for the menu
            // when needed.
            if (Audio492979_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /** Creates the track information dialog boxes on demand. */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        // The information dialog keeps its inflated view in trackInfoView for onPrepareDialog; OK
        // and cancel clear showingTrackInfo so a re-created activity does not reopen it.
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancelling the wait stops the fetch and removes the progress dialog, so
                        // the next request builds a new one and starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /** Called when the activity's options menu is created. */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Share is pinned to the toolbar or removed; the refresh item exists only for playlists
        // loaded from a file, and it starts spinning at once if an expansion is still running.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy ()
    {
        // The metadata fetch is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /** Called when the activity's options menu was used to trigger an action. */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Each case either acts and keeps handled true, or sets it false so the superclass gets
        // the item.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // Force refresh of playlist.
                savePlaybackState();
                expandPlaylist();

                AnalyticsHelper.trackEvent("Audio", "Refresh", "Audio492979");
                AnalyticsHelper.trackDetail("Audio", "Refresh", null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.share:
            {
                String nowPlayingText = "";

                // The service's current track wins; its title is skipped when it equals the
                // no-track text, and without a service track the playlist's current item is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShowUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Example: nothing playing and no current index gives the listening_to text with
                // this screen's title.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default:
            {
                handled = false;
            }
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onPause ()
    {
        super.onPause();

        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // Each of the five sections shows its heading, divider and text only when its
                // value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            // NOTE: Restore the scroll position saved with the instance state.
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the dialog has been laid out
                                // and its content height is known.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                final AudioItem item = pendingTrackItem;

                // With no pending item, for example after re-creation, the progress dialog is
                // removed, with a toast, in a posted call, once preparation has finished.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new TrackInfoUnavailable(this));
                    }

                    AnalyticsHelper.trackDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Live tracks get stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if (item.source.isLive())
                {
                    if (isNotLastBadHtml(item.uri))
                    {
                        // Kept set while the fetch runs so onSaveInstanceState can save it;
                        // showTrackInfo clears it when the result is shown.
                        pendingTrackItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoStreamCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // Tracks packaged as assets are read through a file descriptor; all others go
                    // to TrackInfoLoader by uri.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoMetadataCallback(this, item));
                        trackInfoTask = task;
                        try
                        {
                            // NOTE: Prefix the relative path with the containing folder.
                            String fileName = item.uri;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName))
                            {
                                // Example: folder music and uri a.mp3 open music/a.mp3 from the
                                // assets.
                                fileName = folderName + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, or one stored
                            // compressed in the package. In that case the request is cleared and
                            // the dialog shows the title and description only.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                // The fallback is posted so the dialog work runs after preparation
                                // finishes.
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        TrackInfoLoader task = new TrackInfoLoader(new TrackInfoMetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                int shuffleType = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(shuffleType);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatID = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatID = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatID = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(repeatID);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSIONS_REQUEST:
            {
                // A grant acts on the stored track index. Example: request code 1 granted with
                // permissionTrackIndex 5 installs track 5 as the ringtone; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSIONS_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSIONS_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stored request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart ()
    {
        super.onRestart();

        // Only playlists loaded from a file are refreshed when the screen comes back.
        if (playlistExpandable)
        {
            AdHelper.onRestartAd();

            PlaylistStatus status = Audio492979_PlaylistManager.getStatus(this);
            // After an expansion the playlist is rebuilt again; after a save the saved copy is
            // loaded, accepting one up to a day old. Other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks that the activity is being re-created; onPause clears the flag again.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // offset is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart ()
    {
        super.onStart();

        // Read on every start so the preference applies without re-creating the screen.
        playerType = PodcastPreferences.getAudioPlayerType(this);

        // The bind uses the START action with player type 0; serviceBindRequested keeps a second
        // start from binding again before the connection arrives.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.garnevia.lagudidikempotoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // Storing the bind result means a failed bind is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only when absent; onStop unregisters them and
        // sets them back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagudidikempotoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagudidikempotoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, so the controls first show the no-track state
        // until onServiceConnected refreshes them.
        refreshPlayerControls();
    }

    @Override
    protected void onStop ()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio492979_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected, matching the
        // bindService calls in onStart and playTrack.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh spinner; a still-running expansion shows it again when onCreate or the
        // menu sets it.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int toolbarTextColor)
    {
        // -1 means no swatch, in which case the control bar keeps its background.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The toolbar text color is passed on, so a -1 there again falls back to the theme's
        // contrast color.
        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected void setContentView ()
    {
        // onCreate looks up the recycler, the music_controls stub and the contentAdLayout in this
        // layout.
        setContentView(R.layout.audio_main);
    }
}
