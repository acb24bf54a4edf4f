/*
 * Fills the outer Audio625290's trackInfo fields from a loaded TrackInfo and the captured
 * AudioItem, then marks showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625290$17
  implements InfoCallback
{
  final Audio625290 this$0;
  final AudioItem val$itm;

  Audio625290$17(Audio625290 paramAudio625290, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio625290;
    this.val$itm = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio625290.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$itm.title;
    // A null TrackInfo still leads to the dialog, with artist, album and year set to empty
    // strings.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itm.description;
    Audio625290.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio625290.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
