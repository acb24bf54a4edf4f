/*
 * Closes dialog 3 and tells the user that track info couldn't be fetched.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625286$19 implements Runnable
{
	final Audio625286 owner;
	
	Audio625286$19(Audio625286 audio625286)
	{
		super();
		owner = audio625286;
	}
	
	@Override
	public void run()
	{
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
