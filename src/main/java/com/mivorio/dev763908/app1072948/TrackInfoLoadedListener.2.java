/*
 * Once a track info lookup finishes, closes the loading dialog (id 3), copies the item's title and
 * description plus the fetched artist, album and year into the owner's track info fields, then
 * shows the info dialog (id 2).
 */
package com.mivorio.dev763908.app1072948;

/** listener for showing track info */
final class TrackInfoLoadedListener implements InfoListener {

    TrackInfoLoadedListener(Audio625298 a, AudioItem item) {
        this.owner = a;
        this.item = item;
    }

    private final Audio625298 owner;
    private final AudioItem item;

    // dialog 3 is the loading dialog, dialog 2 shows the track info
    @Override
    public final void onInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // values from an earlier track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This field is always cleared here, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
