/*
 * Reads the player type saved as PLAYER_TYPE in the private "PodcastPreferences" store, STREAM
 * when unset; a stored name matching no constant makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Context;

/**
 * The user's playback preferences, kept in shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
