/*
 * Fallback that shows the info dialog with only the AudioItem's title and description, replacing
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625296$18 implements Runnable {
    final /* synthetic */ Audio625296 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio625296$18(Audio625296 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio625296.access$5300(this.this$0);
        // Unlike the metadata callback, access$5500 runs before the fields are set; artist, album,
        // genre and comment are all blank.
        Audio625296.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audio625296.access$5100(this.this$0);
        this.this$0.infoDialogOpen = true;
        this.this$0.showDialog(2);
    }
}
