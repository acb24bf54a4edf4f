/*
 * Forwards a track-info result for one AudioItem to owner.showTrackInfo; on load states -3 or -1
 * it keeps the raw response string in owner.lastBadHtml.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625295$16 implements TrackInfoLoader.ResultListener {
	final Audio625295 owner;
	final AudioItem item;

	Audio625295$16(Audio625295 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(String responseString, int loadState) {
		if (loadState == -3 || loadState == -1) {
			owner.lastBadHtml = responseString;
		}
	}
}
