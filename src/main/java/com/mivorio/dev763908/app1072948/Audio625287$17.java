/*
 * Handles arriving track info for one item by removing dialog 3 and opening edit dialog 2 with the
 * owner's fields filled in: file and track type come from the item, title, artist and album come
 * from the info or are empty when it is null, and the description is always empty;
 * editDialogPending is set before the dialog is shown.
 */
package com.mivorio.dev763908.app1072948;

// implement InfoCallback
final class Audio625287$17 implements InfoCallback {
	final Audio625287 owner;
	final AudioItem item;

	Audio625287$17(Audio625287 paramAudio, AudioItem paramAudioItem) {
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.owner.removeDialog(3);
		Audio625287.access$5300(this.owner);
		this.owner.editFile = this.item.file;

		if (paramTrackInfo != null) {
			this.owner.editTitle = paramTrackInfo.title;
			this.owner.editArtist = paramTrackInfo.artist;
			this.owner.editAlbum = paramTrackInfo.album;
		} else {
			this.owner.editTitle = "";
			this.owner.editArtist = "";
			this.owner.editAlbum = "";
		}

		this.owner.editDescription = "";
		this.owner.editTrackType = this.item.trackType;
		Audio625287.access$5100(this.owner);
		this.owner.editDialogPending = true;
		Audio625287.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
