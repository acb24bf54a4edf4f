/*
 * Removes the owner's loading dialog and shows a long toast using the unable_to_get_track_info
 * string, without opening the editor.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625297$19 implements Runnable {
	Audio625297$19(final Audio625297 owner) {
		outer = owner;
	}
	@Override
	public final void run() {
		// Remove the loading dialog
		outer.removeDialog(3);
		// Toast a message
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio625297 outer;
}
