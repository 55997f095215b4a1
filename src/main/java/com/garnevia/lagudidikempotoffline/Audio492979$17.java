package com.garnevia.lagudidikempotoffline;

/**
 * Fills the track info fields once metadata for the item is read, then shows dialog 2.
 */
final class Audio492979$17 implements TrackMetadataCallback {
    final Audio492979 activity;
    final AudioItem item;

    Audio492979$17(Audio492979 audio492979, AudioItem item) {
        this.activity = audio492979;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata mediaMetadata) {
        this.activity.removeDialog(3);
        this.activity.stopProgressBlink();
        // Title and description always come from the item; only artist, album and year come from
        // the metadata.
        this.activity.trackInfoTitle = this.item.title;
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
        this.activity.showDialog(2);
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
