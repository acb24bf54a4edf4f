/*
 * Runnable that shows the track-info dialog for an item with no looked-up details. It closes
 * dialog 3, stops any pending lookup, and fills only the title and description, leaving the other
 * fields blank before dialog 2 opens.
 */
package com.mivorio.dev763908.app1072948;

final class EmptyTrackInfoTask implements Runnable
{
    final Audio625299 audio;
    final AudioItem item;
    
    EmptyTrackInfoTask(Audio625299 av, AudioItem ai)
    {
        audio = av;
        item = ai;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.cancelTrackInfoLookup();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
