package com.garnevia.lagudidikempotoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class TrackInfoUnavailable implements Runnable {
    final Audio492979 activity;

    TrackInfoUnavailable(Audio492979 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio492979.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
