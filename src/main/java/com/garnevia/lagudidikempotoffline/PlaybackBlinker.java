package com.garnevia.lagudidikempotoffline;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds while running is set. Whoever starts it posts
 * runnable on handler after interval and sets running; clearing running ends the repeats.
 */
final class PlaybackBlinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    PlaybackBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
