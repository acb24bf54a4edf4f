/*
 * Runs the same five tests against each of twenty PlaylistManager services, one per screen. Each
 * is found by class name and addressed through its own prefix for actions and broadcasts. Before
 * each test a receiver records every loaded, not-loaded, expanded, saved and error broadcast as
 * its short name plus STATUS, and the manager is created fresh. Tests start the manager with
 * intents and drain all loopers, then compare the recorded broadcasts with the playlist read or
 * set through the manager's static methods, reached by reflection. Saved files land in the app's
 * files directory and are read back by LOAD.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each PlaylistManager, started by intents as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share this one prefix across all managers, while actions and broadcasts use the
     * screen's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Each number n gives the class Audio6252n_PlaylistManager and the prefix
        // "com.mivorio.dev763908.app1072948.Audio6252n.PlaylistManager."; for 78 that is
        // Audio625278_PlaylistManager.
        for (int screen : new int[] {78, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97, 98, 99}) {
            managers.add(new Object[] {"Audio6252" + screen + "_PlaylistManager",
                    "com.mivorio.dev763908.app1072948.Audio6252" + screen + ".PlaylistManager."});
        }
        return managers;
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast received: its action after the prefix, then its STATUS extra if any. */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<? extends Service> controller;

    public PlaylistManagerTest(String manager, String prefix) throws ClassNotFoundException {
        // The class is looked up in the test's own package, and a name that does not resolve fails
        // the constructor with ClassNotFoundException.
        this.manager = Class.forName(getClass().getPackage().getName() + "." + manager).asSubclass(Service.class);
        this.prefix = prefix;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, the action prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "STALE" is recorded as "PLAYLIST_NOT_LOADED STALE", and a broadcast without
                // STATUS is recorded as its name alone.
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Created after the receiver is registered, so no broadcast sent during creation is
        // missed.
        controller = Robolectric.buildService(manager).create();
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the manager with these intents and waits until it has handled them. */
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            // Every intent is started, each with start id 1, before any looper runs, so later
            // intents are already waiting when the first is handled; the cancel test depends on
            // this.
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is idled last again so that broadcasts posted while the other loopers
        // ran are delivered to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object playlistMethod(String prefix, Object... arguments) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            // A method matches by being static, by its name prefix and by its argument count. With
            // one argument its parameter must be a Playlist, as in set; with none it must return a
            // Playlist, as in get. The first match in getDeclaredMethods order is used.
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith(prefix)
                    && method.getParameterCount() == arguments.length
                    && (arguments.length == 1 ? method.getParameterTypes()[0] : method.getReturnType()) == Playlist.class) {
                method.setAccessible(true);
                return method.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(prefix + " of a playlist in " + manager);
    }

    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // One line per track, url|title|description|streamType, so two playlists compare by
            // these four fields and their order.
            text.append(item.url).append('|').append(item.title).append('|').append(item.description)
                    .append('|').append(item.streamType).append('\n');
        }
        return text.toString();
    }

    private void expandAndSave(String filename) throws Exception {
        // The manager's playlist is first set empty, so after EXPAND it holds only the array
        // tracks.
        playlistMethod("set", new Playlist.PlaylistExpander("list", "Tracks").build());
        // One intent expands from the four resource arrays of screen 281 and also saves to the
        // file, which is expected to broadcast PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        start(intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625281_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625281_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625281_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625281_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandBuildsTheArraysTracksSavesAndLoadsThemBack() throws Exception {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // An audio service holding an empty playlist is created too, and the test expects
        // expanding to hand the same tracks to it.
        audio.get().setPlaylist(new Playlist.PlaylistExpander("list", "Tracks").build());
        expandAndSave("list.json");
        Playlist expanded = (Playlist) playlistMethod("get");
        assertEquals(tracks(expanded), tracks(audio.get().getPlaylist()));
        audio.destroy();
        // The stream types read back in upper case, and the remote and live urls carry the stub
        // address from the arrays.
        assertEquals("tone_a.wav|Tone A|A at 440 Hz, one second|ASSET\n"
                + "tone_e.wav|Tone E|E at 660 Hz|ASSET\n"
                + "http://127.0.0.1:8765/audio/tone_a.wav|Remote tone|The A tone, downloaded|DOWNLOAD\n"
                + "http://127.0.0.1:8765/stream|Live radio|A live stream|LIVE\n", tracks(expanded));

        // The playlist is replaced by another empty one, so the get after LOAD shows only what the
        // file restored.
        playlistMethod("set", new Playlist.PlaylistExpander("other", "Other").build());
        start(intent("LOAD", "list.json"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        assertEquals(tracks(expanded), tracks((Playlist) playlistMethod("get")));
        // The preferences file is named after the prefix without its trailing dot, and the load is
        // expected to leave STATUS there as FRESH.
        assertEquals("FRESH", context.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void loadTellsAMissingFileFromAStaleOne() throws Exception {
        // Loading a missing file first writes nothing; its NOT_FOUND broadcast is cleared below
        // together with the save's broadcasts.
        start(intent("LOAD", "missing.json"));
        expandAndSave("old.json");
        File saved = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The timestamp is set back 60 s, so a maximum age of 30000 ms rejects the file as STALE
        // while 90000 ms accepts it.
        Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 60000)
                .toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        start(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L),
                intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 90000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        start(intent("LOAD", "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
    }

    @Test
    public void cancelStopsTheLoadsAndExpansionsThatFollow() throws Exception {
        expandAndSave("list.json");
        broadcasts.clear();
        // CANCEL is expected to cut short both the LOAD queued with it and the later EXPAND. Each
        // is expected to report its own cancelled error instead of its playlist broadcast.
        start(intent("CANCEL", null), intent("LOAD", "list.json"));
        expandAndSave("list.json");
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
    }

    @Test
    public void saveWithoutAFileNameIsAnError() throws Exception {
        playlistMethod("set", new Playlist.PlaylistExpander("list", "Tracks").build());
        // A SAVE with a null file name is expected to give exactly one ERROR_SAVING.
        start(intent("SAVE", null));
        assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts);
    }
}
