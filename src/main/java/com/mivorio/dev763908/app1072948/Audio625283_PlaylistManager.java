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
 * An IntentService that handles load, expand and save requests one at a time on its worker thread,
 * except cancel, which is acted on at once in onStartCommand. Results go out as local broadcasts,
 * and the status is kept in shared preferences so other components can read it.
 */
public class Audio625283_PlaylistManager extends IntentService {
    
    // Prefixes of the actions and extras used by the playlist manager.
    private static final String ACTION_PREFIX
        = "com.mivorio.dev763908.app1072948.Audio625283.PlaylistManager.";
    private static final String EXTRA_PREFIX
    		= "com.mivorio.dev763908.app1072948.PlaylistManager.";
    
    // Name of the shared preferences file holding the status.
    private static final String PREFERENCES_NAME
        = "com.mivorio.dev763908.app1072948.Audio625283.PlaylistManager";
    
    // For load operations, EXTRA_FILENAME specifies the name of the
    // file to load. For expand operations, EXTRA_FILENAME is the
    // filename to save the expanded playlist as.
    private static final String EXTRA_FILENAME 
    		= EXTRA_PREFIX + "extra.FILENAME";
    
    // The most recently loaded or expanded playlist.
    private static Playlist currentPlaylist = null;
    
    // The most recent status from the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set when a cancel request has been received.
    private volatile boolean cancelled;
    
    // The playlist loader currently in use, or null if none.
    private volatile Playlist.PlaylistLoader loader;
    
    // The playlist expander currently in use, or null if none.
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * The local broadcast manager we use to send results to the activity.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Creates a new playlist manager.
     */
    public Audio625283_PlaylistManager() {
        super("Audio625283_PlaylistManager");
    }
    
