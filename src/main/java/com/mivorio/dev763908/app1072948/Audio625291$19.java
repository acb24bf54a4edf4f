/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625291$19 implements Runnable {

	final Audio625291 outer;

	Audio625291$19 (final Audio625291 $outer) {
		outer = $outer;
	}

	@Override
	public final void run () {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
