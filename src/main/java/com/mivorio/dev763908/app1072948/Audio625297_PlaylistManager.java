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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is mirrored into shared preferences, so other components can read it through the static helpers
 * without binding.
 */
public class Audio625297_PlaylistManager extends IntentService {

	// intent actions
	static final String ACTION_PREFIX = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.";
	/**
	 * Action strings do not start with ACTION_PREFIX, because "Audio625297." comes before
	 * "PlaylistManager". Code that matches actions by that prefix will not match these.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.action.CANCEL";

	// broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager.broadcast.ERROR";

	// intent extras
	static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// shared preferences holding the status
	static final String STATUS_PREFS_NAME = "com.mivorio.dev763908.app1072948.Audio625297.PlaylistManager";
	static final String PREF_STATUS_KEY = "STATUS";

	// parameter for tracking status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// current playlist
	private static Playlist currentPlaylist = null;
	
	// LocalBroadcastManager
	private LocalBroadcastManager broadcaster;
	
	// flag indicating thread was requested to be cancelled
	private volatile boolean cancelled = false;
	
	// playlist loader
	private volatile Playlist.PlaylistLoader loader = null;
	// playlist expander
	private volatile Playlist.PlaylistExpander expander = null;

	public Audio625297_PlaylistManager() {
		super("Audio625297_PlaylistManager");
	}

	// builds an intent for loading specified file, with no maximum
	// age of file (0 implies no maximum)
	static Intent createLoadIntent(Context callingContext, String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to its one day default.
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null, callingContext, Audio625297_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	
	// loads a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// A value of 0 or less means any age is accepted.
		long expirationAgeMillis = maxAgeMillis;
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {			
	        try {
	        	
	        	// attempt to load file
	        	long loadStartTime = System.currentTimeMillis();
	        	loader.readHeader(this, filename);
	        	
	        	// if cancelled or failed, do nothing
	        	if (loader.isCancelled() || loader.isInterrupted()) {
	        		return playlist;
	        	}
	        	
	        	// flag how old local copy is
	        	long localCopyAgeMillis = (loadStartTime - loader.timestamp);
	        	
	        	// if local file has expired, flag stale and return null
	        	if ((expirationAgeMillis > 0) && ((localCopyAgeMillis < 0) || 
	        			(localCopyAgeMillis > expirationAgeMillis))) {
	        		setStatus(PlaylistStatus.STALE);
	        		return playlist;
	        	}

	        	// at this point, loaded local copy is fresh, so read and flag fresh
	        	playlist = loader.read(this);
	        	setStatus(PlaylistStatus.FRESH);

	            // hand playlist to audio service
	            AudioService.onPlaylistLoaded(playlist);
	        	
	        } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}

		return playlist;
	}
	
	// read playlist status
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// The status is read from preferences rather than the instance field, so it works from any
		// context, including after the service is gone.
		SharedPreferences pref = wrapper.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((pref != null) && pref.contains(PREF_STATUS_KEY)) {
			// valueOf throws if a stored name is no longer a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * The field and the preference are written together so that the broadcasts and the static
	 * readers agree. commit() blocks until the write is done.
	 */
	private void setStatus(PlaylistStatus newStatus) {		
		status = newStatus;
		writeStatusPref(PREF_STATUS_KEY, status);
	}
	
