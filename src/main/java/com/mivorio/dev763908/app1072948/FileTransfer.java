package com.mivorio.dev763908.app1072948;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file. The bytes go to a ".part" file beside it, which takes
 * the file's name only once the whole body has come, so a failed or cancelled download leaves no
 * file behind.
 */
final class FileTransfer {

    /** Follows a download; onProgress returning true cancels it. */
    interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    static File partialFile(File file) {
        return new File(file.getPath() + ".part");
    }

    /**
     * @param acceptHeader the Accept header sent, if not null
     * @param unacceptableMimeTypes answers of these types are refused
     * @throws IOException when the server cannot be reached, answers other than 200 OK, or
     * answers with an unacceptable type
     */
    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters and ignores case, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg". The set must hold lower-case types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }
            // -1 when the server sends no length.
            progress.setTotalBytes(connection.getContentLength());
            File partial = partialFile(toFile);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[progress.getBufferSize()];
                long bytesSoFar = 0;
                // Stops at the end of the stream or when the listener asks to cancel. The chunk
                // before a cancel is still written.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytesSoFar += n;
                    cancelled = progress.onProgress(bytesSoFar);
                }
            }
            // Both streams are closed by here, so the whole file is on disk before the rename. A
            // cancel returns normally, with no exception and no file left behind.
            if (cancelled) {
                partial.delete();
            } else if (!partial.renameTo(toFile)) {
                partial.delete();
                throw new IOException("unable to write " + toFile);
            }
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
