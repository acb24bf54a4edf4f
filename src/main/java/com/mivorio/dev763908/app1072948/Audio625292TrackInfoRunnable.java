/*
 * Shows track info without looked-up data: it fills title and description from the item, leaves
 * the other fields empty, then updates views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625292TrackInfoRunnable implements Runnable
{
	final Audio625292 owner;
	final AudioItem item;

	Audio625292TrackInfoRunnable(Audio625292 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;									
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;									
		owner.showDialog(2);
	}								
}
