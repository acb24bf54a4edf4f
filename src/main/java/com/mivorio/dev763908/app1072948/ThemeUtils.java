package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme gives this attribute. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the colour itself. The result is ignored, so
        // an unset attribute gives 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The style or resource that the theme gives this attribute, 0 if none. */
    static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false stops at the reference, so data is the resource id rather than its
        // value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The screen with this style applied over its theme. */
    static Context getThemeFor(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    static int getPrimaryColor(Context themed) {
        // The fallback 0 is fully transparent black.
        return getColor(themed, R.attr.colorPrimary, 0);
    }

    /** The theme's accent colour, or the fallback when it sets none. */
    static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        return themed.getTheme().resolveAttribute(attr, value, true) ? value.data : fallback;
    }
}
