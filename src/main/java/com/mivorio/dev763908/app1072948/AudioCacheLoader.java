/*
 * Each request runs on the IntentService worker thread: the named file in the app's files
 * directory is parsed by AudioCacheMap.read, the map is registered under that file name with
 * AudioCacheService.putCache, and a local broadcast whose action ends in the outcome tells
 * listeners.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file of the app's files into AudioCacheService's registry, then answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // FileNotFoundException is caught before IOException, its supertype, so a missing file
            // is told apart from one that cannot be read or parsed; on either failure nothing is
            // registered.
            AudioCacheService.putCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras(intent) copies every extra of the request, so receivers get the file name back
        // with anything else the sender added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
