package com.mivorio.dev763908.app1072948;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part, which Robolectric leaves to its user: what a decoder would tell of each real
 * audio file (its length and tags, read from the file), mounted storage, binding the playback
 * service, and delivering the intents that the app starts services with, one after another.
 */
final class Phone {

    /** Where the stub's tracks are: the settings stub.host and stub.port. */
    static final String STUB = "http://" + System.getProperty("stub.host", "127.0.0.1") + ":"
            + Integer.getInteger("stub.port", 8765);
    /** How long the stub streams to a listener. */
    private static final int STREAM_MILLIS = 10 * 60 * 1000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    /**
     * Started services are kept by class, so a later intent reaches the same instance, as on a
     * device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Each start gets a new id, counted across all services.
     */
    private int startId;

    Phone() throws IOException {
        Map<Long, String> assets = new HashMap<>();
        for (String name : app.getAssets().list("audio")) {
            try (AssetFileDescriptor asset = app.getAssets().openFd("audio/" + name)) {
                // The shadow knows an opened asset only by its start offset. Mapping the offset
                // back to the asset name lets the transform below yield the source that describe
                // registered.
                assets.put(asset.getStartOffset(), "asset:audio/" + name);
            }
            byte[] wav;
            try (InputStream in = app.getAssets().open("audio/" + name)) {
                wav = in.readAllBytes();
            }
            // Each asset is described both as an asset and as the stub's copy under /audio/, since
            // the downloaded tracks point there.
            for (String source : new String[] {"asset:audio/" + name, STUB + "/audio/" + name}) {
                describe(DataSource.toDataSource(source), wav);
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, fd + ":" + offset));
        // The stream is ten minutes long (600000 ms), so no test lasts long enough to see it
        // complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STUB + "/stream"),
                new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background work runs when started, its results come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class, audio);
        // Binding gives this same instance's binder, so bound screens and delivered intents share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
    }

    /** A WAV file's length, from its byte rate and data size, and the tags of its INFO list. */
    private static void describe(DataSource source, byte[] wav) {
        ByteBuffer file = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The byte rate sits at offset 28 only when fmt is the first chunk after the 12-byte RIFF
        // header.
        int byteRate = file.getInt(28);
        // Each chunk is an 8-byte header plus its data padded to an even size, (size + 1) & ~1. A
        // chunk of size 5 at 12 is followed by one at 12 + 8 + 6 = 26.
        for (int chunk = 12; chunk + 8 <= wav.length; chunk += 8 + ((file.getInt(chunk + 4) + 1) & ~1)) {
            String id = new String(wav, chunk, 4, StandardCharsets.US_ASCII);
            int size = file.getInt(chunk + 4);
            if (id.equals("data")) {
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(
                        (int) (size * 1000L / byteRate), 0));
            } else if (id.equals("LIST")) {
                // Tags start 12 bytes in, after the LIST header and its 4-byte list type. They end
                // with the LIST chunk's data.
                for (int tag = chunk + 12; tag + 8 <= chunk + 8 + size; tag += 8 + ((file.getInt(tag + 4) + 1) & ~1)) {
                    String value = new String(wav, tag + 8, file.getInt(tag + 4), StandardCharsets.UTF_8)
                            .replace("\0", "");
                    Integer key = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
                            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR)
                            .get(new String(wav, tag, 4, StandardCharsets.US_ASCII));
                    // Tags with no matching retriever key are skipped.
                    if (key != null) {
                        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
                    }
                }
            }
        }
    }

    /**
     * Lets the phone run: the main looper and the services' loopers, each started service given
     * its intent, until nothing is left to do.
     */
    void idle() {
        // At most 1000 rounds, so services that keep starting each other cannot hang a test.
        for (int round = 0; round < 1000; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // No intent is pending, but posted work may still start more services, so another
                // round runs until the main looper is idle.
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                continue;
            }
            deliver(intent);
        }
    }

    /** Lets this much of the phone's time pass, with its work done along the way. */
    void idle(long milliseconds) {
        idle();
        // Time moves in 100 ms steps with all work done between steps. A span that is not a
        // multiple of 100 is rounded up, so 250 runs as 300.
        for (long passed = 0; passed < milliseconds; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(service);
            if (controller == null) {
                // A service that is not yet running is created with the intent, as Android does.
                controller = Robolectric.buildService(service, intent).create();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // An IntentService works on its own looper. That looper is run until the work is done,
            // then the service is destroyed and not kept, so its next intent creates a new one.
            if (controller.get() instanceof IntentService) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
                controller.destroy();
            } else {
                running.put(service, controller);
            }
        } catch (ClassNotFoundException e) {
            // Every started component must be a class in this program.
            throw new IllegalStateException(e);
        }
    }
}
