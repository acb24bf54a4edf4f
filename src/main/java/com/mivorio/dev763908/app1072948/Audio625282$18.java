/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and Shoutcast. It matches the info listener's null-result path, except that
 * removeTrackInfoDialog runs before the fields are set.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625282$18 implements Runnable {
	final Audio625282 activity;
	final AudioItem item;

	Audio625282$18(Audio625282 audio625282, AudioItem item) {
		activity = audio625282;
		this.item = item;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.finishLoadingTrackInfo();
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoShoutcast();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
