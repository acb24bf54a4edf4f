/*
 * Drives AudioCacheService and the FileDownloader it starts under Robolectric, against a JDK
 * HttpServer on the loopback address that serves the tone file. Robolectric only records the
 * services the app starts, so the test pulls each started intent from the shadow application,
 * builds and runs that service itself, then idles the loopers so the work is done before any
 * assertion. A local receiver records the broadcasts, which the tests compare as ordered lists.
 * Work that ends on another thread is awaited by polling with short sleeps, and the /slow path
 * with its two latches holds a download open so it can be cancelled midway.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache as Android starts its services, downloading from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every service in a test is told this cache file, so a second service works on the same cache
     * as the first.
     */
    private static final String CACHE = "audio_cache.dat";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The path is relative, so tests must run from the module directory; read() wraps the
     * IOException so a field initializer can call it.
     */
    private final byte[] tone = read("src/main/assets/audio/tone_a.wav");
    /** AudioCache broadcasts received: the action's last word. */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> acceptHeaders = new ArrayList<>();
    /** The downloader's PROGRESS broadcasts: bytes so far / all bytes. */
    private final List<String> progress = new ArrayList<>();
    /**
     * The /slow answer counts this down once its first 100 bytes are flushed, telling the test the
     * download is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds back the rest of the /slow body for up to 10 seconds; stop() also releases it so a
     * held answer ends with the test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing progress extras show as -1; any other action keeps only the text after its
            // last dot, so "...AudioCache.broadcast.SAVED" is stored as "SAVED".
            if (intent.getAction().endsWith("PROGRESS")) {
                progress.add(intent.getLongExtra("com.mivorio.dev763908.app1072948.extra.PROGRESS_BYTES", -1) + "/"
                        + intent.getLongExtra("com.mivorio.dev763908.app1072948.extra.TOTAL_BYTES", -1));
            } else {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back for base; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if all its categories are in the filter, so this lets through
        // those that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.mivorio.dev763908.app1072948.AudioCache.broadcast." + name);
        }
        filter.addAction("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        AudioCacheService.putCache(CACHE, null);
        cache = newCacheService();
    }

    @After
    public void stop() {
        // Unregistering first keeps teardown broadcasts out of the lists.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * The Content-Type follows the path's suffix. /missing gets a 404 with no body (-1), and any
     * other path gets a 200 whose stated length is the tone's; that is why a full download reports
     * "length/length".
     */
    private void answer(HttpExchange exchange) throws IOException {
        acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        } else {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        }
        if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, tone.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/slow")) {
                out.write(tone, 0, 100);
                out.flush();
                slowRequested.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(tone, 100, tone.length - 100);
            } else {
                out.write(tone);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A cache service as a screen has it: created, then told its cache file. */
    private AudioCacheService newCacheService() {
        // Only create() runs here, with no start command; the cache file is set afterwards, and
        // any services that starts are run before the service is returned.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        service.setCurrent(CACHE);
        runStartedServices();
        return service;
    }

    /** Does what Android does with the services that the app started: runs each. */
    private void runStartedServices() {
        // Drains the queue of started intents; a service run here may start others, and the loop
        // picks those up too.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            run(started);
        }
    }

    private ServiceController<? extends Service> run(Intent intent) {
        try {
            // The class comes from the intent's explicit component, so an intent without a
            // component fails here.
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            controller.create().startCommand(0, 1);
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void idle() {
        // Every looper is idled once, then the main looper up to 100 more times while messages
        // remain, which bounds a chain of messages that keep posting more.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the broadcast, for work that ends on a thread of its own. */
    private void awaitBroadcast(String name) throws InterruptedException {
        // Polls for about 2 seconds (200 x 10 ms), idling the main looper so posted deliveries to
        // the receiver run; on timeout it returns quietly and leaves the caller's assertions to
        // fail.
        for (int i = 0; i < 200 && !broadcasts.contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void download(String url) {
        // Sends the command straight to the existing service, then runs the downloader it starts.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        runStartedServices();
    }

    @Test
    public void aDownloadLandsInTheCacheAndIsFoundAfterASaveAndALoad() {
        String url = base + "tone_a.wav";
        download(url);
        assertEquals(List.of("audio/*"), acceptHeaders);
        assertEquals(List.of(tone.length + "/" + tone.length), progress);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertArrayEquals(tone, read(cache.getPath(url)));
        assertEquals(List.of("ERROR", "DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        // A second download of a cached URL must not put the service in the foreground.
        download(url);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // A fresh service on the same cache file must still report the URL cached, at the same
        // path.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService reloaded = newCacheService();
        assertTrue(reloaded.isCached(url));
        assertEquals(cache.getPath(url), reloaded.getPath(url));
    }

    @Test
    public void htmlA404AndNoServerAreErrors() {
        // Three failures: an HTML answer, a 404, and loopback port 1, where no server is expected;
        // none may leave a file at the cache path.
        for (String url : new String[] {base + "page.html", base + "missing.wav", "http://127.0.0.1:1/x.wav"}) {
            download(url);
            assertEquals(url, CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(url, new File(cache.getPath(url)).exists());
        }
        // After the leading ERROR, each failed URL adds DOWNLOADING, ERROR and SAVED in that
        // order.
        assertEquals(List.of("ERROR", "DOWNLOADING", "ERROR", "SAVED", "DOWNLOADING", "ERROR", "SAVED",
                "DOWNLOADING", "ERROR", "SAVED"), broadcasts);
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheEntry() throws InterruptedException {
        String url = base + "tone_a.wav";
        download(url);
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        // Deletion ends on a thread of its own, hence the wait; the entry itself stays, set back
        // to READY.
        awaitBroadcast("DELETED");
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void cancelStopsADownloadInProgress() throws InterruptedException {
        String url = base + "slow.wav";
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        // The downloader is built by hand from the started intent, so the test keeps its
        // controller to deliver the cancel.
        ServiceController<? extends Service> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(context).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        // Waits until the server has sent its first 100 bytes, so the cancel hits a transfer in
        // progress.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(url);
        // The intent that cancelDownload started goes to the same downloader instance as start id
        // 2.
        downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        // the host's part: a service that stopped itself is destroyed
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releasing the server lets the blocked transfer end; the loop then polls up to about 2
        // seconds for the partial file to go.
        slowRelease.countDown();
        File partial = FileTransfer.partialFile(new File(cache.getPath(url)));
        for (int i = 0; i < 200 && partial.exists(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(partial.exists());
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void aCancelWithoutExtrasIsAnswered() {
        // A CANCEL intent addressed to FileDownloader with no extras must still be answered with
        // CANCELLED.
        run(new Intent("com.mivorio.dev763908.app1072948.FileDownloader.action.CANCEL", null, context,
                FileDownloader.class));
        assertTrue(broadcasts.contains("CANCELLED"));
    }

    @Test
    public void aLegacyCacheFileIsMergedThenDeleted() throws IOException, InterruptedException {
        String url = base + "old.wav";
        // A cache map of the service's size, with one entry marked DOWNLOADED and flagged, written
        // to the app's files under a second name.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        legacy.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        legacy.setItemFlag(url, true);
        File legacyFile = context.getFileStreamPath("Audio625281_cache.dat");
        legacy.write(legacyFile);

        // Services started by the merge run here; the second file is removed on another thread,
        // hence the polling.
        cache.mergeAndDelete("Audio625281_cache.dat");
        runStartedServices();
        assertTrue(cache.isCached(url));
        for (int i = 0; i < 200 && legacyFile.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(legacyFile.exists());
        // With that file gone, a second merge must start no service.
        cache.mergeAndDelete("Audio625281_cache.dat");
        assertNull(shadowOf(context).getNextStartedService());
    }
}
