/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. A load reads the file header first and reads the full playlist only if the header's
 * timestamp is within the requested maximum age. The result goes into the static loadedPlaylist,
 * which later expand and save requests work on, so a load must come first. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, where other components read it through the
 * static helpers. Outcomes go out as local broadcasts. A cancel request is handled in
 * onStartCommand so it can take effect while another request is running.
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

/**
 * Background processor for loading, expanding and saving {@link Playlist Playlists}.
 */
public class Audio625298_PlaylistManager extends IntentService
{
    /**
     * Intent actions that select the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name, and the *_RES_ID extras are string-array resource ids used by expand.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Local broadcast actions for results; every failure path uses BROADCAST_ERROR, except a load
     * that returns no playlist, which sends BROADCAST_PLAYLIST_NOT_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * handled by a later instance, and for getLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set by a cancel request, this stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value written to SharedPreferences by setStatus, so onDestroy and broadcasts can
     * read it without a preference lookup.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // -------------------------------------------------------------------------
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(Audio625298_PlaylistManager.ACTION_LOAD, null, context,
                Audio625298_PlaylistManager.class);

        intent.putExtra(Audio625298_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check off in loadPlaylist, so a playlist built with
        // this intent loads however old it is.
        intent.putExtra(Audio625298_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    // -------------------------------------------------------------------------

    /** Constructs a <code>PlaylistManager</code> object. */
    public Audio625298_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Audio625298_PlaylistManager");
    }

    // -------------------------------------------------------------------------
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // A new loader is made for each load and stored in the field so onStartCommand or
        // onDestroy can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before the header is read, so slow I/O does not make the
                // playlist look older.
                long current = System.currentTimeMillis();
                loader.readHeader(this, filename);

                // If a cancel arrived during readHeader, the body is not read and the method
                // returns null without setting a status; onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isInterrupted())
                {
                    // Check max age, if one has been set
                    long age = current - loader.timestamp;

                    // A negative age means the header timestamp is in the future, and such a
                    // playlist counts as stale. Example: the timestamp is 1000 ms old and maxAge
                    // is 500, so age 1000 > 500 gives STALE and a null return; with maxAge 0 the
                    // same file loads.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other I/O errors, so receivers of the
                // not-loaded broadcast can tell NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // -------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here, before any onHandleIntent call, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // -------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Do not cancel the loader while the playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            // Marking the state is how a running read or write is told to stop; the loader's own
            // checks end the work.
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expander from an expand request in this instance is cancelled only if it has not
        // finished.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 86,400,000 ms, 24 hours; buildLoadIntent always
                // sets 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The expander is checked too, because a cancelled expander left over from an
                    // earlier expand in this instance also marks the load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Not loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
                        // receivers why nothing loaded.
                        broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getLoadedPlaylist sees it.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load, expand or
                // setLoadedPlaylist; if there is none, the else branch reports ERROR_EXPANDING
                // with no ids.
                Playlist playlist = loadedPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Resource ids default to 0 when the request omits them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the request here, before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // A new expander starts from the loaded playlist's id and title; the
                            // metadata below is copied over so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeIds = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                // The four arrays are passed in the same order they were read, so
                                // entries at the same index describe one track.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeIds).build();
                            }
                        }
                    }

                    // This catches a cancel that arrived while addTracks or build was running.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before loadedPlaylist is replaced and the
                            // expanded broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later
                                // ACTION_SAVE writes the expanded tracks.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving runs on the same worker thread after the expanded broadcast,
                            // so receivers learn of the expansion before the save result.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; savePlaylist sets the status
                // again and reports an error if there is no playlist or no filename.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Process in onStartCommand()
            }
        }
    }

    // -------------------------------------------------------------------------
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Any of these inputs ends the save before a loader is made, so the loader field keeps its
        // previous value.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader replaces the field, so a cancel during the write targets it.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    // SAVED is set and broadcast only after the write returns without an
                    // IOException.
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    // -------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audio625298_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread, so the flag and cancel calls reach the running request at once.
                cancelled = true;

                if (loader != null)
                {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so a broadcast sent after this call carries the new status.
        status = newStatus;
        // commit writes the preference synchronously, so readStatus in another component sees the
        // new status as soon as this returns.
        saveStatusPref("STATUS", newStatus);
    }

    // -------------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included. Filename and playlist id are added only when known,
        // so receivers must allow for either being missing.
        broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    // -------------------------------------------------------------------------
    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio625298_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // -------------------------------------------------------------------------
    private void saveStatusPref(String key, PlaylistStatus status)
    {
        // The same preference file name is used in readStatus; the two must match for status to be
        // shared.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    // -------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // The stored string is a PlaylistStatus name written by saveStatusPref and is mapped
            // back with valueOf.
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    // -------------------------------------------------------------------------
    static Playlist getLoadedPlaylist()
    {
        // Returns the static playlist, which may be null before any load or after
        // setLoadedPlaylist(null).
        return loadedPlaylist;
    }

    // -------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // These checks read the stored status rather than the status field, so they work from any
        // context without a service instance.
        PlaylistStatus readStatus = Audio625298_PlaylistManager.readStatus(context);

        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    // -------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus readStatus = Audio625298_PlaylistManager.readStatus(context);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    // -------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus readStatus = Audio625298_PlaylistManager.readStatus(context);

        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    // -------------------------------------------------------------------------
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Replaces the playlist that later expand and save requests use.
        loadedPlaylist = playlist;
    }

    // -------------------------------------------------------------------------
    public static String getPrefix()
    {
        // This matches the start of the action and broadcast strings above and the preference file
        // name followed by a dot.
        return "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.";
    }

    // -------------------------------------------------------------------------
}
