/*
 * Passes a fetched track result to audio's applyTrackInfo for the stored item, and records the
 * error message on audio only for codes -3 and -1.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625288$16
	implements TrackFetcher.ResultListener
{
	final Audio625288 audio;
	final AudioItem item;
	
	Audio625288$16(Audio625288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoFetched(TrackInfo2 trackInfo)
	{
		audio.applyTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFetchError(String errorMessage, int errorCode)
	{
		// Other error codes are ignored and leave fetchError as it was.
		if (errorCode == -3 || errorCode == -1)
		{
			audio.fetchError = errorMessage;
		}
	}
}
