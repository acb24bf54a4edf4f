/*
 * Fallback that opens the editor without lookup data: removes the loading dialog, ends the lookup
 * and prepares the dialog before the fields are set. It then keeps only the item's title and
 * description, blanks the other fields, stores them and shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625297$18 implements Runnable {
	Audio625297$18(final Audio625297 owner, final AudioItem item) {
		outer = owner; audioItem = item;
	}
	@Override
	public final void run() {
		// Remove the loading dialog
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.editTitle = audioItem.title;
		outer.editArtist = "";
		outer.editAlbum = "";
		outer.editGenre = "";
		outer.editTrack = "";
		outer.editDescription = audioItem.description;
		outer.storeTrackInfoFields();
		outer.editingTrackInfo = true;
		outer.showDialog(2);
	}
	final Audio625297 outer;
	final AudioItem audioItem;
}
