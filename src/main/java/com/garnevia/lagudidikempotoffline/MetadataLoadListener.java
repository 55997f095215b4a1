package com.garnevia.lagudidikempotoffline;

/**
 * Told when the metadata of a track has been read.
 */
public interface MetadataLoadListener {
    void onMetadataResultReady(AudioItem item, StreamMetadata streamMetadata);
}
