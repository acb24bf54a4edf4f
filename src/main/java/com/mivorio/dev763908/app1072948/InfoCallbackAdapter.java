/*
 * Fills the activity's track info fields when track info arrives, taking the title and description
 * from the playlist item and the artist, album and year from the loaded info. It removes dialog 3
 * first, updates the text, then dismisses the spinner and shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class InfoCallbackAdapter implements InfoCallback {
    final Audio625284 activity;
    final AudioItem item;
    
    InfoCallbackAdapter(Audio625284 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        
        // Use the title from the playlist item.
        activity.trackInfoTitle = item.title;
        
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        
        // Use the description from the playlist item.
        activity.trackInfoDescription = item.description;
        
        // Update and display the track info layout.
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoSpinner();
        activity.showDialog(2);	
    }
}
