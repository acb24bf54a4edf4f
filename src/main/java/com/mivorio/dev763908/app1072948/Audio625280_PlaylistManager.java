/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles queued
 * intents one at a time. The outcome of each step is written to a volatile status field and also
 * to SharedPreferences under "STATUS", so that static helpers such as getStatus and isExpanding
 * can answer without a service instance. Results go out as local broadcasts whose action names
 * share getActionPrefix(). The static currentPlaylist holds the playlist that a load sets and that
 * an expand reads and replaces. CANCEL is handled in onStartCommand on the calling thread, so it
 * can mark the running loader or expander cancelled while the worker is still busy.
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

public class Audio625280_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and can be read by callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads and writes the same fields on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Change this only through setStatus, so that the persisted copy read by getStatus stays in
     * step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing here sets this back to false, so after a CANCEL every later LOAD or EXPAND in this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio625280_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use its default of 86400000 ms, which is 24 hours.
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The header is read first, so a cancel or a stale timestamp is caught before the body is
     * read. Returns null on cancel or interrupt (the status is left at LOADING), on a stale file
     * (STALE), on a missing file (NOT_FOUND) and on other I/O errors (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before the header read, so the age does not include how long
                // that read takes.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isInterrupted()) {
                    long age = now - this.loader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    // For example, with a max age of 86400000 and a timestamp 90000000 ms old, the
                    // age is over the limit, so the status becomes STALE and the method returns
                    // null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service hears about the playlist here, before onHandleIntent
                    // replaces currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus and returns UNKNOWN when the key is missing.
     * Because writeStatus stores name(), valueOf gets back the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences readPrefs = cw.getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625280.PlaylistManager", MODE_PRIVATE);
        if (readPrefs != null && readPrefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(readPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev763908.app1072948.Audio625280.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
     * broadcast. An IOException during the write falls through to that same path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Replacing loader means onDestroy and CANCEL act on the save writer from here on,
                // not on any earlier load.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                    return;
                }
                this.loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Call this before broadcastError, because that method reads this.status for its STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences writePrefs = getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625280.PlaylistManager", MODE_PRIVATE);
        if (writePrefs != null) {
            SharedPreferences.Editor editor = writePrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries the current status, for example CANCELLED_LOADING or
        // ERROR_EXPANDING. The file name and playlist id extras are added only when they are
        // non-null.
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status rather than the field, so they work
     * from any ContextWrapper, with or without a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio625280_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio625280_PlaylistManager");
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and it is set only here.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled unless the status is SAVING, so a
        // save in progress is not marked cancelled by destruction.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isSaving() || this.loader.isLoading())) {
            this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the file name is checked, so isLoadingOrExpanding reports
                // true for the whole time this intent is handled.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
                long lastSavedMaxAgeMillis = intent.getLongExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, lastSavedMaxAgeMillis);
                    // Cancellation takes priority over the result: even a loaded playlist is
                    // dropped as CANCELLED_LOADING. The expander check covers an expander left
                    // behind by an earlier EXPAND in this instance.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    } else {
                        // A null playlist without a cancel is reported with its status: STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
                        // interrupted.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expanding builds a new playlist from the current one's metadata plus tracks
                // taken from four parallel string-array resources. The resource ids default to 0
                // when their extras are absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if (original != null) {
                    String originalId = original.id;
                    Playlist expanded = null;
                    int filesArrayId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
                    // Only an empty file name turns saving off here. A null name passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If a CANCEL arrived before this point, it stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (this.expander != null) {
                                String[] filenames = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                this.expander.description = original.description;
                                this.expander.imageUrl = original.imageUrl;
                                this.expander.author = original.author;
                                this.expander.link = original.link;
                                expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that happened during expansion overrides any built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist, before
                        // currentPlaylist is swapped for the expanded one.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving after expansion changes the status from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING, so EXPANDED is not the final persisted
                        // status.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, then saves whatever currentPlaylist is at this
                // moment.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME"));
            } else {
                // CANCEL needs no work here because onStartCommand already acted on it when the
                // intent arrived.
                if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                }
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is true only for a non-null CANCEL intent. Flags are set on the calling thread so
        // that a worker already inside loadPlaylist or addTracks can see them.
        if (!(intent == null || !(getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on to IntentService, so it also reaches onHandleIntent
        // later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
