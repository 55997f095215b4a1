/*
 * Runnable that opens the track info dialog with only the item's title and description. It removes
 * the progress dialog, stops the blink, refreshes the menu item and blanks the artist, album, year
 * and Shoutcast fields on the activity. It then refreshes the playlist view, sets
 * showingTrackInfo, shows the dialog and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.garnevia.lagudidikempotoffline;

final class TrackInfoFallback implements Runnable {
    final Audio492979 activity;
    final AudioItem item;

    TrackInfoFallback(Audio492979 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio492979.GETTING_TRACK_INFO_DIALOG_ID);
        this.activity.stopProgressBlink();
        this.activity.updateRefreshMenuItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio492979.TRACK_INFO_DIALOG_ID);
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
