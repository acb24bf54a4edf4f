/*
 * Fills the info fields of an Audio625296 from a track's metadata and the AudioItem, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625296$17 implements InfoCallback {
    final /* synthetic */ Audio625296 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio625296$17(Audio625296 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audio625296.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        // A null trackMetadata leaves artist, album and genre empty, while title and description
        // always come from the AudioItem.
        this.this$0.infoArtist = trackMetadata != null ? trackMetadata.artist : "";
        this.this$0.infoAlbum = trackMetadata != null ? trackMetadata.album : "";
        this.this$0.infoGenre = trackMetadata != null ? trackMetadata.genre : "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audio625296.access$5100(this.this$0);
        this.this$0.infoDialogOpen = true;
        // access$5500 runs after the fields are filled and infoDialogOpen is set, and
        // showDialog(2) comes last so it shows the filled values.
        Audio625296.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
