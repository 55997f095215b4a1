package com.garnevia.lagudidikempotoffline;

/** SKELETON: issue 5 writes it. */
public interface TrackMetadataCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
