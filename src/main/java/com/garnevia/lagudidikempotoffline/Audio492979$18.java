package com.garnevia.lagudidikempotoffline;

/**
 * Fallback used when metadata could not be read. It shows the dialog with only the item's title
 * and description.
 */
final class Audio492979$18 implements Runnable {
    final Audio492979 activity;
    final AudioItem item;

    Audio492979$18(Audio492979 audio492979, AudioItem item) {
        this.activity = audio492979;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopProgressBlink();
        this.activity.updateRefreshMenuItem();
        this.activity.trackInfoTitle = this.item.title;
        // Every metadata field is cleared so the dialog never shows values left from the previous
        // track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
