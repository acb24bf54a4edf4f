/*
 * On receiving track info, it removes dialog 3, fills the dialog fields from the item and the
 * info, and uses empty strings for artist, album and year when the info is null. It then clears
 * the comment, sets infoDialogShown and shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625283$17 implements InfoListener {
	final Audio625283 audio;

	final AudioItem item;

	Audio625283$17(Audio625283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio625283.access$5300(audio);
		audio.dialogTitle = item.title;
		if (trackInfo != null) {
			audio.dialogArtist = trackInfo.artist;
			audio.dialogAlbum = trackInfo.album;
			audio.dialogYear = trackInfo.year;
		} else {
			audio.dialogArtist = "";
			audio.dialogAlbum = "";
			audio.dialogYear = "";
		}

		audio.dialogComment = "";
		audio.dialogLink = item.link;
		Audio625283.access$5100(audio);
		audio.infoDialogShown = true;
		Audio625283.access$5500(audio);
		audio.showDialog(2);
	}
}
