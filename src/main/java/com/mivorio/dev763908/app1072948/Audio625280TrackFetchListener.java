/*
 * Connects an HtmlInfoTask to the Audio625280 activity. On success, the fetched info is passed to
 * the activity's showTrackInfo. On error, the page text is kept only for error codes -3 and -1.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625280TrackFetchListener implements HtmlInfoTask.Listener {
    final Audio625280 activity;
    final AudioItem item;

    Audio625280TrackFetchListener(Audio625280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev763908.app1072948.HtmlInfoTask.Listener
    public final void onSuccess(TrackInfo2 trackInfo2) {
        Audio625280.showTrackInfo(this.activity, this.item, trackInfo2);
    }

    @Override // com.mivorio.dev763908.app1072948.HtmlInfoTask.Listener
    public final void onError(String lastHtml, int errorCode) {
        // Any other error code is dropped, and lastBadHtml keeps whatever value it had before.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = lastHtml;
        }
    }
}
