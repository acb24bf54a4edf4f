package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

/** runnable for handling track fetch error (in screen updating thread) */
final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio625298 a) {
        this.owner = a;
    }

    private final Audio625298 owner;

    // dialog 3 is the loading dialog
    @Override
    public final void run() {
        // Removing the loading dialog first keeps it from being left open behind the error toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }    
}
