package com.mivorio.dev763908.app1072948;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its figures: the /7.html page on the stream's host and port,
 * whose body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public final class HtmlInfoTask extends AsyncTask<String, Void, TrackInfo2> implements TaskCallback {

    /** Receives the figures, or null when the server could not be asked or answered nonsense. */
    public interface Listener {
        void onTrackInfo(TrackInfo2 info);
    }

    private Listener listener;

    public HtmlInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** The figures of a /7.html page, or null when it holds none. */
    static TrackInfo2 parse(String html) {
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // A limit of 7 keeps commas inside the song title. For example, "3,1,5,100,2,128,A, B"
        // gives the title "A, B".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // Any field that is not an integer makes the whole page null, never part of the figures.
        try {
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected TrackInfo2 doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Servers of this kind answer /7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Stops at the end of the body, or once 64 KiB are held. The last read can add up
                // to 1023 bytes more.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to a character, so decoding cannot fail.
                return parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // Once cancelled, the listener hears nothing.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(info);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
