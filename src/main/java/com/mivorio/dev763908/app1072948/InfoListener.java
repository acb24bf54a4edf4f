package com.mivorio.dev763908.app1072948;

/**
 * Receives the tags that a track info task read.
 */
public interface InfoListener {
    /**
     * LocalInfoTask calls this on the main thread, never with null.
     */
    void onInfoReady(TrackInfo info);
}
