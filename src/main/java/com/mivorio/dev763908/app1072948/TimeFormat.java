package com.mivorio.dev763908.app1072948;

import java.util.Locale;

/**
 * Formats a playing time: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int milliseconds) {
        // Negative times show as 0:00. Division truncates, so 59,999 ms shows as 0:59.
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            // For example, 3,723,000 ms is 3723 s and shows as 1:02:03. Locale.ROOT keeps the
            // digits ASCII.
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
