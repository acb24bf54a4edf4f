/*
 * Reads title, artist, album, year, duration and genre from the first asset descriptor on a
 * background thread and packs them into a TrackInfo. If the descriptor is null or reading fails,
 * the result is TrackInfo.empty(). The result reaches the listener on the main thread only if the
 * task was not cancelled and a listener is still set.
 */
package com.mivorio.dev763908.app1072948;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background task for reading track metadata
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TaskCallback {

    private InfoListener listener;

    /**
     * Constructor
     * @param onComplete info listener
     */
    public MetadataLoadTask(InfoListener onComplete) {
        listener = onComplete;
    }

    /**
     * Extract metadata using media metadata retriever
     * @param file file descriptor
     * @return track info
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... file) {

        // Get file metadata
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // Only the first descriptor is read; a null one skips straight to the empty result.
        if (file[0] != null) {
            try {
                // Offset and length limit reading to this asset's slice of the underlying file.
                retriever.setDataSource(file[0].getFileDescriptor(), file[0].getStartOffset(), file[0].getLength());
                // Artist falls back to album artist when the artist key returns null; any other
                // missing key passes null to the builder.
                return new TrackInfo.Builder()
                        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException iae) {
                // Failures are logged and fall through to the empty result below.
                iae.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
            } finally {
                try {
                    // The finally block releases the retriever even after the builder's result has
                    // been returned.
                    retriever.release();
                } catch (java.io.IOException ignored) {
                    // release declares IOException from API 29 on; there is nothing left to free.
                }
            }
        }

        // Reached when the descriptor is null or reading threw.
        return TrackInfo.empty();

    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... file) {
        return extractMetadata(file);
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        // A cancelled task, or one with no listener, drops its result silently.
        if (!isCancelled() && listener != null) {
            listener.onInfoReady(trackInfo);
        }
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener stops a cancelled task from holding or calling it.
        listener = null;
    }

}