    /**
     * Creates an Intent to load a playlist from the specified file.
     *
     * @param context     A context.
     * @param filename    The name of the playlist file.
     *
     * @return An Intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_PREFIX + "action.LOAD", 
                null, context, Audio625283_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check, so a load started here never reports
        // STALE. An intent without this extra gets one day as its default instead.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
    
    /**
     * Loads a playlist from the specified file.
     *
     * @param filename   The name of the playlist file.
     * @param maxAgeMillisecs  The maximum age, in milliseconds, for the
     *                         playlist file contents. Stale files are not
     *                         loaded. A value of zero means to not check
     *                         the age.
     *
     * @return The Playlist built from the file, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Don't proceed if the playlist loader wasn't created
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        
        try {
            // The time is read before the load so the age check measures against the moment the
            // request began, not the time after a slow read.
            long timeBeforeCheck = System.currentTimeMillis();
            loader.readHeader(this, filename);
            
            // A cancelled or failed load returns without setting a status, so the LOADING status
            // set by the caller is left in place.
            if (loader.isCancelled() || loader.isInterrupted())
                return playlist;
            
            // Check whether the playlist file is older than the max age.
            long fileAge = timeBeforeCheck - loader.timestamp;
            // A negative age means the file is dated in the future, and that is treated as stale
            // too. For example, with a max age of 86400000 and a file written 90000000 ms before
            // the check, the file is reported as STALE.
            if (maxAgeMillisecs > 0
            		&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            
            // The service receives the playlist before the caller checks for cancellation, so a
            // cancel that arrives late can still leave the playlist set there.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }		
        
        return playlist;
    }
    
    /**
     * Gets the current status of the playlist manager.
     *
     * @param contextWrapper  A context wrapper.
     *
     * @return The playlist manager's current status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
        		PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws if the stored name matches no constant, so renaming a
                // PlaylistStatus constant breaks reads of a status already saved under the old
                // name.
                status = PlaylistStatus.valueOf(
                		preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    /**
     * Sets the current status of the playlist manager and saves it
     * persistently in the shared preferences.
     *
     * @param status  The new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    /**
     * Saves a status of the playlist manager persistently in the
     * shared preferences.
     *
     * @param key     The key in the preferences file.
     * @param status  The status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = 
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it, and readers of getStatus see it then.
                editor.commit();
            }
        }
    }
    
    /**
     * Gets a transient reference to the current playlist. This could change
     * even as the caller is using it, for example when a different playlist
     * is loaded.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     *
     * @param playlist  The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist under the specified file name.
     *
     * @param playlist  The playlist to save.
     * @param fileName  The name of the file under which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced here, so a cancel received during the save acts on this instance.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        try {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Broadcasts a result intent that the specified playlist was saved by the
     * playlist manager service.
     *
     * @param fileName  The name of the file under which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        
        // The broadcasts use LocalBroadcastManager, so they reach only receivers in this process.
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Broadcasts an error result intent from the playlist manager with
     * the current status.
     *
     * @param fileName    The name of the file if the error relates to a
     *                    specific file, or null.
     * @param playlistId  The ID of the playlist if the error relates to
     *                    a specific playlist, or null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so setStatus must be called before this method for the
        // broadcast to carry the current error.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        
        localBroadcastManager.sendBroadcast(intent);
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, and also as saving in isSaving, because an expand may be
        // followed by a save.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone, so a destroy does not mark an unfinished save as
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving())
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Handles the requests to load, expand, save and cancel playlists.
     *
     * @param intent   The request. For an expand request, the intent
     *                 specifies the resources from which to expand the
     *                 current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        
        final String action = intent.getAction();

        Playlist playlist;
        
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String fileName
            = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default max age is one day (86400000 ms). Load intents
            // from createLoadIntent always pass 0.
            long maxAgeMillisecs
            = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                            86400000L);
            
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            
            playlist = loadPlaylist(fileName, maxAgeMillisecs);
            
            // A cancel may come in through onStartCommand while loadPlaylist runs, so every cancel
            // flag is checked before any success broadcast goes out.
            if (cancelled || (loader != null
            				  && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(ACTION_PREFIX
                    		+ "broadcast.PLAYLIST_LOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The static current playlist is replaced only when the load succeeds. A
                    // failed load leaves the earlier one in place.
                    currentPlaylist = playlist;
                    
                    notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                    notifyIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                    		                    playlist.id);
                    
                    localBroadcastManager.sendBroadcast(notifyIntent);
                }
            } else {
                // The playlist was not loaded, so broadcast the status.
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(ACTION_PREFIX
                + "broadcast.PLAYLIST_NOT_LOADED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whichever value loadPlaylist set last: STALE, NOT_FOUND or
                // ERROR_LOADING. If the load failed without setting a status, it is still LOADING.
                notifyIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",
                                               status.name());
                notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                
                localBroadcastManager.sendBroadcast(notifyIntent);
            }
        }
        
        else if ((ACTION_PREFIX + "action.EXPAND")
                .equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            // The playlist is copied into a local variable because the static field may be
            // replaced while this expand runs.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            
            int filesResourceId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this check. With the save flag set, the save is still
            // requested, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(fileName)) && 
                    intent.getBooleanExtra(
                        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
            
            playlist = null;

            // If the cancel arrived before this request was handled, no expander is built and
            // the request ends after the cancelled status is broadcast.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else {
                if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.title);
                        
                        if (expander != null) {
                            // Resource IDs default to 0 when the extra is missing. getStringArray
                            // throws for an ID that is not found.
                            String[] files 
                                = resources.getStringArray(filesResourceId);
                            String[] titles
                                = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResourceId);
                            
                            // Initialize the playlist expander with the
                            // field category directives from the source
                            // playlist.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author =
                                    sourcePlaylist.author;
                            expander.link =
                                    sourcePlaylist.link;
                            
                            playlist = expander.addTracks(files, titles, 
                                    descriptions, trackTypes).build();
                        }
                    }
                }
            }
            
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // The service is notified with the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(ACTION_PREFIX
                    		+ "broadcast.PLAYLIST_EXPANDED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    currentPlaylist = playlist;
                    
                    notifyIntent.putExtra(
                    		EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                    
                    localBroadcastManager.sendBroadcast(notifyIntent);
                }
                
                if (saveAfterExpanding) {
                    // Note that savePlaylist will broadcast the
                    // PLAYLIST_SAVED result.
                    savePlaylist(playlist, fileName);	
                }
            }
            else {
                // There was an error expanding the playlist, so broadcast an
                // error status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } 
        
        else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Note that savePlaylist will broadcast the PLAYLIST_SAVED
            // broadcast or change the status if an error occurs.
            savePlaylist(currentPlaylist, fileName);	
        }
        
        else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // There is nothing to do here. The onStartCommand method
            // handles cancel requests.
        }
    }
    
    /**
     * Handles cancel requests as soon as they arrive, before the queued
     * requests are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // This runs on the main thread as soon as the cancel arrives. The volatile fields
                // let the worker thread see the flag and the cancelled helpers while a request is
                // in progress.
                cancelled = true;
                
                if (loader != null)
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // The service is stopped right away, so requests still queued behind the current
                // one are dropped.
                stopSelf();
            }
        }
    	// The cancel intent still goes to the queue, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
