/*
 * Fills the outer Audio625290's track info from the captured AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625290$18
  implements Runnable
{
  final Audio625290 this$0;
  final AudioItem val$itm;

  Audio625290$18(Audio625290 paramAudio625290, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio625290;
    this.val$itm = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio625290.access$5300(this.this$0);
    // Unlike the InfoCallback in Audio625290$17, access$5500 runs here before the fields are set,
    // not after.
    Audio625290.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$itm.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itm.description;
    Audio625290.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
