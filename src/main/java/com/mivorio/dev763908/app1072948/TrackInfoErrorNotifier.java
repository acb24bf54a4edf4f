/*
 * When run, it removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

	final Audio625293 owner;

	TrackInfoErrorNotifier(Audio625293 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
