/*
 * Shows the info dialog without track info: it removes dialog 3, takes only the title and link
 * from the item, blanks the other fields and shows dialog 2, calling access$5500 before the fields
 * are set.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625283$18 implements Runnable {// Track info dialog handler
	final Audio625283 audio;

	final AudioItem item;

	Audio625283$18(Audio625283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio625283.access$5300(audio);
		Audio625283.access$5500(audio);
		audio.dialogTitle = item.title;
		audio.dialogArtist = "";
		audio.dialogAlbum = "";
		audio.dialogYear = "";
		audio.dialogComment = "";
		audio.dialogLink = item.link;
		Audio625283.access$5100(audio);
		audio.infoDialogShown = true;
		audio.showDialog(2);
	}
}
