/*
 * Handles each intent in turn on the IntentService worker thread. It reads the track, asset folder
 * and sound type from extras, adds a media-store row for the copy, streams the track's bytes into
 * it from the app's assets or from the track's URL, and then points the system default of that
 * type at the row. One local broadcast goes out per intent, on success or failure.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it to the shared folder of
 * that kind of sound on external storage, in the media store, and makes it the default of its
 * type. Answers
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix, so senders and receivers must use the
     * full strings.
     */
    private static final String PREFIX = "com.mivorio.dev763908.app1072948.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        // Any IOException or RuntimeException below turns the reply into ERROR, including the
        // NullPointerException from a missing AUDIO_ITEM extra.
        try {
            // Alarm and notification get their own folders; every other type, ringtone included,
            // lands in the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag matching the type is set true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream copy;
            // From Android 10 the media store places the file from RELATIVE_PATH and hands back a
            // stream; earlier releases write the file directly and record its path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file in the shared folder of its kind.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy = getContentResolver().openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // mkdirs runs only when the folder is missing, and a failure there becomes the
                // ERROR reply.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                    throw new IOException("unable to make " + file.getParent());
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                copy = new FileOutputStream(file);
            }
            try (InputStream in = item.isLocalFile() ? getAssets().open(folder + "/" + item.url)
                    : new URL(item.url).openStream(); OutputStream out = copy) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null", so the extra is always present.
            result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
