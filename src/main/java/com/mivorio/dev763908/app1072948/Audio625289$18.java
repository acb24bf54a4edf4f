/*
 * Does the same display as the info listener's null case, but as a Runnable. It removes dialog 3,
 * takes title and description from the item, blanks artist, album, year and shoutcast, and shows
 * dialog 2. Here access$5500 runs before the fields are set.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625289$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio625289.access$5300(owner);
        Audio625289.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625289.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio625289 owner;
    final AudioItem item;

    Audio625289$18(Audio625289 audio625289, AudioItem audioitem)
    {
        owner = audio625289;
        item = audioitem;
    }
}
