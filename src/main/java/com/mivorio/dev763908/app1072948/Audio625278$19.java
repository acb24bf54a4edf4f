/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

	final class Audio625278$19 implements Runnable {
        final Audio625278 activity;

        Audio625278$19(Audio625278 audio625278) {
            activity = audio625278;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

    }
