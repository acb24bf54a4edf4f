package com.mivorio.dev763908.app1072948;

/** runnable for showing track info (in screen updating thread) */
final class TrackInfoShowRunnable implements Runnable {

    TrackInfoShowRunnable(Audio625298 a, AudioItem item) {
        this.owner = a;
        this.item = item;
    }

    private final Audio625298 owner;
    private final AudioItem item;

    // dialog 3 is the loading dialog, dialog 2 shows the track info
    @Override
    public final void run() {
        // Unlike the loaded listener, this shows the track's own title and description with the
        // lookup fields blank.
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        // Here the reset happens before the fields are set, while the loaded listener resets just
        // before showing the dialog.
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
