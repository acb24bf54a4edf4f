/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625289$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio625289 owner;

    Audio625289$19(Audio625289 audio625289)
    {
        owner = audio625289;
    }
}
