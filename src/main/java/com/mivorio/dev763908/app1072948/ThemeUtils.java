package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from a screen's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme gives this attribute. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The style or resource that the theme gives this attribute, 0 if none. */
    static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** A theme of the screen's resources with this style applied. */
    static Resources.Theme getThemeFor(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /** The theme's accent colour, or the fallback when it sets none. */
    static int getAccentColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.data : fallback;
    }
}
