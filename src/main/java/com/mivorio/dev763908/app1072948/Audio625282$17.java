/*
 * Closes dialog 3, ends the loading state and fills the activity's track-info fields, blanking
 * artist, album and year when the result is null. Title and description come from the item, and
 * Shoutcast is cleared before updateTrackInfoShoutcast runs; then dialog 2 is shown.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625282$17 implements InfoListener {
	final Audio625282 activity;
	final AudioItem item;

	Audio625282$17(Audio625282 audio625282, AudioItem item) {
		activity = audio625282;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo result){
		activity.removeDialog(3);
		activity.finishLoadingTrackInfo();
		activity.trackInfoTitle = item.title;
		if(result != null){
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoShoutcast();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		activity.showDialog(2);
	}
}
