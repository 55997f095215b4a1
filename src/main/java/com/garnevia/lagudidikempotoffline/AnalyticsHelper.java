package com.garnevia.lagudidikempotoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app: events go to the log and
 * nowhere outside the app.
 */
final class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    private AnalyticsHelper() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    static void trackDetail(String category, String action, String detail) {
        Log.d(TAG, category + " / " + action + " : " + detail);
    }
}
