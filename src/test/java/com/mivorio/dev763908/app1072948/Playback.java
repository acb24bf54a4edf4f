/*
 * Builds one playback service the way a screen reaches it. First it resets the shadow media player
 * so that every source reports 1000 ms. It then registers a local receiver that sorts the
 * service's STATE_CHANGED, ERROR and POSITION_CHANGED broadcasts into three lists. Next it creates
 * the service with a START intent, takes the service object out of its binder, and gives it the
 * playlist expanded from screen 281's resource arrays. Tests then call play or send, which deliver
 * an intent through startCommand and run the main looper, and idle to let playback time pass.
 */
package com.mivorio.dev763908.app1072948;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A playback service as Android starts and binds it, holding screen 281's playlist. */
final class Playback<T extends AudioService> {

    final Context context = RuntimeEnvironment.getApplication();
    /** The STATE_CHANGED states received, in order. */
    final List<String> states = new ArrayList<>();
    /**
     * ERROR_MESSAGE extras of ERROR broadcasts, in order.
     */
    final List<String> errors = new ArrayList<>();
    /**
     * SEEK_POSITION extras of POSITION_CHANGED broadcasts, or -1 when a broadcast has none.
     */
    final List<Integer> positions = new ArrayList<>();
    final ServiceController<T> controller;
    final T service;
    final Playlist playlist;

    Playback(Class<T> serviceClass) {
        // the host's part: what a decoder would tell of each track, the same for every track
        ShadowMediaPlayer.resetStaticState();
        DataSource.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "ERROR", "POSITION_CHANGED"}) {
            filter.addAction(AudioService.BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(AudioService.EXTRA + "STATE"));
                } else if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA + "ERROR_MESSAGE"));
                } else {
                    positions.add(intent.getIntExtra(AudioService.EXTRA + "SEEK_POSITION", -1));
                }
            }
        }, filter);
        Intent start = new Intent(AudioService.ACTION + "START", null, context, serviceClass);
        controller = Robolectric.buildService(serviceClass, start).create();
        @SuppressWarnings("unchecked")
        T bound = (T) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        service = bound;
        Resources resources = context.getResources();
        playlist = new Playlist.PlaylistExpander("list", "Tracks").addTracks(
                resources.getStringArray(R.array.Audio625281_track_files),
                resources.getStringArray(R.array.Audio625281_track_titles),
                resources.getStringArray(R.array.Audio625281_track_descriptions),
                resources.getStringArray(R.array.Audio625281_track_types)).build();
        service.setPlaylist(playlist);
    }

    /** Sends the service this action, as a screen or the notification does. */
    Playback<T> send(Intent intent) {
        // Every action goes through the same controller with start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // A zero-length idle runs only the main looper tasks already due, so the action's
        // immediate effects are visible when send returns.
        idle(0);
        return this;
    }

    Playback<T> send(String action) {
        return send(new Intent(action, null, context, service.getClass()));
    }

    Playback<T> play(int track) {
        return send(new Intent(service.getPlayAction(), null, context, service.getClass())
                .putExtra(AudioService.EXTRA + "TRACK_INDEX", track));
    }

    /**
     * Moves the main looper's clock forward, running whatever falls due; this is how tracks reach
     * their 1000 ms end in the tests.
     */
    void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    ShadowMediaPlayer player() {
        // Only valid while the service holds a player controller; after stop that field is null.
        return shadowOf(service.controller.player);
    }

    /**
     * Throws if no state broadcast has arrived yet.
     */
    String last() {
        return states.get(states.size() - 1);
    }
}
