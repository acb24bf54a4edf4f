/*
 * Removes dialog 3 from the outer Audio625290 and reports the failed track info lookup in a toast.
 */
package com.mivorio.dev763908.app1072948;

import android.widget.Toast;

final class Audio625290$19
  implements Runnable
{
  final Audio625290 this$0;

  Audio625290$19(Audio625290 paramAudio625290)
  {
    this.this$0 = paramAudio625290;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
