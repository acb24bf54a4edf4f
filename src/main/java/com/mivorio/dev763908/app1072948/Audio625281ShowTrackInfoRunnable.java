/*
 * Shows Audio625281's track-info dialog 2 with no lookup result, using only the item's title and
 * description and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625281ShowTrackInfoRunnable implements Runnable {
    final Audio625281 activity;
    final AudioItem item;

    Audio625281ShowTrackInfoRunnable(Audio625281 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio625281.clearTrackInfoProgress(this.activity);
        // Here visibility is set before the fields are filled and redrawn, the reverse of the
        // order in the callback.
        Audio625281.setTrackInfoVisible(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Blanking these fields stops values from a previously shown track from carrying over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio625281.refreshTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
