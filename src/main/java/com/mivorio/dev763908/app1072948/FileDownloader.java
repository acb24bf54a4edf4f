/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * in-app local broadcasts. Requests are handled one at a time in onHandleIntent, which reads the
 * extras, calls downloadFile and then broadcasts DOWNLOADED, CANCELLED or ERROR, while
 * DownloadProgress sends PROGRESS updates during the transfer. CANCEL intents take effect at once
 * in onStartCommand, which matches them against the URI and timestamp the worker stored for the
 * running request and sets the shared cancel flags. Each broadcast carries the extras of the
 * intent that caused it plus the source URI.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * The source URI and timestamp of the request being handled are written on the worker thread
     * in onHandleIntent and read on the main thread in onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy, and checked after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    public FileDownloader () {
        super ("FileDownloader");
    }

    /**
     * Resolves the target file, downloads into it while holding a Wi-Fi lock, and returns it.
     * Returns null when either argument is null, or when the transfer throws an IOException, in
     * which case ERROR is broadcast first. With overwrite false and an existing target, the
     * existing file is returned with no download and no DOWNLOADING broadcast.
     */
    private File downloadFile (String fromUri, String toPath, String acceptHeader, Collection <String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File returnFile = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File (toPath);
            // A directory target gets a file name guessed from the URI; for example, a URI ending
            // in /a.zip with directory /d gives /d/a.zip.
            if (toFile.isDirectory ()) {
                final String fileName = URLUtil.guessFileName (fromUri, null, null);
                if (fileName == null) {
                    // This unchecked exception is not caught here or in onHandleIntent.
                    throw new IllegalArgumentException (getString (R.string.unable_to_determine_filename));
                }
                toFile = new File (toFile, fileName);
            }
            if (overwrite || !toFile.exists ()) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
                final WifiManager.WifiLock lock = wifiManager.createWifiLock (WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (lock != null) {
                        // The lock is not reference-counted, so the single release in finally
                        // frees it.
                        lock.setReferenceCounted (false);
                        try {
                            lock.acquire ();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace ();
                        }
                    }
                    final String absoluteToPath = toFile.getAbsolutePath ();
                    broadcastDownloading (fromUri, absoluteToPath, originalIntent);
                    // Stored in the field so onStartCommand and onDestroy can set its cancel flag
                    // from another thread while the transfer runs. It gets its own copy of the
                    // request intent.
                    final DownloadProgress progress = this.progress = new DownloadProgress (fromUri, new Intent (originalIntent));
                    FileTransfer.download (fromUri, toFile, acceptHeader, unacceptableMimeTypes, progress);
                    returnFile = toFile;
                } catch (IOException e) {
                    e.printStackTrace ();
                    broadcastError (fromUri, e.getMessage (), originalIntent);
                } finally {
                    // The isHeld check covers the case where acquire threw and the lock was never
                    // taken.
                    if (lock != null && lock.isHeld ()) {
                        lock.release ();
                    }
                }
            } else {
                returnFile = toFile;
            }
        }
        return returnFile;
    }

    /**
     * CANCELLED is sent from onStartCommand with the CANCEL intent's extras, and from
     * onHandleIntent with the request's extras.
     */
    private void broadcastCancelled (String fromUri, Intent originalIntent) {
        Intent intent = new Intent ();
        intent.setAction ("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras (originalIntent);
        }
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI", fromUri);
        localBroadcaster.sendBroadcast (intent);
    }

    private void broadcastDownloaded (String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent ();
        intent.setAction ("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras (originalIntent.getExtras ());
        }
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI", fromUri);
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast (intent);
    }

    private void broadcastDownloading (String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent ();
        intent.setAction ("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras (originalIntent.getExtras ());
        }
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI", fromUri);
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast (intent);
    }

    private void broadcastError (String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent ();
        intent.setAction ("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras (originalIntent.getExtras ());
        }
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI", fromUri);
        intent.putExtra ("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE", errorMessage);
        localBroadcaster.sendBroadcast (intent);
    }

    /**
     * The local broadcaster is only set here, so every broadcast method depends on onCreate having
     * run.
     */
    @Override public void onCreate () {
        super.onCreate ();
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance (this);
    }

    /**
     * Flagging the running listener makes its next onProgress return true.
     */
    @Override public void onDestroy () {
        cancelled = true;
        final DownloadProgress progress = this.progress;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy ();
    }

    @Override protected void onHandleIntent (Intent intent) {
        // A CANCEL request was handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev763908.app1072948.FileDownloader.action.CANCEL".equals (intent.getAction ())) return;
        fromUri = intent.getStringExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI");
        timestamp = intent.getLongExtra ("com.mivorio.dev763908.app1072948.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra ("com.mivorio.dev763908.app1072948.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra ("com.mivorio.dev763908.app1072948.extra.ACCEPT_HEADER");
        final ArrayList <String> unacceptableMimeTypes = intent.getStringArrayListExtra ("com.mivorio.dev763908.app1072948.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra ("com.mivorio.dev763908.app1072948.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            final File downloaded = downloadFile (fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is tested first, so a cancelled download reports CANCELLED even when
            // a file came back. A null result without a cancel means ERROR was already sent inside
            // downloadFile.
            if (cancelled) {
                broadcastCancelled (fromUri, intent);
            } else if (downloaded != null) {
                broadcastDownloaded (fromUri, downloaded.getAbsolutePath (), intent);
            }
        } else {
            broadcastError (fromUri, getString (R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while a download is
     * still running on the worker. The call to super still queues every intent, CANCEL included.
     */
    @Override public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction ();
            if (action != null) {
                switch (action) {
                case "com.mivorio.dev763908.app1072948.FileDownloader.action.CANCEL":
                    final String fromUri = intent.getStringExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra ("com.mivorio.dev763908.app1072948.extra.TIMESTAMP", 0L);
                    // A cancel request older than the running download does not apply to it
                    final boolean timestampMatched = timestamp == 0 || this.timestamp == 0 || (timestamp >= this.timestamp);
                    // A CANCEL with no URI stops whatever is running, and an empty URI never
                    // matches. For example, with a running timestamp of 150, a cancel stamped 100
                    // is ignored, while one stamped 0 or 200 applies.
                    if (fromUri == null || (fromUri.length () > 0 && fromUri.equals (this.fromUri) && timestampMatched)) {
                        cancelled = true;
                        final DownloadProgress progress = this.progress;
                        if (progress != null) {
                            progress.cancelled = true;
                        }
                        broadcastCancelled (this.fromUri, intent);
                        stopSelf ();
                    }
                    break;
                }
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * The listener of the latest transfer; it is replaced for each download and is not cleared
     * afterwards.
     */
    DownloadProgress progress;

    /**
     * Turns transfer progress into PROGRESS broadcasts and hands the cancel flag back to the
     * transfer on each call.
     */
    final class DownloadProgress implements FileTransfer.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        DownloadProgress (String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Returns 5% of the total size, but no less than 2 MiB. A total of 100,000,000 gives
         * 5,000,000, while a total of 10,000,000, or a call made before setTotalBytes, gives
         * 2,097,152.
         */
        @Override public final int getBufferSize () {
            return Math.max ((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns the cancel flag set from onStartCommand or onDestroy; once it is true, no
         * further PROGRESS broadcasts are sent.
         */
        @Override public final boolean onProgress (long bytesSoFar) {
            if (!cancelled) {
                Intent intent = new Intent ();
                intent.setAction ("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.PROGRESS");
                intent.addCategory (Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras (originalIntent.getExtras ());
                }
                intent.putExtra ("com.mivorio.dev763908.app1072948.extra.FROM_URI", fromUri);
                intent.putExtra ("com.mivorio.dev763908.app1072948.extra.PROGRESS_BYTES", bytesSoFar);
                intent.putExtra ("com.mivorio.dev763908.app1072948.extra.TOTAL_BYTES", totalBytes);
                localBroadcaster.sendBroadcast (intent);
            }
            return cancelled;
        }

        @Override public final void setTotalBytes (long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
