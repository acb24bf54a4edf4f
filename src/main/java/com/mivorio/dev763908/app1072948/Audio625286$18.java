/*
 * Fills the owner's track fields from the AudioItem alone, with empty artist, album, year and
 * comment. It closes dialog 3 first, then marks the info ready and shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625286$18 implements Runnable
{
	final Audio625286 owner;
	final AudioItem item;
	
	Audio625286$18(Audio625286 audio625286, AudioItem audioitem)
	{
		super();
		owner = audio625286;
		item = audioitem;
	}
	
	@Override
	public void run()
	{
		owner.removeDialog(3);
		Audio625286.access$5300(owner);
		Audio625286.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Audio625286.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
