package com.mivorio.dev763908.app1072948;

/**
 * Shows the track info dialog using only the item's own title and description, with every
 * looked-up field left blank.
 */
final class AsyncItemRunnable implements Runnable {
    
    final Audio625284 activity;
    final AudioItem item;
    
    AsyncItemRunnable(Audio625284 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        // The spinner is dismissed before the fields are filled, which is the opposite order to
        // InfoCallbackAdapter.
        activity.dismissTrackInfoSpinner();
        
        // Use the title from the playlist item.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        
        // Use the description from the playlist item.
        activity.trackInfoDescription = item.description;
        
        // Update and display the track info layout.
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
