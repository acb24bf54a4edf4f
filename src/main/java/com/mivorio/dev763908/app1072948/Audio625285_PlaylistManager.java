/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome as a local broadcast. Each request moves a PlaylistStatus that is kept both
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isXxx helpers. A cancel request is caught in onStartCommand on the main
 * thread before it is queued; it sets flags on the current loader and expander, which the worker
 * checks after each step. A loaded or expanded playlist is stored in the static sharedPlaylist,
 * which later expand and save requests take as their input, so those requests depend on an earlier
 * load or setSharedPlaylist call.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio625285_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; written by the loaded and expanded broadcasts
     * and by setSharedPlaylist, and read by the expand and save requests.
     */
    private static Playlist sharedPlaylist;

    /**
     * Extra keys use this prefix, which differs from getActionPrefix(), so receivers must use
     * these exact constants rather than build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev763908.app1072948.PlaylistManager.";

    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies only when a load
     * intent has no max-age extra; buildLoadIntent always sends 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and checked by the worker before it reports a load or starts an
     * expand.
     */
    private volatile boolean cancelled;

    public Audio625285_PlaylistManager() {
        super("Audio625285_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev763908.app1072948.Audio625285.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAge > 0.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Create intent to load playlist
        Intent intent = new Intent(Audio625285_PlaylistManager.ACTION_LOAD, null,
                context, Audio625285_PlaylistManager.class);
        intent.putExtra(Audio625285_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio625285_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L); // No age limit
        return intent;
    }

    /**
     * Uses the action prefix without its trailing dot as the preferences file name, the same name
     * saveStatus writes to. Returns UNKNOWN when the key is absent; otherwise the stored enum name
     * is parsed back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio625285_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Reflects the last persisted status, which setStatus writes on every transition.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Read playlist status from preferences
        PlaylistStatus status = Audio625285_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Read playlist status from preferences
        PlaylistStatus status = Audio625285_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Read playlist status from preferences
        PlaylistStatus status = Audio625285_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is left alone, so an in-progress write isn't marked
     * cancelled. Otherwise a loader that is still loading or saving is marked CANCELLED, and an
     * expander that is pending or running is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader unless it is saving
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel expanding
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn, so only one load, expand or save
     * runs at a time. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio625285_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see the request
                // at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio625285_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Audio625285_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio625285_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null filename sends an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist has already set the status (STALE, FRESH, NOT_FOUND or
                    // ERROR_LOADING). A null result is broadcast as not-loaded and carries that
                    // status name.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Loading may have been cancelled on another thread
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // A cancelled load is reported as an error with CANCELLED_LOADING, even if
                        // a playlist was already read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (Audio625285_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static is copied once into a local so that a concurrent setSharedPlaylist
                // can't change the base halfway through an expand.
                final Playlist playlistBase = sharedPlaylist;
                if (playlistBase == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistBaseId = playlistBase.id;
                // All four resource ids must be supplied; with the default 0, getStringArray
                // throws Resources.NotFoundException, and nothing here catches it.
                int filesResId = intent.getIntExtra(Audio625285_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio625285_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio625285_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio625285_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio625285_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename disables the save. A null filename with the flag set
                // still reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(Audio625285_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (!this.cancelled) {
                    if (playlistBase != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before addTracks runs, so a
                            // cancel arriving on the main thread can reach it during the long
                            // build.
                            this.expander = new Playlist.PlaylistExpander(playlistBase.id, playlistBase.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The id and title come through the constructor; the remaining
                                // metadata is copied here so the expanded playlist keeps the
                                // base's details.
                                this.expander.description = playlistBase.description;
                                this.expander.author = playlistBase.author;
                                this.expander.imageUrl = playlistBase.imageUrl;
                                this.expander.link = playlistBase.link;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBase.id);
                    return;
                }

                // A cancelled expander takes precedence over any playlist it managed to build.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBaseId);
                } else if (expanded != null) {
                    // EXPANDED is set before AudioService and receivers are told.
                    // broadcastPlaylistExpanded also replaces sharedPlaylist with the expanded
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);

                    if (saveAfter)  {
                        // Runs in the same worker call, after the expanded broadcast, so the
                        // status then moves on to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistBaseId);
                }

            } else if (Audio625285_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(Audio625285_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (Audio625285_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that is
     * already running on the worker. The cancel intent is still queued, and onHandleIntent ignores
     * it. stopSelf() then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio625285_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads only the header first so the timestamp can be checked before the full read. Example:
     * with maxAge 86,400,000 and an age of 90,000,000, the status becomes STALE and null is
     * returned. A negative age (timestamp in the future) is also stale. If the load is cancelled
     * or interrupted after the header, the status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the header read, so the time spent reading doesn't count toward the
                // age.
                long startMillis = System.currentTimeMillis();

                loader.readHeader(this, filename);

                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    long age = startMillis  - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old, ignore it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping this playlist, so a cancel or onDestroy
            // acts on the save rather than on an earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the fall-through below. A null playlist, a null or empty
                    // filename, or an IOException all end in ERROR_SAVING with an error broadcast.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Should not get to here if saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory copy used by onDestroy and the broadcasts, and the persisted copy used
     * by readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio625285_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published to the static before the broadcast, since the intent
            // carries only its id and receivers fetch it with getSharedPlaylist.
            Audio625285_PlaylistManager.setSharedPlaylist(playlist);
            intent.putExtra(Audio625285_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio625285_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio625285_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio625285_PlaylistManager.setSharedPlaylist(playlist);
            intent.putExtra(Audio625285_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio625285_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio625285_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio625285_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE apart from NOT_FOUND or ERROR_LOADING.
        intent.putExtra(Audio625285_PlaylistManager.EXTRA_STATUS, this.status.name());
        intent.putExtra(Audio625285_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio625285_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio625285_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio625285_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio625285_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the status is on disk before the next step or broadcast.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
