/*
 * Passes track info parsed from HTML to Audio625285.showTrackInfo for the owning activity and
 * item. On error code -3 or -1 it stores the raw HTML in lastBadHtml and ignores any other code.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625285$16
	implements HtmlInfoTask.Listener
{
	private final AudioItem item;

    Audio625285$16(final Audio625285 ownerActivity, final AudioItem audioItem)
    {
    	outer = ownerActivity;
    	item = audioItem;
    }

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfoFromHtml)
	{
		Audio625285.showTrackInfo(outer, item, trackInfoFromHtml);	
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	final Audio625285 outer;

}
