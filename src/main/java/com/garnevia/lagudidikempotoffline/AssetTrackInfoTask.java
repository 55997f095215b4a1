package com.garnevia.lagudidikempotoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the file descriptor the player screen opened, and
 * closes it.
 */
public class AssetTrackInfoTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackMetadataCallback callback;

    public AssetTrackInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't read has no tags to show.
            return null;
        } finally {
            TrackMetadata.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is of no further use either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackMetadata(metadata);
    }
}
