/*
 * Fills the owning activity's track-info fields when loading finishes, after removing dialog 3,
 * then shows dialog 2. The title and description come from the item, while artist, album and year
 * come from the info or are blank when it is null. The fields are cleared first, and the layout is
 * updated after showingTrackInfo is set.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625285$17
	implements InfoCallback
{
    Audio625285$17(final Audio625285 ownerActivity, final AudioItem audioItem)
    {
        outer = ownerActivity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info)
    {
        outer.removeDialog(3);
        Audio625285.clearTrackInfoFields(outer);
		outer.trackInfoTitle = item.title;
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
		}
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio625285.populateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio625285.updateTrackInfoLayout(outer);
		outer.showDialog(2);
    }

    final Audio625285 outer;
    private final AudioItem item;

}
