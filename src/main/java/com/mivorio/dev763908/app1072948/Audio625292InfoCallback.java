/*
 * Fills the owner's track-info fields when info loads. Title and description come from the item;
 * artist, album and year come from the info, or are empty strings when it is null. It then updates
 * views, marks info loaded, clears state and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625292InfoCallback implements InfoCallback
{
	final Audio625292 owner;
	final AudioItem item;

	Audio625292InfoCallback(Audio625292 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onInfoLoaded(TrackInfo info) 
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}		
											
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;									
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;	
		owner.clearTrackInfoState();
		owner.showDialog(2);																																	
	}									
}
