package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor and shuffle and repeat modes. PlaylistExpander builds one from a
 * screen's four track arrays; PlaylistLoader keeps it as JSON in the app's files.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who made the playlist: the app itself, from a screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: the user asked for the next track, or the playing one ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The asset folder that holds the local tracks. */
    static final String ASSET_FOLDER = "audio";

    public String id;
    /** Where the screen keeps this playlist. */
    public String key;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, which the current track's row shows. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Kept as given. PlaylistExpander.build passes a fresh copy.
     */
    private final List<AudioItem> items;
    /** Indices of the items in their shuffled order, followed under ShuffleMode.SHUFFLE. */
    private final List<Integer> shuffled = new ArrayList<>();
    /**
     * -1 only for an empty list. Otherwise it is always a valid index, because setCurrentIndex
     * ignores others.
     */
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            // Starts as the identity order, so SHUFFLE before any shuffle() plays in list order.
            shuffled.add(i);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at this index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index of the current track, -1 in an empty list. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, without an error.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** The URL or file name of the item at this index, or null. */
    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** The index of this track, -1 if the list lacks it. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track at this URL, -1 if none. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this list, however it was built or loaded: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Whether the object is this very playlist. */
    public boolean matches(Object other) {
        // Identity, like isSameInstance, not the id comparison of isSamePlaylist.
        return this == other;
    }

    /**
     * Comes before a round of comparisons; playlists keep no state between comparisons, so there
     * is nothing to clear.
     */
    public static void reset() {
    }

    /**
     * Whether a screen's list is built by its PlaylistManager and kept as JSON rather than built
     * on the spot: when it has remote files or live streams, whose list may change.
     */
    public static boolean needsExpansion(Context context, int trackTypesResId, int filesResId) {
        String[] files = context.getResources().getStringArray(filesResId);
        // types is read at the same index as files, so it must be at least as long. An empty files
        // array gives false.
        String[] types = context.getResources().getStringArray(trackTypesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.StreamType.parse(types[i]) != AudioItem.StreamType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Draws a new shuffled order; the current track stays current. */
    public void shuffle() {
        // Only the order of indices changes. currentIndex stays, but its position in playing order
        // may move.
        Collections.shuffle(shuffled);
    }

    /**
     * Moves to the next track in playing order. A track that ended plays again under
     * RepeatMode.ONE_TRACK; after the last track the list starts over under ALL_TRACKS.
     * @return false, with the cursor left where it is, when there is no track to move to
     */
    public boolean advance(AdvanceReason reason) {
        if (currentIndex < 0) {
            return false;
        }
        // Repeat-one applies only when a track ends. A manual advance moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        return moveTo(position(currentIndex) + 1);
    }

    /**
     * Moves to the previous track in playing order; before the first track the list wraps to the
     * last under RepeatMode.ALL_TRACKS.
     * @return false, with the cursor left where it is, when there is no track to move to
     */
    public boolean moveToPrevious() {
        return currentIndex >= 0 && moveTo(position(currentIndex) - 1);
    }

    private boolean moveTo(int position) {
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Steps are of one, so position is -1 or size here. With size 5, 5 wraps to 0 and -1
            // to 4.
            position = (position + items.size()) % items.size();
        }
        // Under SHUFFLE the position maps through the shuffled indices to a list index.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffled.get(position) : position;
        return true;
    }

    /** Where this index stands in playing order. */
    private int position(int index) {
        // A linear search of the shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffled.indexOf(index) : index;
    }

    /**
     * Builds a playlist from a screen's track arrays; the four arrays are read at the same index,
     * and the track types array names each track's AudioItem.StreamType.
     */
    public static class PlaylistExpander {

        private enum Stage { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Stage stage = Stage.PENDING;

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** An expander for a screen's playlist, which the screen names. */
        public PlaylistExpander(Context context) {
            // Leaves id and title null. playlistId can be set later, but the title stays null.
            this(null, null);
        }

        /** Adds the tracks of these four arrays of the screen's resources. */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds a track for each file, stopping early once cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only a pending expander starts running. After build or cancel the stage is DONE or
            // CANCELLED, and the loop adds nothing.
            if (stage == Stage.PENDING) {
                stage = Stage.RUNNING;
            }
            // stage is volatile and read for each track, so a cancel from another thread stops the
            // loop soon.
            for (int i = 0; i < files.length && stage == Stage.RUNNING; i++) {
                // titles, descriptions and trackTypes are read at the same index as files, so each
                // must be at least as long.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.StreamType.parse(trackTypes[i])));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander still builds the tracks it added before the cancel.
            if (stage != Stage.CANCELLED) {
                stage = Stage.DONE;
            }
            // A copy, so the playlist shares no list with the expander.
            Playlist playlist = new Playlist(playlistId, title, new ArrayList<>(tracks));
            playlist.key = key;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            return playlist;
        }

        public void cancel() {
            stage = Stage.CANCELLED;
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's files, and reads it back: readHeader reads
     * the file and its save time, read the playlist.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, SAVING, DONE, CANCELLED }

        public volatile LoadState loadState = LoadState.IDLE;
        /** When the file that readHeader read was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when no such file was saved */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancel made before this call stays CANCELLED.
            if (!isCancelled()) {
                loadState = LoadState.LOADING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops at the end of the file, or once cancelled. The bytes read so far are still
                // parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp counts as holding no playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(filename + " holds no playlist", e);
            }
        }

        /** The playlist of the file that readHeader read. */
        public Playlist read(Context context) throws IOException {
            try {
                // Needs readHeader to have run first, since it fills json.
                JSONArray list = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject track = list.getJSONObject(i);
                    // optString without a fallback gives "" for a missing key. A null title or
                    // description saved by write, which omits the key, comes back as "".
                    items.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.StreamType.valueOf(track.getString("type"))));
                }
                // A null fallback, so keys that write omitted for null values read back as null.
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null), items);
                read.key = json.optString("key", null);
                read.source = PlaylistSource.valueOf(json.getString("source"));
                read.description = json.optString("description", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.author = json.optString("author", null);
                read.link = json.optString("link", null);
                read.folder = json.getString("folder");
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index outside the list is ignored, leaving the cursor at 0, or at -1
                // when the list is empty.
                read.setCurrentIndex(json.getInt("currentIndex"));
                finish();
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("the playlist file is damaged", e);
            }
        }

        /** Saves the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            loadState = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs the playlist given to the constructor. The no-argument loader can only
                // read.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.streamType.name()));
                }
                // org.json's put drops a key whose value is null, so null fields are left out of
                // the file.
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("key", playlist.key)
                        .put("source", playlist.source.name()).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reaches DONE only after the file is written and closed.
                finish();
            } catch (JSONException e) {
                throw new IOException("the playlist cannot be written", e);
            }
        }

        private void finish() {
            if (!isCancelled()) {
                loadState = LoadState.DONE;
            }
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isSaving() {
            return loadState == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** True when the worker thread was interrupted. */
        public boolean isInterrupted() {
            // Reads the calling thread's flag without clearing it.
            return Thread.currentThread().isInterrupted();
        }
    }
}
