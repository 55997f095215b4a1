package com.garnevia.lagudidikempotoffline;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a file track or a remote one from its uri: a path on the device or an
 * http(s) address.
 */
public class TrackInfoLoader extends MetadataLoadTask<String, TrackMetadata> {

    private final TrackMetadataCallback callback;

    public TrackInfoLoader(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (URLUtil.isNetworkUrl(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A track that can't be reached or read has no tags to show.
            return null;
        } finally {
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackMetadata(metadata);
    }
}
