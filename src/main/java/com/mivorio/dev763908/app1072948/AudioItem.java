package com.mivorio.dev763908.app1072948;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file that may be
 * downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, written in a screen's track types array by its name in lower case. */
    public enum StreamType {
        /**
         * parse trims and upper-cases a name, so " live" gives LIVE. An unknown name throws
         * IllegalArgumentException.
         */
        ASSET, DOWNLOAD, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static StreamType parse(String type) {
            // Locale.ROOT keeps the device locale's case rules, such as the Turkish dotted İ, from
            // changing the name.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * One shared instance. Its empty URL makes isPlayable false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    /** File name in the playlist's asset folder, or the URL of a remote file or stream. */
    public final String url;
    public final String title;
    public final String description;
    public final StreamType streamType;
    /** Tags that a track may carry; none of the screens' arrays gives them. */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** An item of no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are the same track; two nulls are. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also covers two nulls.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** The same track: the same kind at the same URL. */
    public boolean isSameItem(AudioItem other) {
        // Title and description are not compared.
        return other != null && streamType == other.streamType && url.equals(other.url);
    }

    public boolean isPlayable() {
        return !url.isEmpty();
    }

    public boolean isLocalFile() {
        return streamType == StreamType.ASSET;
    }

    /** Remote files and streams have a URL that is worth showing when the track is shared. */
    public boolean isUrlVisible() {
        return !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // artist, album and year are not written, so they are lost when the item is parcelled. The
        // write order must match createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
