/*
 * Takes the title and description from the item and artist, album and year from the metadata, and
 * clears the Shoutcast field. It then refreshes the playlist view and menu item, sets
 * showingTrackInfo and logs an analytics event labelled MediaMetadata.
 */
package com.garnevia.lagudidikempotoffline;

/**
 * Fills the track info fields once metadata for the item is read, then shows the track info dialog.
 */
final class TrackInfoMetadataCallback implements TrackMetadataCallback {
    final Audio492979 activity;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio492979 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata mediaMetadata) {
        this.activity.removeDialog(Audio492979.GETTING_TRACK_INFO_DIALOG_ID);
        this.activity.stopProgressBlink();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year, so the progress
        // dialog is removed either way.
        if (mediaMetadata != null) {
            this.activity.trackInfoArtist = mediaMetadata.artist;
            this.activity.trackInfoAlbum = mediaMetadata.album;
            this.activity.trackInfoYear = mediaMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.updateRefreshMenuItem();
        this.activity.showDialog(Audio492979.TRACK_INFO_DIALOG_ID);
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
