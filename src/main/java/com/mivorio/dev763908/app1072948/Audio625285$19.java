/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625285$19
	implements Runnable
{

    Audio625285$19(final Audio625285 ownerActivity)
    {
        outer = ownerActivity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio625285 outer;

}
