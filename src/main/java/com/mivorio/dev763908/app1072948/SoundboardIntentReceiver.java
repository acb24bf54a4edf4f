/*
 * A broadcast receiver whose onReceive does nothing with any intent delivered to it.
 */
package com.mivorio.dev763908.app1072948;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {}
}
