/*
 * Reads a track's title, artist, album and year tags by its URL on a worker thread, and hands them
 * to the InfoListener on the main thread. Cancelling drops the listener, so a task cancelled
 * before it ends reports nothing.
 */
package com.mivorio.dev763908.app1072948;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track file, by its URL.
 */
public final class LocalInfoTask extends AsyncTask<String, Void, TrackInfo> implements TaskCallback {

    private InfoListener listener;

    public LocalInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // When the source cannot be set or read, the retriever throws a RuntimeException,
            // which the catch turns into TrackInfo.empty(), so the listener still gets a result
            // rather than null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo.Builder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // The finally block runs on success and on failure alike, so the retriever is
                // released either way.
                retriever.release();
            } catch (java.io.IOException ignored) {
                // release declares IOException from API 29 on; there is nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onInfoReady(info);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
