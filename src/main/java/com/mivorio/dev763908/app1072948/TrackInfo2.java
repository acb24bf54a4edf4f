package com.mivorio.dev763908.app1072948;

/**
 * What a live stream's server tells of itself on its /7.html page.
 */
public final class TrackInfo2 {

    /**
     * All figures are 0 and the title is empty, so onlineFlag in this instance reads as off the
     * air.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream has a source, 0 while it is off the air. */
    public final int onlineFlag;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int onlineFlag, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.onlineFlag = onlineFlag;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No figures: the stream's server could not be asked. */
    public static TrackInfo2 empty() {
        // Every call returns the same shared instance.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
