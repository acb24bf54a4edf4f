/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625287$19 implements Runnable {
	final Audio625287 owner;

	Audio625287$19(Audio625287 paramAudio) {
		this.owner = paramAudio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
