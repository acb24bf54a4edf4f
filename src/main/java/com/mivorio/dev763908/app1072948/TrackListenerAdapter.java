package com.mivorio.dev763908.app1072948;

/**
 * Receives the results of fetching the info for a track.
 */
final class TrackListenerAdapter implements HtmlInfoTask.Listener {
    
    /**
     * The activity that requested the track info.
     */
    final Audio625284 activity;
    
    /**
     * The AudioItem for which information is being fetched.
     */
    final AudioItem item;
    
    /**
     * Forwards the results of an HtmlInfoTask for one item to the activity that made the request.
     */
    TrackListenerAdapter(Audio625284 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackResult(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackError(String htmlPage, int errorType) {
        // Keep the page that caused the error for these error types.
        switch (errorType) {
            // Only error types -3 and -1 keep the page on the activity. Every other error is
            // ignored, and no message is shown for any of them.
            case -3:
            case -1:
                activity.lastBadHtml = htmlPage;
                break;
            default:
                break;
        }
    }
}
