/*
 * Metadata callback for one AudioItem: closes dialog 3, selects the clicked track, fills the
 * owner's track-info fields from the item and metadata, refreshes the bottom strip and shows
 * dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625295$17 implements TrackMetadataCallback {
	final Audio625295 owner;
	final AudioItem item;

	Audio625295$17(Audio625295 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.selectClickedTrack();
		owner.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.getTrackInfoLimiter(); 
		owner.showingTrackInfo = true;
		owner.updateBottomStrip(); 
		owner.showDialog(2);
	}
}
