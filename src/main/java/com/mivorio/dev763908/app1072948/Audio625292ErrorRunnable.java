/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625292ErrorRunnable implements Runnable
{
	final Audio625292 owner;

	Audio625292ErrorRunnable(Audio625292 owner)
	{
		this.owner = owner;
	}
	
	@Override
    public final void run()
    {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
    }                        
};
