/*
 * Receives HTML track-info results for one AudioItem on behalf of an Audio625286 instance and
 * passes the info to it.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625286$16 implements HtmlInfoTask.Listener
{
	final Audio625286 owner;
	final AudioItem item;
	
	Audio625286$16(Audio625286 audio625286, AudioItem audioitem)
	{
		super();
		owner = audio625286;
		item = audioitem;
	}
	
	@Override
	public void onInfo(TrackInfo2 trackinfo2)
	{
		Audio625286.access$3300(owner, item, trackinfo2);
	}
	
	@Override
	public void onError(String s, int i)
	{
		// Only these two codes store the message; other codes leave trackInfoError unchanged.
		if (i == -3 || i == -1)
			owner.trackInfoError = s;
	}
}
