package com.garnevia.lagudidikempotoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ads and leaves the ad
 * layout empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void onRestartAd() {
    }
}
