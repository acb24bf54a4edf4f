/*
 * Receives track fetch results for one AudioItem on behalf of Audio625297. Track info is passed to
 * handleTrackInfo together with the item, error codes -1 and -3 store the failing playlist source
 * on the owner, and other error codes are ignored.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625297$16 implements TrackFetcher.ResultListener {
	Audio625297$16(final Audio625297 owner, final AudioItem item) {
		outer = owner; audioItem = item;
	}
	@Override
	public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
		outer.handleTrackInfo(audioItem, trackInfo);
	}
	@Override
	public final void onTrackError(final String aPlaylistSource, final int errorCode) {
		//Remember the source that failed for these error codes
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.failedPlaylistSource = aPlaylistSource;
		}
	}
	final Audio625297 outer;
	final AudioItem audioItem;
}
