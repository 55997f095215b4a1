package com.garnevia.lagudidikempotoffline;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's screens, by their place in R.array.activity_000_classes. A screen named
 * "X" takes its title from the string "X_activity_title".
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** Returns "" for an index outside the array or a screen without a title string. */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        int titleId = res.getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return (titleId != 0) ? res.getString(titleId) : "";
    }
}
