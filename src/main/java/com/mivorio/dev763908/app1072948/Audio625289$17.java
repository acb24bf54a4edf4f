/*
 * Shows track info for one item. It removes dialog 3 and sets the owner's track info fields from
 * the item and the result, blanking artist, album and year when the result is null and always
 * blanking shoutcast. It then sets showingTrackInfo and shows dialog 2, with the owner's access$
 * calls run in the order written.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625289$17
    implements InfoListener
{

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio625289.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625289.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio625289.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio625289 owner;
    final AudioItem item;

    Audio625289$17(Audio625289 audio625289, AudioItem audioitem)
    {
        owner = audio625289;
        item = audioitem;
    }
}
