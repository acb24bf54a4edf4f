/*
 * Callback that fills the Audio625278 activity's info fields for one AudioItem once a TrackInfo
 * lookup finishes, then sets showingTrackInfo and shows dialog 2. Dialog 3 is removed first. The
 * title and description always come from the item, and the comment is always blank.
 */
package com.mivorio.dev763908.app1072948;

	final class Audio625278$17 implements InfoCallback {
        final Audio625278 activity;
        final AudioItem item;

        Audio625278$17(Audio625278 audio625278, AudioItem audioitem) {
            activity = audio625278;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackInfo trackinfo) {
            activity.removeDialog(3);
            Audio625278.access$5300(activity);
            activity.infoTitle = item.title;
            // A null result still shows the dialog, only with blank artist, album and genre.
            if(trackinfo == null) {
				activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            } else {
				activity.infoArtist = trackinfo.artist;
                activity.infoAlbum = trackinfo.album;
                activity.infoGenre = trackinfo.genre;
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            Audio625278.access$5100(activity);
            activity.showingTrackInfo = true;
            Audio625278.access$5500(activity);
            activity.showDialog(2);
        }

    }
