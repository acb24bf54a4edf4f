/*
 * When run, removes dialog 3 from the activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio625284 activity;
    
    TrackInfoErrorRunnable(Audio625284 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
