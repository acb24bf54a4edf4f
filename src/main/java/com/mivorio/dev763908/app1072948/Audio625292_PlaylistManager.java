/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. A load reads the header in
 * loadPlaylist, checks its age, then reads the body. An expand builds a larger playlist from the
 * static lastPlaylist plus four string-array resources. A save writes lastPlaylist. Each status
 * change goes through setStatus, which writes both the volatile field and shared preferences, so
 * readStatus and the is* helpers can query it from other components. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the live loader or expander.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625292_PlaylistManager extends IntentService {
    /**
     * ACTION_BASE prefixes every action and broadcast name and is also the shared-preferences file
     * name (STATUS_PREFS_NAME), so changing it hides any status already stored.
     */
    private static final String ACTION_BASE = "com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager";
    private static final String EXTRA_BASE = "com.mivorio.dev763908.app1072948.PlaylistManager";

    // Broadcast events
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";

    // Actions
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    // Broadcast event extras
    private static final String EXTRA_FILENAME = EXTRA_BASE
            + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+ ".extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_BASE + ".extra.STATUS";

    // Action extras
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    // Expansion parameters
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE+ ".extra.FILES_RES_ID";
    /**
     * Each *_RES_ID extra must name a string-array resource; the four arrays go together into
     * PlaylistExpander.addTracks, and a missing extra reads as 0.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+ ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+ ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+ ".extra.TRACK_TYPES_RES_ID";

    // If true, will indicate that the listener wants to save the
    // expanded playlist afterwards
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+ ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save; volatile so onStartCommand and onDestroy on the main
     * thread see the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared here, so once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String STATUS_PREFS_NAME = ACTION_BASE;

    private static final String STATUS_PREF = "STATUS";

    /**
     * Last playlist loaded or expanded by the service. Used to store the
     * intermediate playlist between a load and an expand call
     */
    private static Playlist lastPlaylist;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio625292_PlaylistManager() {
        super("Audio625292_PlaylistManager");
    }

    /**
     * Max age is set to 0, which loadPlaylist treats as no limit, so a stored playlist is accepted
     * however old it is; the one-day default applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                caller,
                Audio625292_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Loads the playlist stored under the specified filename. Returns null if it
     * could not be loaded or, when maxAgeMillisecs is positive, if it is older than that.
     *
     * @param filename
     * @param maxAgeMillisecs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before reading so a cancel arriving on the main thread can mark this
        // loader cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        try {
            if (loader != null) {
                long now = System.currentTimeMillis();
                // Only the header is read first, so the timestamp can be checked before the body
                // is read.
                loader.readHeader(this, filename);

                // A cancel leaves the status as LOADING for onHandleIntent to turn into
                // CANCELLED_LOADING; an interruption without a cancel becomes ERROR_LOADING and a
                // NOT_LOADED broadcast.
                if (loader.isCancelled() || loader.isInterrupted()) {
                    // Cancelled or error
                    result = null;
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: now 1,000,000 and timestamp 940,000 give an age of 60,000, which is
                    // fresh with a limit of 86,400,000 and stale with 30,000; a negative age from
                    // a future timestamp is stale unless the limit is zero or below.
                    long ageMillisecs = now - loader.timestamp;
                    boolean fresh = (maxAgeMillisecs <= 0)
                            || ((ageMillisecs >= 0)
                                && (ageMillisecs <= maxAgeMillisecs));

                    if (fresh) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);

                        // It was successfully loaded, but is too old
                        result = null;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status of the current operation
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts here as well as in isLoading, so during an expand both isSaving and
     * isLoading return true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action and broadcast name starts with this prefix, so receivers can match all of them
     * by it.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so they depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Inform current loader that we want to be cancelled, unless it is saving
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Inform current expander that we want to be cancelled, too
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;

                // A null or empty filename skips loading; the error broadcast then carries
                // ERROR_LOADING and a filename extra only if the filename is non-null.
                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check cancellation
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save current playlist for future expansions
                            lastPlaylist = loadedPlaylist;

                            // Add the filename and Playlist ID
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status extra tells receivers why nothing was returned, for example
                        // STALE for a too-old file or NOT_FOUND for a missing one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works only on the static lastPlaylist, so a load or setLastPlaylist must
                // come first; without one it reports ERROR_EXPANDING with no filename or id.
                final Playlist loadedPlaylist = lastPlaylist;

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    // Initialize the expander
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set the later save
                    // reports ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfter = ((!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist result = null;

                    // A cancel seen here returns before any resources are read or an expander is
                    // created.
                    if (cancelled) {
                        // Report the cancellation without expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building so onStartCommand or onDestroy
                            // can cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not name a string-array resource.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the id, title and these metadata
                                // fields of the loaded one.
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;

                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check cancellation
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to the service
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the expanded playlist as the current one
                            lastPlaylist = result;

                            // Add the expanded Playlist ID
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast and sets its own SAVING, SAVED or ERROR_SAVING status.
                            if (saveAfter) {
                                savePlaylist(result, filename);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Whatever lastPlaylist holds is written; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, onStartCommand deals with cancellation
            }
        }
    }

    /**
     * If service is being cancelled, sets a flag so the current operation also knows
     * about it and informs loader and/or expander about the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service, which leads to onDestroy cancelling any loader or
            // expander still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored preference in step; broadcastError reads the field, so
     * callers set the status before reporting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF, status);
    }

    /**
     * Saves the specified playlist under the indicated filename. Also notifies
     * about the result via one of the broadcast events:
     * <ul>
     *     <li>{@link Audio625292_PlaylistManager#BROADCAST_PLAYLIST_SAVED} - playlist saved successfully</li>
     *     <li>{@link Audio625292_PlaylistManager#BROADCAST_ERROR} - error saving playlist</li>
     * </ul>
     *
     * @param playlistToSave
     * @param filename
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = false;
        boolean saved = false;

        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            error = true;
        }
        else {
            // Setting SAVING here keeps onDestroy from cancelling the write that follows.
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader wrapping the playlist, so a cancel issued during
            // the save targets this writer.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                        loader.write(this, filename);
                        saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPref(String preferenceKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step begins.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is the current field value, so it reflects the latest setStatus call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the last loaded low-level playlist object
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Records the specified {@link Playlist} as being the last loaded one.
     * @param loadedPlaylist
     */
    static void setLastPlaylist(Playlist loadedPlaylist) {
        lastPlaylist = loadedPlaylist;
    }
}
