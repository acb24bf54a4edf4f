/*
 * Shows dialog 2 after removing dialog 3, filling only the item's title and description and
 * blanking the other fields. The layout is updated right after clearing, before the new values and
 * showingTrackInfo are set.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625285$18
	implements Runnable
{

    Audio625285$18(final Audio625285 ownerActivity, final AudioItem audioItem)
    {
        outer = ownerActivity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Audio625285.clearTrackInfoFields(outer);
        Audio625285.updateTrackInfoLayout(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio625285.populateTrackInfoFields(outer);
        outer.showingTrackInfo = true;

		outer.showDialog(2);
    }

    final Audio625285 outer;
    private final AudioItem item;

}
