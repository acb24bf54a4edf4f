/*
 * Fills audio's track fields without fetched info: name and path come from the item and the rest
 * are empty.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625288$18
	implements Runnable
{
	final Audio625288 audio;
	final AudioItem item;
	
	Audio625288$18(Audio625288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearPreviousTrack();
		// Unlike Audio625288$17, playback is prepared here before the fields are set and the UI is
		// refreshed.
		audio.prepareTrackPlayback();
		audio.trackName = item.title;
		audio.trackAlbum = "";
		audio.trackArtist = "";
		audio.trackYear = "";
		audio.trackGenre = "";
		audio.trackPath = item.path;
		
		audio.refreshTrackUi();
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
