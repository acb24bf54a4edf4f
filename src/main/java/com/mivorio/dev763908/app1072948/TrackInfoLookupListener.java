package com.mivorio.dev763908.app1072948;

/**
 * Forwards fetch results to the activity. It keeps the item so the result can be matched to the
 * track that requested it.
 */
final class TrackInfoLookupListener implements TrackFetcher.ResultListener {

    TrackInfoLookupListener(Audio625298 a, AudioItem item) {
        this.owner = a;
        this.item = item;
    }

    private final Audio625298 owner;
    private final AudioItem item;

    // on success, pass track info to the activity
    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.onTrackInfoFetched(item, info);
    }

    // on failure, remember the url for errors -3 and -1
    @Override
    public final void onError(String url, int error) {
        // Only errors -3 and -1 record the url. Any other error code is dropped without a
        // callback.
        if ((error == -3) || (error == -1)) {
            owner.lastFailedUrl = url;
        }
    }
}
