package com.mivorio.dev763908.app1072948;

import android.net.Uri;

import com.mivorio.dev763908.app1072948.CacheEventListener.ItemCallback;
import com.mivorio.dev763908.app1072948.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each URL, at most `capacity` of them. When a new URL would
 * pass that, the oldest entry is dropped and its file deleted. Kept as JSON by AudioCacheSaver
 * and read back by AudioCacheLoader.
 */
public class AudioCacheMap {

    /** Reports a file that the map deleted. */
    interface FileDeleteCallback {
        void onFileDeleted(String url, String path, boolean success);
    }

    /** A map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the cached files, set by AudioCacheService. */
    static volatile String directory = "";

    private final int capacity;
    /**
     * Insertion order. Putting an existing URL again keeps its place, so the entry that put drops
     * first is the one added first, not the one used least recently.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    FileDeleteCallback deleteCallback;
    ItemCallback itemCallback;

    AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    /** The URL's entry, or an empty one. */
    synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheState getStatus(String url) {
        return getCacheItem(url).state;
    }

    synchronized boolean isCached(String url) {
        return getCacheItem(url).cached;
    }

    /** Sets the state of the URL's entry, making one if needed, and reports it. */
    void setItemStatus(String url, CacheState state) {
        synchronized (this) {
            entry(url).state = state;
        }
        // The callback is read once and called outside the lock, so a listener that calls back
        // into this map cannot block it.
        ItemCallback callback = itemCallback;
        if (callback != null) {
            callback.onItemReady(url, state);
        }
    }

    /** Records where playback of the URL got to, and its state. */
    void updateItem(String url, int position, CacheState state) {
        setItemPosition(url, position);
        setItemStatus(url, state);
    }

    synchronized void setItemPosition(String url, int position) {
        entry(url).position = position;
    }

    /** Marks whether the URL's file is in the cache. */
    synchronized void setItemFlag(String url, boolean cached) {
        CacheItem item = entry(url);
        item.cached = cached;
        if (cached) {
            // getPath keeps a fileName that is already set. Only an entry without one gets the
            // derived path.
            item.fileName = getPath(url);
        }
    }

    synchronized void setItemSize(String url, int bytes) {
        entry(url).size = bytes;
    }

    /** Where the URL's file is kept. */
    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        if (item != null && !item.fileName.isEmpty()) {
            return item.fileName;
        }
        String name = Uri.parse(url).getLastPathSegment();
        // The file name is the URL's hashCode in hex, then "_", then the last segment. A hashCode
        // of -1 with "a/b/song.mp3" gives "ffffffff_song.mp3" in the directory.
        return new File(directory, Integer.toHexString(url.hashCode()) + "_"
                + (name != null ? name : "audio")).getPath();
    }

    synchronized String getTempPath(String url) {
        return getCacheItem(url).tempPath;
    }

    /** The path that FileTransfer writes the URL's file to while it downloads. */
    String generateTempPath(String url) {
        // getPath takes the lock itself, so this method needs none.
        return FileTransfer.partialFile(new File(getPath(url))).getPath();
    }

    synchronized void setTempPath(String url, String path) {
        entry(url).tempPath = path;
    }

    String getDirectory() {
        return directory;
    }

    /** Takes the entries of another map that this one lacks, or holds without their file. */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under the other map's lock, and that lock is released before this
        // one is taken. No thread ever holds both, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // A taken entry is the other map's CacheItem object itself, so later changes made
                // through either map show in both.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Every caller holds this map's lock.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    /** Adds an entry, dropping the oldest ones, and their files, past the capacity. */
    private void put(String url, CacheItem item) {
        // A new URL goes to the end, and the iterator starts at the oldest. With capacity 3 and 3
        // entries, adding a fourth drops the first.
        items.put(url, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            // Only entries marked cached lose their file. The callback reports whether the delete
            // succeeded.
            if (dropped.getValue().cached) {
                String path = dropped.getValue().fileName;
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(dropped.getKey(), path, deleted);
                }
            }
        }
    }

    synchronized void write(File file) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("url", entry.getKey()).put("state", item.state.name())
                        .put("cached", item.cached).put("fileName", item.fileName).put("tempPath", item.tempPath)
                        .put("size", item.size).put("position", item.position));
            }
            // Replaces the whole file. JSONException is wrapped so that callers catch IOException
            // alone.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** @throws java.io.FileNotFoundException when there is no such file */
    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream. With a non-empty buffer it never returns
            // 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            // Capacity is the service's current size. A file with more entries keeps only the
            // newest, and the cached files of the dropped entries are deleted during the read.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            JSONArray entries = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown state name throws IllegalArgumentException, and a missing key throws
                // JSONException. Both become an IOException below.
                item.state = CacheState.valueOf(entry.getString("state"));
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.tempPath = entry.getString("tempPath");
                item.size = entry.getInt("size");
                item.position = entry.getInt("position");
                // If a URL appears twice, its last entry wins but stays in the place of the first.
                map.put(entry.getString("url"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + " holds no audio cache", e);
        }
    }
}
