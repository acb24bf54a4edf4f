/*
 * Passes each track result, together with the stored item, to Audio625283.access$3300, and keeps
 * the status message as lastErrorMessage only for codes -3 and -1.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625283$16 implements TrackFetcher.ResultListener {
	final Audio625283 audio;

	final AudioItem item;

	Audio625283$16(Audio625283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		Audio625283.access$3300(audio, item, trackInfo);
	}

	@Override
	public final void onStatus(String s, int i) {
		if (i == -3 || i == -1) {
			audio.lastErrorMessage = s;
		}
	}
}
