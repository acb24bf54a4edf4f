/*
 * When run, it closes dialog 3, cancels both the info fetch and this fallback, and sets the title
 * and description from the item with artist, album, year and shoutcast left empty. It then
 * refreshes the track info, marks it ready, and opens dialog 2.
 */
package com.mivorio.dev763908.app1072948;

// Shows the track info dialog with only the item's own details
final class TrackInfoFallback implements Runnable {
	final Audio625293 owner;
	final AudioItem item;
	TrackInfoFallback(Audio625293 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelFetchInfoData();

		owner.cancelFetchInfoFallback();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
