/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as context.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625295$19 implements Runnable {
	final Audio625295 owner;

	Audio625295$19(Audio625295 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
