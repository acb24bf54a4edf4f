/*
 * Fills the same track fields without any looked-up data, taking title and description from the
 * item and leaving every other field empty, then marks the info ready and opens dialog 2 after
 * closing dialog 3.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625291$18 implements Runnable {

	final Audio625291 outer;
	final AudioItem val$item;

	Audio625291$18 (final Audio625291 $outer, final AudioItem val$item) {
		outer = $outer;
		this.val$item = val$item;
	}
	
	@Override
	public final void run () {
		outer.removeDialog(3);
		Audio625291.access$5300(outer);
		Audio625291.access$5500(outer);
		outer.trackTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = val$item.description;
		Audio625291.access$5100(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
