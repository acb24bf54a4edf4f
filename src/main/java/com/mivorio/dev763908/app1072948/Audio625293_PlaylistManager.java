/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each status change is written to SharedPreferences so
 * other components can read it through the static helpers. LOAD reads a file's header, checks its
 * age and reads the body into the static loadedPlaylist. EXPAND builds a new playlist from that
 * one plus four string-array resources and may then save it, and SAVE writes loadedPlaylist to a
 * file. Cancellation arrives through onStartCommand on the main thread, outside the worker queue,
 * and marks the current loader or expander; the worker checks these marks after reading and after
 * expanding.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Intent Service. Manages loading, saving and (in-memory) expanding of playlist files. Status is kept up-to-date in Shared Prefs.
 *
 */
public class Audio625293_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.mivorio.dev763908.app1072948.Audio625293." + "PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev763908.app1072948.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Same text as ACTION_PREFIX without its trailing dot, e.g. "...Audio625293.PlaylistManager."
	 * becomes "...Audio625293.PlaylistManager"; getStatus must use this same name to find what
	 * putStatus writes.
	 */
	public static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and can be read or replaced by other
	 * classes through getLoadedPlaylist and setLoadedPlaylist; EXPAND and SAVE both start from it,
	 * so it must be set first.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Copy of the last status passed to setStatus; volatile because the worker thread writes it
	 * while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Volatile so the main thread's cancel path sees the object the worker just created;
	 * savePlaylist also replaces loader with a writer.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio625293_PlaylistManager() {
		super("Audio625293_PlaylistManager");
	}	

	@Override public void onCreate() {
		super.onCreate(); 
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is handled here on the main thread, because onHandleIntent runs queued intents in
	 * order and would see it only after the running job. A save in progress is left to finish. The
	 * intent still goes to super, so it is queued and later reaches the empty CANCEL branch.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) { 					
					if (status != PlaylistStatus.SAVING) {
						loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		// Marks the loader only while it is still reading or writing and status is not SAVING, so
		// a write already under way completes.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) { 	
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) { // Load, expand or save playlist
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { 		 	// Load
				setStatus(PlaylistStatus.LOADING); 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist newPlaylist;
				// The default maximum age is one day (86,400,000 ms); a null or empty filename
				// fails at once with ERROR_LOADING.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && ! "".equals(filename)) { 
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
					return;
				}
				// A CANCEL that arrived during the read yields CANCELLED_LOADING and an error
				// broadcast, and loadedPlaylist is not replaced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); 
					return;
				}
				// On success loadPlaylist has already set FRESH and told AudioService; only now is
				// the static playlist replaced and PLAYLIST_LOADED sent with its filename and id.
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else { 
					// A null result without cancellation carries the status loadPlaylist left:
					// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the header read was
					// interrupted.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {	// Expand
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of loadedPlaylist taken here; without one, it fails with
				// ERROR_EXPANDING and no filename or id.
				Playlist originalPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
					return;
				}
				// Resource IDs of four string arrays, handed to addTracks in the order files,
				// titles, descriptions, track types; 0 is used when an extra is absent.
				final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, originalPlaylist.id); 
					return;
				} else if (originalPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {	
						// Starts from the original id and title, then copies author, link,
						// description and image URL so the expanded playlist keeps that metadata.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descriptionsRes);
							String[] trackTypes = resources.getStringArray(trackTypesRes);
							// Local copy so the builder chain below keeps using this expander even
							// if the volatile field changes.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.author = originalPlaylist.author;
							currentExpander.link = originalPlaylist.link;
							currentExpander.description = originalPlaylist.description;
							currentExpander.imageUrl = originalPlaylist.imageUrl;
							newPlaylist = currentExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that hit the expander during addTracks or build is reported with the
				// original id, and loadedPlaylist stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, originalPlaylistId); 
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, before loadedPlaylist is replaced by
					// it below.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}		
					// Saving runs in this same worker call, after PLAYLIST_EXPANDED is sent,
					// moving the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, newFilename);
					}
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, originalPlaylistId); 
				}
			} else if (ACTION_SAVE.equals(action)) {	// Save
				// Set before savePlaylist checks its arguments, so a missing playlist or filename
				// shows SAVING briefly and then ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
				
			} else if (ACTION_CANCEL.equals(action)) {	// Cancel

			}
		}
	}
	
	/**
	 * The current time is taken before the header read and compared with the header's timestamp;
	 * the body is read only when fresh enough. Returns null when cancelled, interrupted, stale,
	 * missing or unreadable, leaving the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.isInterrupted()) {
					return result;
				}
				final long playlistAge = now - loader.timestamp;
				// A maximum of 0 or less accepts any age. With the one-day default, a header
				// stamped 3,600,000 ms ago is within 86,400,000, so the body is read; a timestamp
				// later than now gives a negative age and counts as STALE.
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					result = loader.read(this);	
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	

	/**
	 * The loader field is replaced with the writer, and status SAVING keeps the cancel paths from
	 * marking it. Success ends with SAVED and PLAYLIST_SAVED; bad arguments or an IOException end
	 * with ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) { 
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename); 
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(filename, null); 
	}
	
    /**
     * commit writes synchronously, so getStatus called elsewhere sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		putStatus(SHARED_PREF_STATUS, status);
    }
    
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name()); 
				editor.commit(); 
			}
		} 
	}

	/**
	 * Needs only a context, so callers outside the service can query it; UNKNOWN is returned until
	 * a status has been stored.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));	
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Always carries the current status name, which tells receivers which load, expand, save or
	 * cancel failure occurred; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String id) {
		final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);		
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so they reflect whatever
	 * status was last written by any instance.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, final String filename) {
		final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio625293_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return loadPlaylistIntent;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
