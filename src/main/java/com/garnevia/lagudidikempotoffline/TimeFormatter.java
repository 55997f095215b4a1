package com.garnevia.lagudidikempotoffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05". Negative times give "0:00". */
    static String formatTime(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
