/*
 * Forwards a track-info result with its item to the owner; on error codes -3 or -1 it records the
 * failing URL in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625292HtmlListener implements HtmlInfoTask.Listener
{
	final Audio625292 owner;
	final AudioItem item;
	
	Audio625292HtmlListener(Audio625292 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
