/*
 * Handles the info reply for one item: it closes dialog 3, fills the track fields on the
 * Audio625291 instance, then marks the info ready and opens dialog 2. Title and description always
 * come from the item, while artist, album and year come from the reply, or become empty strings
 * when it is null.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625291$17 implements InfoListener {

	final Audio625291 outer;
	final AudioItem val$item;

	Audio625291$17 (final Audio625291 $outer, final AudioItem val$item) {
		outer = $outer;
		this.val$item = val$item;
	}

	@Override
	public final void onInfo (final TrackInfo paramTrackInfo) {
		outer.removeDialog(3);
		Audio625291.access$5300(outer);
		TrackInfo localTrackInfo = paramTrackInfo;
		outer.trackTitle = val$item.title;
		if (localTrackInfo != null) {
			outer.trackArtist = paramTrackInfo.artist;
			outer.trackAlbum = paramTrackInfo.album;
			outer.trackYear = paramTrackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackComment = "";
		outer.trackDescription = val$item.description;
		Audio625291.access$5100(outer);
		outer.infoReady = true;
		Audio625291.access$5500(outer);
		outer.showDialog(2);
	}
}
