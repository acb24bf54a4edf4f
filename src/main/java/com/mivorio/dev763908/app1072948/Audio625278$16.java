/*
 * Listener for one AudioItem's track-info lookup: on success it passes the item and result to
 * Audio625278.access$3300, and on error codes -3 or -1 it stores the message in the activity's
 * infoErrorMessage. Any other error code is ignored.
 */
package com.mivorio.dev763908.app1072948;

	final class Audio625278$16 implements HtmlInfoTask.Listener {
        final Audio625278 activity;
        final AudioItem item;

        Audio625278$16(Audio625278 audio625278, AudioItem audioitem) {
            activity = audio625278;
            item = audioitem;
        }

        @Override
        public final void onSuccess(TrackInfo2 trackinfo2) {
            Audio625278.access$3300(activity, item, trackinfo2);
        }
		
        @Override
        public final void onError(String s, int i) {
            if(i == -3 || i == -1) {
                activity.infoErrorMessage = s;
            }
        }

    }
