/*
 * Handles the track-info result for one AudioItem: it closes dialog 3, fills the owner's track
 * fields from the item and the result, marks the info ready and opens dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625286$17 implements InfoCallback
{
	final Audio625286 owner;
	final AudioItem item;
	
	Audio625286$17(Audio625286 audio625286, AudioItem audioitem)
	{
		super();
		owner = audio625286;
		item = audioitem;
	}
	
	@Override
	public void onInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio625286.access$5300(owner);
		owner.trackTitle = item.title;
		// A null result gives empty artist, album and year instead of null. Title and URL always
		// come from the item.
		if (trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Audio625286.access$5100(owner);
		owner.trackInfoReady = true;
		Audio625286.access$5500(owner);
		owner.showDialog(2);
	}
}
