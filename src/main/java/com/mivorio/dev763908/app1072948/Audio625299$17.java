/*
 * Callback for a track-info lookup that copies the result and the item's own title and description
 * into the activity's fields, rebuilds the info text, stops the lookup and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class TrackInfoListener implements InfoListener
{
    final Audio625299 audio;
    final AudioItem item;
    
    TrackInfoListener(Audio625299 av, AudioItem ai)
    {
        audio = av;
        item = ai;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        
        audio.trackInfoTitle = item.title;
        if (ti != null)
        {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else
        {
            // A null result still opens the info dialog, with blank artist, album and year.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is assigned, so it reflects this item alone.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.cancelTrackInfoLookup();
        audio.showDialog(2);
    }

}
