package com.garnevia.lagudidikempotoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of a recorded track; a tag the track lacks is null.
 */
public class TrackMetadata {

    public String artist;
    public String album;
    public String year;

    /** The tags of the source the retriever was set to; null when it has none of the three. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return (metadata.artist != null || metadata.album != null || metadata.year != null) ? metadata : null;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