	// operations for PlaylistManager
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	// file save operation
	private void savePlaylist(final Playlist saveMePlaylist, final String filename) {
		
		boolean savedOK = false;
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING.
		if ((saveMePlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(saveMePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				savedOK = true;
				setStatus(PlaylistStatus.SAVED);		
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 

		// if not saved ok, set status to indicate save failed
		// as well as broadcasting which playlist
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	// broadcast that we saved a playlist
	private void broadcastPlaylistSaved(String filename) {
		
		// send broadcast that playlist got saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// write status to the playlist status prefs
	private void writeStatusPref(final String prefKey, final PlaylistStatus prefStatus) {
		
		final SharedPreferences prefs = this.getSharedPreferences(
				STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, prefStatus.name());
				editor.commit();
			}
		}
	}
	
	// broadcast that playlist process encountered an error
	private void broadcastError(String filename, String playlistName) {
		
		// send broadcast that an error occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure type from the current status, so setStatus must run before
		// this call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistName != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		broadcaster.sendBroadcast(broadcastIntent);
	}
		
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = readStatus(c);
    	return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
    	return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)); 
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// get instance of broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// check for whether we should cancel in progress operations when destroyed
	@Override
	public void onDestroy() {
		
		// if loader processing in progress and not saving, try to cancel it
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
			
		// if expander processing in progress, try to cancel it
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// update status
				setStatus(PlaylistStatus.LOADING);
				
				// get parameters (default maximum age is one day)
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// The one day default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename == null) || ("".equals(filename))) {

					// flag error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// attempt to load playlist
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// don't do anything if operation was cancelled
				// just return with loading error
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {

					// flag cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}
				
                
				// broadcast whether playlist was loaded
				if (playlist != null) {
                	if (playlist != null) {
                		
                		// send broadcast that playlist was loaded okay
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The static current playlist is replaced only on success, before
                		// receivers are told.
                		currentPlaylist = playlist;
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
		                		playlist.id);
                		broadcaster.sendBroadcast(broadcastIntent);
                	}
                } else {
                	
                	// send broadcast that playlist didn't load okay
                	Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status carries the reason for the failure: STALE, NOT_FOUND,
            		// ERROR_LOADING or the state left by a cancelled loader.
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(broadcastIntent);
                }
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				
				// update status (also check it in case expanding failed below)
				setStatus(PlaylistStatus.EXPANDING);

				// get playlist (no parameters)
	    		Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist playlist = null;
	    		if (sourcePlaylist == null) {
	    			
	    			// can't expand playlist if no playlist
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    				
    				return;
	    		}
	    		String playlistName = sourcePlaylist.id;
				
				// get resource ids and options for expanding playlist
				int sourceFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleMapResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionMapResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeMapResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so saveFile can be true with no name.
				// savePlaylist then reports ERROR_SAVING.
				boolean saveFile = (!"".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                	// don't do anything if operation was cancelled
                	if (cancelled) {
    					
    					// flag cancelled
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistName);

    					// nothing more to do when cancelled
    					return;

                	} else {

	                	// get resources for expanding
	                	if (sourcePlaylist != null) {
		                	Resources r = getResources();
		                	if (r != null) {
		        				expander = new Playlist.PlaylistExpander(
		        						sourcePlaylist.id,
		        						sourcePlaylist.title);
		        				if (expander != null) {
		        					
		        					// load expansion resources
		        					String[] sourceFiles = r.getStringArray(sourceFilesResID);
		        					String[] titles = r.getStringArray(titleMapResID);
		        					String[] descriptions = r.getStringArray(descriptionMapResID);
		        					String[] trackTypes = r.getStringArray(trackTypeMapResID);
		        					
		        					// set info for expanding
		        					expander.imageUrl = sourcePlaylist.imageUrl;
		        					expander.description = sourcePlaylist.description;
		        					expander.author = sourcePlaylist.author;
		        					expander.link = sourcePlaylist.link;
		        					
		        					// expand playlist
		        					playlist = expander.addTracks(sourceFiles,
		        							titles,
		        							descriptions,
		        							trackTypes).build();
		        				
			                	}
		                	}
	                	}
                }
				
            	// don't do anything more if operation was cancelled - just return
				if ((expander != null) && expander.isCancelled()) {

					// flag cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
					
					return;
				}
				
				// if playlist created, notify listeners it was created
				if (playlist != null) {
					
					// flag status after expanding
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify audio service
					AudioService.onPlaylistExpanded(playlist);
					
					// send broadcast that playlist was expanded okay
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
	                		playlist.id);
	        		broadcaster.sendBroadcast(broadcastIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
					return;
				}
				
				// save expanded playlist to file if specified
				if (saveFile) {
					savePlaylist(playlist, filename);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				
				// flag playlist as saving
				setStatus(PlaylistStatus.SAVING);

				// get playlist and filename
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// save playlist
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				
				// nothing to do here; cancelling is handled in onStartCommand
				
			}
		}		
	}
	
	// catch intent to cancel with in process load/expansion
	@Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		    // Cancel must be caught here, because onHandleIntent runs requests one after another
		    // and would reach this intent only after the current work ends. The cancelled flag is
		    // never reset on this instance.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	
		    	// try cancel in-progress loading
		    	if (loader != null) {
		    		loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	
		    	// try cancel in-progress expanding
		    	if (expander != null) expander.cancel();
		    	
		    	// stop service
		    	this.stopSelf();
		    }
		}
		
		// Cancel intents are still queued, and onHandleIntent ignores them there.
		return super.onStartCommand(intent, flags, startId);
	}     

}
