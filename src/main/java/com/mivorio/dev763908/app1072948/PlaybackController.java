package com.mivorio.dev763908.app1072948;

import android.media.MediaPlayer;

/**
 * The prepared player of the track that AudioService plays, with what that track allows: a live
 * stream has no position to seek to.
 */
final class PlaybackController {

    enum MediaAction { SEEK_TO }

    final MediaPlayer player;
    private final boolean live;

    PlaybackController(MediaPlayer player, boolean live) {
        this.player = player;
        this.live = live;
    }

    boolean supports(MediaAction action) {
        // The action itself is not examined. A live stream supports none, and any other track
        // supports all.
        return !live;
    }

    void seekTo(int millisecond) {
        // Position in milliseconds.
        player.seekTo(millisecond);
    }
}
