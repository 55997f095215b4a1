package com.garnevia.lagudidikempotoffline;

/**
 * Told when the status of a cached track changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status value);
}
