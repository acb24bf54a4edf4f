/*
 * Fills audio's track fields from the loaded info and the stored item, then refreshes the UI,
 * marks the info as loaded and prepares playback.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625288$17
	implements InfoListener
{
	final Audio625288 audio;
	final AudioItem item;
	
	Audio625288$17(Audio625288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearPreviousTrack();
		audio.trackName = item.title;

		// With null info, album, artist and year become empty; genre is cleared in both cases.
		if (info != null)
		{
			audio.trackAlbum = info.album;
			audio.trackArtist = info.artist;
			audio.trackYear = info.year;
		}
		else
		{
			audio.trackAlbum = "";
			audio.trackArtist = "";
			audio.trackYear = "";
		}
		audio.trackGenre = "";
		audio.trackPath = item.path;
		
		audio.refreshTrackUi();
		audio.infoLoaded = true;
		audio.prepareTrackPlayback();
		audio.showDialog(2);
	}
}
