/*
 * SET_DOWNLOADED requests take the map registered under the file name, else read it from the file,
 * else start an empty one of AudioCacheService.getCacheSize() entries. The key is then marked
 * downloaded at the given path, the whole map is written back to the file, and the outcome is
 * broadcast with the request's extras.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev763908.app1072948.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records, in an audio cache file other than the current one, that a URL has been downloaded to
 * a path (SET_DOWNLOADED), then answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.mivorio.dev763908.app1072948.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification goes up before the action check, so requests that are then ignored also
        // show it.
        AudioCacheSaver.startForeground(this);
        if (!"com.mivorio.dev763908.app1072948.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A file that does not exist yields a fresh map rather than FileNotFoundException.
                // A corrupt file still throws, which ends in ERROR.
                cache = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            cache.setItemStatus(key, CacheState.DOWNLOADED);
            // setItemStatus has already created the entry, so this sets the real entry, not
            // CacheItem.empty(). Since getPath prefers a non-empty fileName, setItemFlag then
            // keeps this path instead of deriving one from the URL.
            cache.getCacheItem(key).fileName = intent.getStringExtra(EXTRA + "PATH");
            cache.setItemFlag(key, true);
            cache.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
