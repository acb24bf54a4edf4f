/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads the file header first, and reads the
 * full playlist only if its timestamp is within the requested age. An expand rebuilds the current
 * playlist from four string-array resources and may then save the result, while a save writes the
 * current playlist to a file. The last loaded or expanded playlist lives in a static field, so it
 * outlives this service instance and is the input for later expand and save requests. Every status
 * change is kept both in a volatile field and in private shared preferences, which the static
 * readStatus helpers let other components query. Cancel requests are caught in onStartCommand on
 * the main thread, so they can flag the running loader or expander instead of waiting in the
 * queue.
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

public class Audio625290_PlaylistManager extends IntentService {

	// Load/save/expand/cancel playlist actions
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Load/save/expand playlist reply broadcasts
    public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for invalid input, cancellation and failed saves or expansions; EXTRA_STATUS tells
     * these apart, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID is present only when the handler knows
     * it.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    // Playlist loading parameters and reply extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
    
    // Playlist expanding parameters
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Playlist saving parameters
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Latest status of playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Playlist file handler (used for load/save operations)
    private volatile Playlist.PlaylistLoader loader;
    
    // Playlist expander (builds a full playlist from the resource arrays)
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Current playlist
    private static Playlist currentPlaylist;
    
    /**
     * Created in onCreate; every reply goes through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
     * is checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    
	/**
	 * Also names the shared-preferences file for the status, once its trailing dot is removed.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.";
	}

	/**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
    	// A max age of 0 turns off the freshness check in loadPlaylist, so the file is used
    	// however old it is; without this extra, onHandleIntent would fall back to one day
    	// (86400000 ms).
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio625290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    public Audio625290_PlaylistManager() {
        super("Audio625290_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Leave an ongoing save running
    	if (status != PlaylistStatus.SAVING) {
	    	// Flags an unfinished loader as cancelled by setting its loadState directly, the same
	    	// way a cancel request does in onStartCommand.
	    	if (loader != null && (loader.isLoading() || loader.isSaving()))
	    		loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	// The expander is cancelled whatever the status, since only a save is kept running past
    	// this point.
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();

    	super.onDestroy();
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus first; a null
     * filename or playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change goes through here so the volatile field and the preference match;
     * because the preference is committed synchronously, readStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or the
	 * load was cancelled or interrupted after the header; the reason is left in status. Example:
	 * with maxAge 86400000 and a header timestamp two hours before now, playlistAge is 7200000,
	 * which is within range, so the full playlist is read and status becomes FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            // Taken before the header read, so time spent reading does not count toward the
	            // playlist's age.
	            long now = System.currentTimeMillis();
	            loader.readHeader(this, filename);
	            // If the loader was cancelled or interrupted during the header read, status stays
	            // LOADING and null is returned.
	            if (!loader.isCancelled() && !loader.isInterrupted()) {
	            	long playlistAge = now - loader.timestamp;
	            	// A negative age means a timestamp in the future, which counts as stale unless
	            	// maxAge is 0 or less.
	            	if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
	            		result = loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of the playlist here, before onHandleIntent's
	                    // cancellation check and broadcast.
	                    AudioService.onPlaylistLoaded(result);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            }
	        } catch (FileNotFoundException e) {
	            // This catch must come before the IOException one, because FileNotFoundException
	            // is a subclass of IOException.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; on success it broadcasts BROADCAST_SAVED
	 * and returns early, so the code after the if runs only for invalid input or a write failure,
	 * giving ERROR_SAVING and BROADCAST_ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	// Set before writing so onDestroy sees SAVING and leaves this loader running.
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces any loader left from a load, so a cancel request now flags this write
        	// instead.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
	        	try {
	        		loader.write(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		broadcastPlaylistSaved(filename);
	        		return;
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
        	}
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            // Load playlist
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A missing max age defaults to one day (86400000 ms); createLoadIntent always
	            // passes 0 instead.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            if (filename != null && !"".equals(filename)) {
	            	final Playlist thePlaylist = loadPlaylist(filename, maxAge);
	            	// The load counts as cancelled if the service flag, the loader or the expander
	            	// field reports it.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
	            		// Operation has not been cancelled
	            		if (thePlaylist != null) {
	            			if (thePlaylist != null) {
	    		                Intent broadcastIntent = new Intent();
	    		                broadcastIntent.setAction(BROADCAST_LOADED);
	    		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        		// The current playlist is replaced before broadcasting, so a
	    		        		// receiver that calls getCurrentPlaylist sees the new one.
	    		        		setCurrentPlaylist(thePlaylist);
	    		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
	    		                broadcastManager.sendBroadcast(broadcastIntent);
	    		            }
	            		} else {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_NOT_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Receivers learn why nothing was loaded from the status name: STALE,
			                // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped after
			                // the header.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	            		// Operation has been cancelled
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
	            	}
	            } else {
	            	// Invalid params, report error
	            	setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	            // Expand a compressed playlist into a full playlist with titles/descriptions
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Expansion works only on a playlist already set by an earlier load or expansion;
	        	// with none, the outer else reports ERROR_EXPANDING without a playlist id.
	        	final Playlist loadedPlaylist = currentPlaylist;
	        	Playlist expandedPlaylist = null;
	        	String playlistId = null;
	        	if (loadedPlaylist != null) {
	        		playlistId = loadedPlaylist.id;
		            // Each id names a string-array resource; the four arrays are passed to
		            // addTracks together.
		            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving after expansion needs the flag set and a filename that is not empty.
		            final boolean saveNewPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	if (!cancelled && loadedPlaylist != null) {
	            		final Resources resources = getResources();
	            		if (resources != null) {
		            		// Each request gets a new expander seeded with the loaded playlist's
		            		// id and title; keeping it in the field lets a cancel request reach it
		            		// while addTracks runs.
		            		playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
	            			if (playlistExpander != null) {
			            		final String[] files = resources.getStringArray(filesId);
			            		final String[] titles = resources.getStringArray(titlesId);
			            		final String[] descriptions = resources.getStringArray(descriptionsId);
			            		final String[] trackTypes = resources.getStringArray(trackTypesId);
			            		// Copies the other fields so the expanded playlist keeps the
			            		// loaded one's description, image, author and link.
			            		playlistExpander.description = loadedPlaylist.description;
			            		playlistExpander.imageUrl = loadedPlaylist.imageUrl;
			            		playlistExpander.author = loadedPlaylist.author;
			            		playlistExpander.link = loadedPlaylist.link;
			            		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	} else {
	            		// Operation has been cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}

	            	// A cancel that arrives while tracks are being added shows up here, after
	            	// build has returned.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		// Operation has been cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}

	            	// A null result, for example when getResources returned null, is reported as
	            	// ERROR_EXPANDING.
	            	if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told first, then the current playlist is replaced and
	            		// BROADCAST_EXPANDED is sent.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		// Expanding procedure has successfully ended
	            		if (expandedPlaylist != null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		setCurrentPlaylist(expandedPlaylist);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                broadcastManager.sendBroadcast(broadcastIntent);
	            		}
			            // The save runs after the expanded broadcast and moves status on to SAVED
			            // or ERROR_SAVING, with its own broadcast.
			            if (saveNewPlaylist) {
			            	// If asked, save new expanded playlist
			            	savePlaylist(expandedPlaylist, filename);
			            }
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
	            	}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	            }
	        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	            // Save current playlist to file
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist the last load or expansion set; with none, savePlaylist
	        	// reports ERROR_SAVING.
	        	final Playlist playlist = Audio625290_PlaylistManager.currentPlaylist;
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	
	        }
    	}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
	 * cancel can flag the loader and expander that onHandleIntent is using at that moment. The
	 * cancel intent is still passed on to super, so it is also queued and reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int flags, int startId) {
		if (aIntent != null && ACTION_CANCEL.equals(aIntent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; 
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the cancellation for anything still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(aIntent, flags, startId);
	}

	/**
	 * Lets other components query the last status without binding to the service, returning
	 * UNKNOWN when nothing has been saved yet. Example: a prefix ending in "PlaylistManager."
	 * gives a file name ending in "PlaylistManager", the same file saveStatusPref writes to.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = aContextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		return (prefs == null || !prefs.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
	}

	/**
	 * Called only through setStatus, and only from onHandleIntent's worker thread, so the
	 * synchronous commit does not block the main thread.
	 */
	private void saveStatusPref(String aParamName, PlaylistStatus paramVal) {
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(aParamName, paramVal.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller in
	 * the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio625290_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio625290_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper aContextWrapper) {
		return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this reads the persisted status, so it reflects the last committed
	 * value even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
