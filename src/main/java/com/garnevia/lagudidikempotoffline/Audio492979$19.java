package com.garnevia.lagudidikempotoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying track info is unavailable.
 */
final class Audio492979$19 implements Runnable {
    final Audio492979 activity;

    Audio492979$19(Audio492979 audio492979) {
        this.activity = audio492979;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
