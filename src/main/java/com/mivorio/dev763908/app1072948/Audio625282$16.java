/*
 * Forwards one item's track-info fetch result to the activity for display; on error code -3 or -1
 * it keeps the message in lastBadHtml, and ignores other errors.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625282$16 implements TrackFetcher.ResultListener {
	final Audio625282 activity;
	final AudioItem item;
	Audio625282$16(Audio625282 audio625282, AudioItem item) {
		activity = audio625282;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode){
		if(errorCode == -3 || errorCode == -1)
			this.activity.lastBadHtml = message;
	}
}
