/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could not
 * be retrieved.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625280UnableToGetInfoRunnable implements Runnable {
    final Audio625280 activity;

    Audio625280UnableToGetInfoRunnable(Audio625280 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
