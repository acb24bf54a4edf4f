/*
 * Receives track info for one item: a result is passed to the owner along with the item, and an
 * error with code -3 or -1 is stored as the owner's trackInfoError message, while other codes are
 * ignored.
 */
package com.mivorio.dev763908.app1072948;

// implement ResultListener
final class Audio625287$16 implements TrackFetcher.ResultListener {
	final Audio625287 owner;
		final AudioItem item;

Audio625287$16(Audio625287 paramAudio, AudioItem paramAudioItem) {
	this.owner = paramAudio;
	this.item = paramAudioItem;
}

@Override
public final void onResult(TrackInfo2 paramTrackInfo2) {
		Audio625287.access$3300(this.owner, this.item, paramTrackInfo2);
		}

@Override
public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1))
		this.owner.trackInfoError = paramString;
		}
}
