/*
 * Connects a StreamMetadataTask to the activity: metadata goes to showTrackInfo together with the
 * item, and result codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.garnevia.lagudidikempotoffline;

final class TrackInfoStreamCallback implements StreamMetadataTask.Callback {
    final Audio492979 activity;
    final AudioItem item;

    TrackInfoStreamCallback(Audio492979 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onResult(String lastBadHtml, int resultCode) {
        switch (resultCode) {
            // -3 falls through to -1, and any other code is ignored.
            case -3:
            case -1:
                this.activity.lastBadHtml = lastBadHtml;
            default:
        }
    }
}
