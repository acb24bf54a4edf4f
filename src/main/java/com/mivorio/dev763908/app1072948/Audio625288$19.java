/*
 * Removes dialog 3 on audio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625288$19
	implements Runnable
{
	final Audio625288 audio;
	
	Audio625288$19(Audio625288 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
