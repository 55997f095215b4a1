/*
 * Keeps a cache of downloaded audio files for an Android service, tracked per source URI in
 * AudioCacheMap objects held in a static filename-to-map registry. Requests arrive as start
 * actions or direct calls; download() starts the FileDownloader service, and
 * FileDownloaderReceiver turns its local broadcasts into item status changes, bookkeeping for
 * pending keys and an active-download counter, and foreground start and stop. Map files are
 * written and read by the AudioCacheSaver and AudioCacheLoader services. Their replies are matched
 * against savingFilename and loadingFilename, and a non-empty pendingLoadFilename is loaded once a
 * save finishes. A finished download that belongs to another cache file goes to AudioCacheUpdater,
 * and each outcome is re-broadcast on LocalBroadcastManager under AudioCache actions.
 */
package com.garnevia.lagudidikempotoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheService {
    private NotificationManager notificationManager;
    /**
     * Wall-clock stamps, in milliseconds. lastChangeTime is set on each status change and after
     * each load. lastSaveTime is set only when the saver confirms the file in savingFilename. Both
     * start at 0, so a fresh service reports no unsaved changes.
     */
    private long lastChangeTime, lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download that download() starts, and lowered by each terminal broadcast
     * for the current cache or a pending key. It is clamped at 0. Reaching 0 triggers
     * saveIfChanged and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. The set is created on first use and set back to null when it
     * empties, so null means nothing is pending; isPending accepts both states.
     */
    private Set<String> pendingFiles;
    /**
     * Static, so the registry outlives any one service instance for the life of the process.
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap filters both before
     * touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only pendingLoadFilename has an initializer. The other two stay null until onCreate
     * registers the matching receivers and sets them to "". While set, they name the load or save
     * in flight; replies for any other file are ignored, and a repeat request for the same file is
     * dropped.
     */
    private String loadingFilename, savingFilename, pendingLoadFilename = "";
    /**
     * Name of the cache file that currentCacheMap belongs to. It is sent with every download so
     * receivers can tell broadcasts for this cache from those for another.
     */
    String currentFilename = "";
    /**
     * When non-null, receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name instead of
     * storing it, and the registry is created by the first call with a valid name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a missing name, when no map has ever been registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Unlike markNotFound, this needs a non-null filename. It reads the flag stored under
     * "notfound_" plus the name in the private "AudioCacheService" preferences; for "a.cache" the
     * key is "notfound_a.cache". An empty name or an absent flag gives false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the same preference flag that wasNotFound reads. apply() updates the in-memory
     * preferences at once and writes to disk in the background. Nothing in this class clears the
     * flag once set.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True only when a change was stamped after the last confirmed save. For example, a change at
     * 1000 and a save at 900 gives true, and a later save at 1200 makes it false.
     */
    private boolean hasChangesSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Turns a deletion result reported by a map into either a DELETED broadcast or an ERROR
     * broadcast carrying the localized "unable to delete" message with the path. Every map made
     * current here gets this callback.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                sendDeleted(key, path);
            } else {
                sendCacheError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapCallback above is already set when this map
     * is built. statusListener, declared further down, is still null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(mapCallback);

    /**
     * Writes the current map to the current file only when something changed. With no current
     * file, startSaving drops the empty name and nothing happens.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFilename, currentCacheMap);
        }
    }

    /**
     * One builder is created lazily and reused, so progress updates change the same notification
     * the service went foreground with. It names the "audio_cache" channel that onCreate creates
     * on Android O and later, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet has set semantics, so adding a key twice (from download() and again on DOWNLOADING)
     * leaves one entry.
     */
    private void addPending(String key) {
        if (pendingFiles == null) {
            pendingFiles = new android.support.v4.util.ArraySet<>();
        }
        pendingFiles.add(key);
    }

    /**
     * A broadcast is acted on only if its AUDIO_CACHE_FILENAME extra equals currentFilename or the
     * current map already has the key. When that extra is absent, isCurrentCache is false and only
     * the map lookup can admit it. Several action checks are independent ifs, so each broadcast is
     * tested against all of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean isCurrentCache;

            filename = intent.getStringExtra("com.garnevia.lagudidikempotoffline" +
                    ".extra.AUDIO_CACHE_FILENAME");
            isCurrentCache = (filename != null) && filename.equals(currentFilename);

            // Marks the item DOWNLOADING, records the key as pending, and relays the URI and
            // target path to AudioCache listeners.
            if ("com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.DOWNLOADING".equals(
                    action)) {
                String downloading_fromURI =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline" +
                                ".extra.FROM_URI");
                if ((downloading_fromURI != null) && (downloading_fromURI.length() > 0) &&
                        ((isCurrentCache) ||
                                (currentCacheMap.hasItem(downloading_fromURI)))) {
                    String downloading_toPath =
                            intent.getStringExtra("com.garnevia.lagudidikempotoffline" +
                                    ".extra.TO_PATH");

                    currentCacheMap.setStatus(downloading_fromURI,
                            CacheItem.Status.DOWNLOADING);

                    addPending(downloading_fromURI);

                    sendDownloading(downloading_fromURI, downloading_toPath);
                }
            }

            // Completion is handled in two blocks. The first updates the current map; the second
            // forwards results for another cache file to AudioCacheUpdater. Both run when the key
            // is in the current map but the broadcast names a different file.
            if ("com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.DOWNLOADED".equals(
                    action)) {
                String downloaded_fromURI =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline" +
                                ".extra.FROM_URI");

                if ((downloaded_fromURI != null) && (downloaded_fromURI.length() > 0)) {

                    if ((isCurrentCache) ||
                            (currentCacheMap.hasItem(downloaded_fromURI))) {
                        String downloaded_toPath =
                                intent.getStringExtra("com.garnevia.lagudidikempotoffline" +
                                        ".extra.TO_PATH");

                        // The item is flagged as merged before its status becomes DOWNLOADED.
                        currentCacheMap.setMerged(downloaded_fromURI, true);
                        currentCacheMap.setStatus(downloaded_fromURI,
                                CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download request and is
                        // fired here. If its sender has cancelled it, the exception is ignored and
                        // the download is still recorded.
                        boolean autoplay = intent.getBooleanExtra("com.garnevia" +
                                ".lagudidikempotoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplay_intent =
                                    intent.getParcelableExtra("com.garnevia.lagudidikempotoffline" +
                                            ".extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // Computed before the key leaves pendingFiles, because after the removal
                        // below isPending would return false and the counter would never drop.
                        boolean active = (isCurrentCache || isPending(downloaded_fromURI));

                        if (pendingFiles != null) {
                            pendingFiles.remove(downloaded_fromURI);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        sendDownloaded(downloaded_fromURI, downloaded_toPath);

                        // For example, with two downloads started the counter is 2. The first
                        // completion brings it to 1 and the notification stays; the second brings
                        // it to 0, saves any changes and leaves the foreground.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For another cache file, every extra of the downloader broadcast (including
                    // the autoplay ones) is copied to an AudioCacheUpdater request, and the
                    // filename, KEY and PATH are added. The updater is started as a foreground
                    // service; its replies arrive at AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        String downloaded_toPath =
                                intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                                        ".TO_PATH");

                        if ((filename != null) && (filename.length() > 0) &&
                                (downloaded_fromURI != null) && (downloaded_fromURI.length() > 0) &&
                                (downloaded_toPath != null) && (downloaded_toPath.length() > 0)) {
                            Intent updater_intent = new Intent("com.garnevia.lagudidikempotoffline" +
                                    ".AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater_intent.putExtras(intent.getExtras());
                            }
                            updater_intent.putExtra("com.garnevia.lagudidikempotoffline.extra" +
                                    ".AUDIO_CACHE_FILENAME", filename);
                            updater_intent.putExtra("com.garnevia.lagudidikempotoffline.extra" +
                                    ".KEY", downloaded_fromURI);
                            updater_intent.putExtra("com.garnevia.lagudidikempotoffline.extra" +
                                    ".PATH", downloaded_toPath);

                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updater_intent);
                        }
                    }
                }
            }

            // Shows only the last path segment. "/x/y/song.mp3" gives "song.mp3"; a path with only
            // backslashes is split on the last '\\'; a path with no separator is shown whole. Byte
            // counts are cast to int for setProgress.
            if ("com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.PROGRESS".equals(
                    action)) {
                String progress_fromURI =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                                ".FROM_URI");
                if ((progress_fromURI != null) && (progress_fromURI.length() > 0) &&
                        ((isCurrentCache) ||
                                (currentCacheMap.hasItem(progress_fromURI)))) {
                    long progress_current =
                            intent.getLongExtra("com.garnevia.lagudidikempotoffline.extra" +
                                    ".PROGRESS_BYTES", 0);
                    long progress_total =
                            intent.getLongExtra("com.garnevia.lagudidikempotoffline.extra" +
                                    ".TOTAL_BYTES", 0);
                    String progress_path =
                            intent.getStringExtra("com.garnevia.lagudidikempotoffline" +
                                    ".extra.TO_PATH");
                    String progress_filename = "";
                    if (progress_path != null) {
                        int lastslash = progress_path.lastIndexOf('/');
                        if (lastslash < 0) {
                            lastslash = progress_path.lastIndexOf('\\');
                        }
                        if (lastslash >= 0) {
                            progress_filename = progress_path.substring(lastslash + 1);
                        } else {
                            progress_filename = progress_path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(progress_filename)
                            .setProgress((int) progress_total, (int) progress_current, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The item becomes CANCELLED. The counter drops only for the current cache or a
            // pending key, which mirrors the DOWNLOADED path.
            if ("com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.CANCELLED".equals(
                    action)) {
                String cancelled_fromURI =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                                ".FROM_URI");
                if ((cancelled_fromURI != null) && (cancelled_fromURI.length() > 0) &&
                        ((isCurrentCache) ||
                                (currentCacheMap.hasItem(cancelled_fromURI)))) {
                    currentCacheMap.setStatus(cancelled_fromURI, CacheItem.Status.CANCELLED);
                    if ((isCurrentCache) || (isPending(cancelled_fromURI))) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(cancelled_fromURI);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty message is relayed with the key. Otherwise a generic ERROR with an empty
            // FILE extra is sent. The counter is then handled as for CANCELLED.
            if ("com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String error_fromURI =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                                ".FROM_URI");
                if ((error_fromURI != null) && (error_fromURI.length() > 0) &&
                        ((isCurrentCache) ||
                                (currentCacheMap.hasItem(error_fromURI)))) {
                    currentCacheMap.setStatus(error_fromURI, CacheItem.Status.ERROR);
                    String error_message =
                            intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                                    ".ERROR_MESSAGE");
                    if ((error_message != null) && (error_message.length() > 0)) {
                        sendCacheError(error_fromURI, error_message);
                    } else {
                        sendError();
                    }
                    if ((isCurrentCache) || (isPending(error_fromURI))) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(error_fromURI);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This and the next two setters do nothing after onDestroy has set currentCacheMap to null.
     */
    public void setProgress(String key, int progress) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(key, status);
        }
    }

    public void setItemMerged(String key, boolean merged) {
        if (currentCacheMap != null) {
            currentCacheMap.setMerged(key, merged);
        }
    }

    /*
     * Implement binder for interface class
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, giving in-process clients direct
        // access to the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // later binds get onRebind calls
    }

    /*
     * Lifecycle handling
     */

    @Override
    public void onCreate() {
        // broadcastManager is set first because the receivers registered below and every send
        // method use it. ConnectivityUtil is initialized before any download() can call
        // isOnline().
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Required on Android O and later for the "audio_cache" channel that the notification
        // builder names. It is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel =
                    new NotificationChannel("audio_cache", getString(R.string
                            .audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // Keeps the map built by the field initializer unless it is missing or is the shared EMPTY
        // instance, which must not get this service's listener.
        if ((currentCacheMap == null) || (currentCacheMap == AudioCacheMap.EMPTY)) {
            currentCacheMap = new AudioCacheMap(mapCallback);
        }
        // The status listener is attached here because it was still null when the field
        // initializer built the map.
        currentCacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy sets the fields
        // back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.garnevia.lagudidikempotoffline" +
                            ".FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.garnevia.lagudidikempotoffline" +
                            ".AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears the in-flight save name at the same time the receiver that watches for
                // save replies is registered.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.garnevia.lagudidikempotoffline" +
                            ".AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline" +
                            ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for loads, tied to registering the loader receiver.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.garnevia.lagudidikempotoffline" +
                            ".AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(
                    "com.garnevia.lagudidikempotoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast reaches a half-torn-down service. Because
     * the saver receiver is gone, the reply to the final saveIfChanged is not heard here. The save
     * must run before currentCacheMap is set to null, since startSaving needs the map. Detaching
     * the callbacks afterwards means a map still held in the static registry no longer refers back
     * to this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.callback = null;
        }
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Each start intent must carry an action, since getAction() is dereferenced directly. Unknown
     * actions fall through and only the return value applies.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.garnevia.lagudidikempotoffline" +
                ".AudioCache.action.START")) {
            // nothing to do
        } else
            if (action.equals("com.garnevia.lagudidikempotoffline" +
                    ".AudioCache.action.SAVE_CACHE")) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                // Falls back to the current file when no FILENAME extra is given. If both names
                // are empty, save() drops the request.
                if ((filename == null || filename.length() == 0) &&
                        (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                boolean onlyifchanged =
                        intent.getBooleanExtra("com.garnevia.lagudidikempotoffline" +
                                ".extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save happens unconditionally. With it, the save
                // happens only after a status change or load that is newer than the last confirmed
                // save.
                if ((!onlyifchanged) || (hasChangesSinceSave())) {
                    save(filename);
                }
            } else if (action.equals("com.garnevia.lagudidikempotoffline" +
                ".AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;

            }
            // The same fallback rule as for saving, so a LOAD_CACHE with no name reloads the
            // current file.
            load(filename);
        } else
                if (action.equals("com.garnevia.lagudidikempotoffline.AudioCache.action.SET_ITEM")) {
                    // nothing to do
                }
                else if (action.equals(
                "com.garnevia.lagudidikempotoffline.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                    ".FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra" +
                    ".OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra" +
                    ".AUTOPLAY", false);
            PendingIntent autoplay_intent =
                    intent.getParcelableExtra("com.garnevia.lagudidikempotoffline.extra" +
                            ".AUTOPLAY_INTENT");
            // A missing FROM_URI makes download() return false without side effects.
            download(from_uri, overwrite, autoplay, autoplay_intent);
        }
        else if (action.equals(
                "com.garnevia.lagudidikempotoffline.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                    ".FROM_URI");
            delete(from_uri);
        }
        // Not sticky: if the process is killed, the system does not recreate the service unless
        // new start requests arrive.
        return START_NOT_STICKY;
    }

    /**
     * Only the reply for the file in savingFilename is handled. All three outcomes clear it and
     * then start any pending load. Only SAVED advances lastSaveTime, so after a cancelled or
     * failed save the changes stay flagged and the next saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.SAVED".equals(
                    action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFilename = "";
                    // savingFilename is cleared before the load starts. The pending name is
                    // cleared after load(), which also clears it when the load actually starts.
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    sendError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED reply applies only while the file is still current. A MERGE_AND_DELETE reply
     * folds another file's map into the current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.LOADED".equals(
                    action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge_and_delete =
                            intent.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra" +
                                            ".MERGE_AND_DELETE",
                                    false);
                    if (!merge_and_delete) {
                        if (filename.equals(currentFilename)) {
                            // setCurrentFile takes the registry's map for this file and merges the
                            // previous current map into it. If the registry has no entry, it
                            // installs a fresh map and starts another load instead.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            // Stamping a change makes the loaded state count as unsaved, so the
                            // next saveIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    } else {
                        // For example, with current file "a" and a reply for "b": b's registered
                        // map absorbs a's items, becomes current, and is stored under "a". File
                        // "b" is then deleted in the background, flagged not found, and dropped
                        // from the registry, and LOADED is sent for "b". Nothing happens if "b"
                        // has no registered map or is the current file.
                        boolean deleteCache = false;
                        if ((filename != null) && (filename.length() > 0) &&
                                (!filename.equals(currentFilename))) {
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                newCacheMap.callback = mapCallback;
                                newCacheMap.statusListener = statusListener;
                                if ((newCacheMap != currentCacheMap) &&
                                        (currentCacheMap != null)) {
                                    newCacheMap.mergeFrom(currentCacheMap);
                                }
                                currentCacheMap = newCacheMap;
                                putCacheMap(currentFilename, currentCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the deleted source file is
                                // looked up.
                                File inFile = getFileStreamPath(filename);
                                String path = inFile.getAbsolutePath();
                                if (inFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onResult(boolean deleted) {
                                                    // don't care if delete failed
                                                }
                                            });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) &&
                                        (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                deleteCache = true;
                            }
                        }
                        if (deleteCache) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                }
            }

            // Reported only when the cancelled load is the one in flight, which frees
            // loadingFilename for a new load of the same file.
            if ("com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge, a missing source file only sets the not-found flag so wasNotFound
            // reports it later. For a plain load, an ERROR is sent only when the missing file is
            // the load in flight.
            if ("com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                boolean merge_and_delete =
                        intent.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra" +
                                        ".MERGE_AND_DELETE",
                                false);
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from a merge-and-delete load are dropped without any broadcast. A plain load
            // error is reported only for the load in flight.
            if ("com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.ERROR".equals(
                    action)) {
                String filename =
                        intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
                boolean merge_and_delete =
                        intent.getBooleanExtra("com.garnevia.lagudidikempotoffline" +
                                ".extra.MERGE_AND_DELETE", false);
                if (!merge_and_delete) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to another cache file.
     * Every SAVED reply with a key is relayed as DOWNLOADED. The active counter and pending set
     * change only when the key is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnevia.lagudidikempotoffline.AudioCacheUpdater.broadcast.SAVED".equals(
                    action)) {
                String key = intent.getStringExtra("com.garnevia" +
                        ".lagudidikempotoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.garnevia" +
                            ".lagudidikempotoffline.extra.PATH");

                    // These autoplay extras come from the downloader broadcast that was copied
                    // into the updater request.
                    boolean autoplay = intent.getBooleanExtra("com.garnevia" +
                            ".lagudidikempotoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent =
                                intent.getParcelableExtra("com.garnevia.lagudidikempotoffline" +
                                        ".extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }

            }

            // A cancelled or failed update ends the active download without any broadcast, and
            // only for pending keys.
            if ("com.garnevia.lagudidikempotoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action)) {
                String key = intent.getStringExtra("com.garnevia" +
                        ".lagudidikempotoffline.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.garnevia.lagudidikempotoffline.AudioCacheUpdater.broadcast.ERROR".equals(
                    action)) {
                String key = intent.getStringExtra("com.garnevia" +
                        ".lagudidikempotoffline.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }

    }

    /**
     * ERROR broadcast that carries a message, with the key in the FILE extra.
     */
    final void sendCacheError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used when no file or key can be
     * named.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.garnevia.lagudidikempotoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", from_uri);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR naming a path but carrying no message.
     */
    final void sendCacheError(String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILE", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache" +
                ".broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", from_uri);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline" +
                ".AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.garnevia.lagudidikempotoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", key);
        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null key or an empty (null) set gives false.
     */
    final boolean isPending(String key) {
        return ((pendingFiles != null) && (key != null) && (pendingFiles.contains(key)));
    }

    /**
     * When the registry already holds a map for the file, that map gets this service's callback
     * and listener and, if requested, absorbs the current map's items before becoming current.
     * When there is no map, a fresh one is registered before load() so a later call for the same
     * file finds it instead of creating another; in that branch nothing is merged, whatever the
     * flag says.
     */
    final void setCurrentFile(String filename, boolean mergeCurrentToPrevious) {

        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCacheMap = new AudioCacheMap(mapCallback);
            currentCacheMap.statusListener = statusListener;
            putCacheMap(filename, currentCacheMap);
            load(filename);
        } else {
            cacheMap.callback = mapCallback;
            cacheMap.statusListener = statusListener;
            if (mergeCurrentToPrevious && currentCacheMap != null) {
                if (cacheMap != currentCacheMap) {
                    cacheMap.mergeFrom(currentCacheMap);
                }
            }
            currentCacheMap = cacheMap;
        }
        // The name changes only after the map swap and any load request, so replies for the old
        // file are already mismatched once this returns.
        currentFilename = filename;
    }

    /**
     * A null or empty name, or the name already being loaded, does nothing. loadingFilename is set
     * before the loader starts so its reply can be matched, and a pending load of the same file
     * counts as satisfied.
     */
    final void load(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void save(String filename) {
        startSaving(filename, currentCacheMap);
    }

    /**
     * Drops a request for the name already being saved. The map is registered under the filename
     * before the saver starts, so getCacheMap(filename) returns it. A save for a different name
     * replaces savingFilename, so the earlier save's reply is then ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) &&
                (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(final String key) {
        return download(key, false, false, null);
    }

    /**
     * A key that is already pending returns true with no further action. A cached key whose file
     * exists is set READY, reported as ALREADY_IN_CACHE, and returns true. The method returns
     * false when offline, when there is no map, or when the key is null or empty. Only a download
     * that starts raises the counter and puts the service in the foreground.
     */
    public boolean download(final String from_uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplay_intent) {

        boolean result = true;

        // A key that is already pending keeps the initial true and skips every step below.
        if (!isPending(from_uri)) {

            if ((currentCacheMap != null) && (from_uri != null) && (from_uri.length()
                    > 0)) {

                // The cached shortcut is skipped when overwrite is set. It also falls through to a
                // fresh download when the cached file no longer exists on disk.
                if ((!overwrite) && (currentCacheMap.isCached(from_uri))) {
                    final String to_path = currentCacheMap.getCachePath(from_uri);
                    File file = new File(to_path);
                    if (file.exists()) {
                        currentCacheMap.setStatus(from_uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.garnevia.lagudidikempotoffline" +
                                ".AudioCache" +
                                ".broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI",
                                from_uri);
                        intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TO_PATH",
                                to_path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                // The connectivity check comes after the cache check, so files already on disk are
                // still reported while offline.
                if (ConnectivityUtil.isOnline()) {

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter rises before entering the foreground. Each started download is
                    // expected to produce one terminal broadcast that lowers it again.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    currentCacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
                    File dir = new File(currentCacheMap.getDirectory());
                    dir.mkdirs();

                    // The new path is stored in the map first, so the TO_PATH extra read back
                    // through getCachePath matches what the map records.
                    final String to_path = currentCacheMap.createPath(from_uri);

                    currentCacheMap.setPath(from_uri, to_path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                    intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI", from_uri);
                    intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TO_PATH",
                            currentCacheMap.getCachePath(from_uri));
                    intent.putExtra("com.garnevia.lagudidikempotoffline.extra.ACCEPT_HEADER",
                            "audio/*");

                    intent.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY", autoplay);

                    // Tags the download with the cache file that was current when it started, so
                    // FileDownloaderReceiver can route its completion to AudioCacheUpdater if the
                    // current file changes in the meantime.
                    intent.putExtra("com.garnevia.lagudidikempotoffline" +
                            ".extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    intent.putExtra("com.garnevia.lagudidikempotoffline.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplay_intent != null) {
                        intent.putExtra("com.garnevia.lagudidikempotoffline.extra" +
                                ".AUTOPLAY_INTENT", autoplay_intent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached shortcut above is skipped.
                    intent.putExtra("com.garnevia.lagudidikempotoffline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.garnevia.lagudidikempotoffline.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);
                    startService(intent);

                    result = true;

                    addPending(from_uri);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false with no map, an empty key, when offline, or when the key is not cached. A
     * missing file resets the item to READY without any broadcast. The delete callback runs later,
     * on the map that was current when the delete began.
     */
    public boolean delete(final String from_uri) {
        boolean result = true;

        if ((currentCacheMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
            if (ConnectivityUtil.isOnline()) {
                if (currentCacheMap.isCached(from_uri)) {
                    final String path = currentCacheMap.getCachePath(from_uri);
                    // A cached item with a null or empty path leaves result true but deletes
                    // nothing and changes no status.
                    boolean pathOK = ((path != null) && (path.length() > 0));
                    if (pathOK) {
                        File outFile = new File(path);
                        if (outFile.exists()) {
                            final AudioCacheMap map = currentCacheMap;
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        map.setMerged(from_uri, false);
                                        map.setStatus(from_uri, CacheItem
                                                .Status
                                                .READY);
                                        sendDeleted(from_uri, path);
                                    } else {
                                        sendCacheError(from_uri, getString(
                                                R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else { // file not found
                            currentCacheMap.setMerged(from_uri, false);
                            currentCacheMap.setStatus(from_uri, CacheItem.Status
                                    .READY);
                        }
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }


        return result;
    }


    /**
     * Stamps lastChangeTime, which is what makes hasChangesSinceSave true. It then broadcasts
     * STATUS_CHANGE with the enum constant's name and the key, and finally forwards the change to
     * the external listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status value) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garnevia.lagudidikempotoffline.AudioCache.broadcast" +
                    ".STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garnevia.lagudidikempotoffline.extra.STATUS", value.name());
            intent.putExtra("com.garnevia.lagudidikempotoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, value);
            }
        }
    };

    /**
     * After onDestroy, when there is no map, this returns CacheItem.empty() instead of null. With
     * a map, it returns whatever the map gives for the key.
     */
    public CacheItem getItem(String key) {
        CacheItem result = null;
        if (currentCacheMap != null) {
            result = currentCacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * False when there is no current map.
     */
    public boolean hasItem(String key) {
        boolean result = false;
        if (currentCacheMap != null) {
            result = currentCacheMap.hasItem(key);
        }
        return result;
    }

    public boolean isCached(String key) {
        boolean result = false;
        if (currentCacheMap != null) {
            result = currentCacheMap.isCached(key);
        }
        return result;
    }

    /**
     * Returns "" when there is no current map, so callers get an empty string instead of null in
     * that case.
     */
    public String getCachePath(String key) {
        String result = "";
        if (currentCacheMap != null) {
            result = currentCacheMap.getCachePath(key);
        }
        return result;
    }

}
