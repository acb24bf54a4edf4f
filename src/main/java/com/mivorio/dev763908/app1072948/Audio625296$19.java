/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625296$19 implements Runnable {
    final /* synthetic */ Audio625296 this$0;

    Audio625296$19(Audio625296 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
