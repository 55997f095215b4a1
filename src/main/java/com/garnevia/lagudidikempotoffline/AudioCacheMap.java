package com.garnevia.lagudidikempotoffline;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items, keyed by track uri. Status changes are told to statusListener.
 */
public class AudioCacheMap {

    public interface Callback {
        void onFileDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Callback callback;
    StatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Callback callback) {
        this.callback = callback;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** Null when the key has no item. */
    public CacheItem getItem(String key) {
        return (key != null) ? items.get(key) : null;
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = getItem(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setMerged(String key, boolean merged) {
        obtain(key).merged = merged;
    }

    /** Stores where playback of the track stopped, in milliseconds. */
    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** Records the downloaded file; only its name is kept, in the cache directory. */
    public void setPath(String key, String path) {
        obtain(key).filename = new File(path).getName();
    }

    /** True when the track's file has been downloaded into the cache. */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item != null && item.merged && item.filename != null;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** The path of the track's file, named by its key or its stored file name; "" when none. */
    public String getCachePath(String key) {
        CacheItem item = getItem(key);
        if (item == null && key != null) {
            for (CacheItem stored : items.values()) {
                if (key.equals(stored.filename)) {
                    item = stored;
                    break;
                }
            }
        }
        return (item != null && item.filename != null) ? getDirectory() + "/" + item.filename : "";
    }

    /** A new path in the cache directory for the track, named after the uri's last segment. */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /** Adds the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
