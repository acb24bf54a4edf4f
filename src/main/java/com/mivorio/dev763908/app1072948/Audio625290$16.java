/*
 * Relays HtmlInfoTask callbacks for one captured AudioItem back to the Audio625290 instance it was
 * built with.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625290$16
  implements HtmlInfoTask.Listener
{
  final Audio625290 this$0;
  final AudioItem val$itm;

  Audio625290$16(Audio625290 paramAudio625290, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio625290;
    this.val$itm = paramAudioItem;
  }

  @Override
  public final void onResult(HtmlInfo paramHtmlInfo)
  {
    Audio625290.access$3300(this.this$0, this.val$itm, paramHtmlInfo);
  }

  @Override
  public final void onPathResult(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the path in lastBadHtml; any other code leaves the field
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
