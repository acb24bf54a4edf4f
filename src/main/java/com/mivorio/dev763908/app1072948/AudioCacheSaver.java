package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that file of the app's files, then
 * answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it shows the cache's notification while it works. */
    static void startForeground(Service service) {
        // Uses the same notification id as AudioCacheUpdater, so the two services share one
        // foreground notification.
        Notification notification = new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL)
                .setSmallIcon(AudioCacheService.ICON).setContentTitle(service.getString(R.string.status_saving_cache))
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before the work, so the service is already in the foreground while it writes.
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A name that was never registered answers ERROR, just like a failed write.
            if (cache == null) {
                throw new IOException("no audio cache is registered as " + filename);
            }
            cache.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Only the file name goes back, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
