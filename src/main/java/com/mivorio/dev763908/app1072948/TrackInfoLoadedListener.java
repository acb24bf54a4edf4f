/*
 * On loaded info, it closes dialog 3 and stops the fetch, then takes title and description from
 * the item and artist, album and year from the info, using empty strings when the info is null. It
 * clears shoutcast, marks the info ready, cancels the fallback and opens dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class TrackInfoLoadedListener implements InfoListener {
	final Audio625293 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio625293 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelFetchInfoData();

		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.infoReady = true;
		owner.cancelFetchInfoFallback();

		owner.showDialog(2);
	}
}
