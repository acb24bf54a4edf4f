/*
 * Runnable for a failed track-info fetch: it closes dialog 3 on the owning activity and shows a
 * long error toast.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio625299 audio;
    
    TrackInfoErrorTask(Audio625299 av)
    {
        audio = av;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
