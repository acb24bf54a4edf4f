/*
 * Forwards a track-info fetch result, with its item, to the owner's onTrackInfoLoaded; an error
 * with code -1 or -3 stores its message in owner.lastErrorText, and other errors are ignored.
 */
package com.mivorio.dev763908.app1072948;

final class TrackFetchResultListener implements TrackInfoFetcher.ResultListener {
	final Audio625293 owner;
	final AudioItem item;

	TrackFetchResultListener(Audio625293 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 info) {
		owner.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String msg, int code) {
		switch(code) {
		case -1:
		case -3:
			owner.lastErrorText = msg;
			break;
		default: break;
		}
	}
}
