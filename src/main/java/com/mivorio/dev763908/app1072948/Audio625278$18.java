/*
 * Runnable that shows the info dialog for one AudioItem with only the item's title and
 * description, clearing artist, album, genre and comment. It removes dialog 3, calls the
 * activity's access$5300 and access$5500, sets the fields, calls access$5100, sets
 * showingTrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

	final class Audio625278$18 implements Runnable {
        final Audio625278 activity;
        final AudioItem item;

        Audio625278$18(Audio625278 audio625278, AudioItem audioitem) {
            activity = audio625278;
            item = audioitem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio625278.access$5300(activity);
            Audio625278.access$5500(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            Audio625278.access$5100(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

    }
