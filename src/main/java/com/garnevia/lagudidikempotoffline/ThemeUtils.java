package com.garnevia.lagudidikempotoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours read from the activity's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names, or 0 when the theme lacks it. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /** The resource a theme attribute points to, or 0 when the theme lacks it. */
    static int getThemeAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The activity's theme with the style themeResId laid over it. */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, which reads on its bars. */
    static int getContrastColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** Half the theme's primary colour and half color: a dimmed form of color on the bar. */
    static int blend(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int primary = a.getColor(0, color);
        a.recycle();
        return Color.argb((Color.alpha(primary) + Color.alpha(color)) / 2,
                (Color.red(primary) + Color.red(color)) / 2,
                (Color.green(primary) + Color.green(color)) / 2,
                (Color.blue(primary) + Color.blue(color)) / 2);
    }
}
