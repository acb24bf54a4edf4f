package com.mivorio.dev763908.app1072948;

/**
 * One entry of the audio cache: the file kept for a URL and how far its download has come.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Whether the URL's file is in the cache. */
    public boolean cached;
    /** Where the file is kept. */
    public String fileName = "";
    /** Where the file is written while it downloads. */
    public String tempPath = "";
    /** Bytes of the file. */
    public int size;
    /** Where playback of the track got to, in milliseconds. */
    public int position;

    /** An entry for no URL. */
    public static CacheItem empty() {
        // All fields keep their defaults: state NONE, not cached, empty names, and a size and
        // position of 0.
        return new CacheItem();
    }
}
