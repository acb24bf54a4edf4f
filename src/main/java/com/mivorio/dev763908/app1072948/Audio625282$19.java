/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625282$19 implements Runnable {
	final Audio625282 activity;

	Audio625282$19(Audio625282 audio625282) {
		activity = audio625282;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
