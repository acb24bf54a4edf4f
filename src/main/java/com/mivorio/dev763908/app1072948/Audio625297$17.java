/*
 * When a track info lookup returns, removes the loading dialog, ends the lookup, and fills the
 * owner's edit fields from the item's title and description and the result's artist, album and
 * genre. It then stores those fields, sets editing mode and shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625297$17 implements InfoListener {
	Audio625297$17(final Audio625297 owner, final AudioItem item) {
		outer = owner; audioItem = item;
	}
	@Override
	public final void onInfoResult(final TrackInfo info) {
		// Remove the loading dialog
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		//Now reflect data in variables, & display dialog
		outer.editTitle = audioItem.title;
		if (info != null) {
			outer.editArtist = info.artist;
			outer.editAlbum = info.album;
			outer.editGenre = info.genre;
		} else {
			// A null result leaves artist, album and genre blank rather than null.
			outer.editArtist = "";
			outer.editAlbum = "";
			outer.editGenre = "";
		}
		outer.editTrack = "";
		outer.editDescription = audioItem.description;
		outer.storeTrackInfoFields();
		outer.editingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
	final Audio625297 outer;
	final AudioItem audioItem;
}
