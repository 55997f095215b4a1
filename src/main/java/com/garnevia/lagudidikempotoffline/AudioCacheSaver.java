package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.getCacheMap) to that
 * app-private file, and tells AudioCacheService by a SAVED or ERROR local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service and AudioCacheUpdater with startForegroundService,
     * so each start must put the service in the foreground, on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.garnevia.lagudidikempotoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Replaces the app-private file filename with the map as JSON: an object keyed by track uri,
     * each item holding its filename (when it has one), status, merged and progress.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("filename", item.filename);
                value.put("status", item.status.name());
                value.put("merged", item.merged);
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache map " + filename, e);
        }
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }
}
