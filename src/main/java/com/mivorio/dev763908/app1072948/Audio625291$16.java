/*
 * Passes track info for the stored item to Audio625291.access$3300, and records the error message
 * in trackError only for codes -3 and -1, ignoring any other code.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625291$16 implements TrackFetcher.ResultListener {

	final Audio625291 outer;
	final AudioItem val$item;

	Audio625291$16 (final Audio625291 $outer, final AudioItem val$item) {
		outer = $outer;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo2 paramTrackInfo2) {
		Audio625291.access$3300(outer, val$item, paramTrackInfo2);
	}
	
	@Override
	public final void onError (final String $error, final int $code) {
		if (($code != -3) && ($code != -1)) {
			return;
		}
		outer.trackError = $error;
	}
	
}
