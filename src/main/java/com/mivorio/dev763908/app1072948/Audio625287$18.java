/*
 * Opens edit dialog 2 for an item when no track info is available, after removing dialog 3; every
 * text field is empty and only the item's file and track type are kept.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625287$18 implements Runnable {
	final Audio625287 owner;
	final AudioItem item;

	Audio625287$18(Audio625287 paramAudio, AudioItem paramAudioItem) {
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// no track info: clear the info fields and show the edit dialog
		this.owner.removeDialog(3);
		Audio625287.access$5300(this.owner);
		// Unlike the track-info callback, access$5500 runs here before the fields are filled and
		// before editDialogPending is set.
		Audio625287.access$5500(this.owner);
		this.owner.editFile = this.item.file;
		this.owner.editTitle = "";
		this.owner.editArtist = "";
		this.owner.editAlbum = "";
		this.owner.editDescription = "";
		this.owner.editTrackType = this.item.trackType;
		Audio625287.access$5100(this.owner);
		this.owner.editDialogPending = true;
		this.owner.showDialog(2);
	}
}
