package com.garnevia.lagudidikempotoffline;

/**
 * What the audio cache knows of one track: its downloaded file, its status and the position
 * playback stopped at.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The name of the downloaded file in the cache directory, or null. */
    public String filename;
    public Status status = Status.NONE;
    /** True while the downloaded file is part of the cache. */
    public boolean merged;
    /** Where playback stopped, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
