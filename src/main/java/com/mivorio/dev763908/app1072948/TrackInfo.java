/*
 * Holds a track's tag strings and never changes them. Instances are made only through the Builder:
 * set the tags the file has, then call build(); tags left unset stay null.
 */
package com.mivorio.dev763908.app1072948;

/**
 * The tags of a track file; null where the file has none.
 */
public final class TrackInfo {

    /**
     * Built with no setter called, so every field is null; empty() returns this one shared
     * instance on each call.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Fields are copied at build time, so later changes to the builder don't reach a TrackInfo
     * already built.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The info of a file whose tags could not be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Each setter returns the builder for chaining, and a second call to a setter keeps the last
     * value; build() can be called again to make a new, separate object.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
