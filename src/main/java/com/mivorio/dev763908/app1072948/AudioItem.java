package com.mivorio.dev763908.app1072948;

import java.util.Locale;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file that may be
 * downloaded, or a live stream.
 */
public class AudioItem {

    /** The kind of track, written in a screen's track types array by its name in lower case. */
    public enum StreamType {
        ASSET, DOWNLOAD, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static StreamType parse(String type) {
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** File name in the playlist's asset folder, or the URL of a remote file or stream. */
    public final String url;
    public final String title;
    public final String description;
    public final StreamType streamType;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }
}
