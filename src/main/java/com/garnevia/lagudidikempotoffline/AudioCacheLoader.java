package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Reads the app-private audio cache file FILENAME into a map, registers it under that name with
 * AudioCacheService.putCacheMap and sends LOADED; a missing file sends FILE_NOT_FOUND and an
 * unreadable one ERROR. MERGE_AND_DELETE is passed back on each broadcast: AudioCacheService
 * then merges the map into its current one and deletes the file.
 */
public class AudioCacheLoader extends IntentService {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = "com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.garnevia.lagudidikempotoffline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.FILENAME", filename);
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra" +
                        ".MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file that AudioCacheSaver.write made into a new map with no callbacks. Throws
     * FileNotFoundException when there is no such file, and IOException when it can't be read.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.filename = value.optString("filename", null);
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.merged = value.getBoolean("merged");
                item.progress = value.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }
}
