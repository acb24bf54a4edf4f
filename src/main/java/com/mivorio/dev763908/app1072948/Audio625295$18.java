/*
 * Opens dialog 2 for one AudioItem without metadata: closes dialog 3, selects the clicked track,
 * refreshes the bottom strip, and fills title and description from the item, leaving the other
 * track-info fields blank.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625295$18 implements Runnable {
	final Audio625295 owner;
	final AudioItem item;
	
	Audio625295$18(Audio625295 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.selectClickedTrack();
		owner.updateBottomStrip(); 
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.getTrackInfoLimiter(); 
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
