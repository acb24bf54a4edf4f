/*
 * Listens to an HtmlInfoTask for an AudioItem, passing track info to access$3300 and keeping some
 * messages as infoErrorMessage.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625296$16 implements HtmlInfoTask.Listener {
    final /* synthetic */ Audio625296 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio625296$16(Audio625296 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio625296.access$3300(this.this$0, this.val$audioItem, trackInfo);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (i == -3 || i == -1) {
            this.this$0.infoErrorMessage = str;
        }
    }
}
