package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not AudioCacheService's current one
 * (SET_DOWNLOADED): KEY becomes downloaded at PATH in the map registered for
 * AUDIO_CACHE_FILENAME, or else in the map read from that file, and the map is saved to the
 * file. SAVED or ERROR is sent with KEY and PATH, and SAVED passes on AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garnevia.lagudidikempotoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                ".AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.KEY");
        String path = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.PATH");
        Intent broadcast = new Intent("com.garnevia.lagudidikempotoffline.AudioCacheUpdater" +
                ".broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The file was never saved: it starts with this download.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setMerged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            broadcast.setAction("com.garnevia.lagudidikempotoffline.AudioCacheUpdater" +
                    ".broadcast.SAVED");
            broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY",
                            false));
            broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.garnevia.lagudidikempotoffline" +
                            ".extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.KEY", key);
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
