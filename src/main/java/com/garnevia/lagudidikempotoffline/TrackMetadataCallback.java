package com.garnevia.lagudidikempotoffline;

/**
 * Told on the main thread what tags a track has, unless its task was cancelled.
 */
public interface TrackMetadataCallback {

    /** metadata is null when the track has no artist, album or year tag, or can't be read. */
    void onTrackMetadata(TrackMetadata metadata);
}
