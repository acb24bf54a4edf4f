/*
 * Copies a finished track lookup into the Audio625281 activity's track-info fields and then shows
 * dialog 2. When the lookup returns null, the title and description still come from the AudioItem
 * and the other fields are set to empty strings. The activity's static helpers clear the progress
 * state, redraw the fields and make the info visible.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625281InfoReadyCallback implements InfoCallback {
    final Audio625281 activity;
    final AudioItem item;

    Audio625281InfoReadyCallback(Audio625281 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev763908.app1072948.InfoCallback
    public final void onInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio625281.clearTrackInfoProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still leads to dialog 2, with only the item's title and description filled
        // in.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on both paths, so a shoutcast value from an earlier track does not remain.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio625281.refreshTrackInfoDisplay(this.activity);
        // The flag is set before setTrackInfoVisible and showDialog, so both run with the activity
        // already marked as showing info.
        this.activity.showingTrackInfo = true;
        Audio625281.setTrackInfoVisible(this.activity);
        this.activity.showDialog(2);
    }
}
