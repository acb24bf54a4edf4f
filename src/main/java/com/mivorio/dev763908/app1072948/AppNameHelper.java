package com.mivorio.dev763908.app1072948;

import android.content.Context;

/**
 * The app's name, as its manifest labels it.
 */
final class AppNameHelper {

    private AppNameHelper() {
    }

    static int getLabelResId(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text rather than a string
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
