/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625283$19 implements Runnable {// Track info failure handler
	final Audio625283 audio;

	Audio625283$19(Audio625283 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
