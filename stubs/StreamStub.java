/*
 * Stand-in, not the real thing: a small SHOUTcast-style radio server and remote-file server on
 * loopback, for the screens' remote and live tracks. It serves, from a folder of audio files
 * (src/main/assets/audio unless given):
 *   /audio/NAME  that file, as a remote track to download;
 *   /stream      the folder's first file, looped and paced at its byte rate, to each listener;
 *   /7.html      the stream's figures from the stub's own state, as such servers give them:
 *                "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * The address is a setting: stub.host (a loopback address, 127.0.0.1 by default) and stub.port
 * (8765 by default, the port of the screens' track arrays). The tests and the start run it in
 * their own process; alone: java stubs/StreamStub.java [folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamStub {

    /**
     * This stub still serves listeners beyond MAX_LISTENERS, unlike a SHOUTcast server, which
     * turns them away once it is full.
     */
    public static final int MAX_LISTENERS = 32;
    /** How long one listener is streamed to at the most. */
    private static final long STREAM_MILLIS = 10 * 60 * 1000;

    private final File folder;
    private final File streamed;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StreamStub");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public StreamStub(File folder, String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stub serves on loopback only, not on " + host);
        }
        this.folder = folder;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(files);
        streamed = files[0];
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.setExecutor(executor);
        server.createContext("/audio/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveFigures);
        server.start();
    }

    /** Starts the stub at the address of the settings stub.host and stub.port. */
    public static StreamStub start(File folder) throws IOException {
        return new StreamStub(folder, System.getProperty("stub.host", "127.0.0.1"),
                Integer.getInteger("stub.port", 8765));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/audio/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Streams the first file to the listener, looped, until it leaves or time is up. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(streamed.toPath());
        int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        exchange.getResponseHeaders().add("icy-name", title());
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav, 0, 44);
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            for (int offset = 44; System.currentTimeMillis() < end; offset = offset + byteRate < wav.length ? offset + byteRate : 44) {
                out.write(wav, offset, Math.min(byteRate, wav.length - offset));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener hung up, or the stub is stopping
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void serveFigures(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(streamed.toPath());
        int bitrate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        // The status field is always 1 in this stub, where a SHOUTcast server reports 0 while no
        // source is connected.
        String figures = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + title();
        byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + figures + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** What is on the air: the streamed file's name. */
    private String title() {
        return streamed.getName().replaceFirst("\\.wav$", "");
    }

    public static void main(String[] args) throws IOException {
        StreamStub stub = start(new File(args.length > 0 ? args[0] : "src/main/assets/audio"));
        System.out.println("StreamStub serving on " + stub.server.getAddress());
    }
}
