package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625289_PlaylistManager extends IntentService {

	/**
	 * A broadcast intent is sent when the playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast intent is sent when the playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED  = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A broadcast intent is sent when the playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * A broadcast intent is sent when an error occurs.
	 */
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	/**
	 * The name of the file containing the playlist.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age of the playlist in milliseconds.
	 * 
	 * A value of 0 accepts a playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The name of the current status, sent with error broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
	
	/**
	 * The id of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The resource id of the Strings array containing the filenames of resources to expand.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID"; 
	
	/**
	 * The resource id of the Strings array containing the titles to use for the resources in EXTRA_FILES_RES_ID.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID"; 
	
	/**
	 * The resource id of the Strings array containing the descriptions to use for the resources in EXTRA_FILES_RES_ID.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	
	/**
	 * The resource id of the Strings array containing the types to use for the resources in EXTRA_FILES_RES_ID.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	
	/**
	 * Whether to save the expanded playlist to the supplied filename.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	
	/**
	 * @return the prefix of the actions, broadcasts and preferences of this service
	 */
	public static final String getPrefix() {
		// Every action, broadcast and the preferences file name derive from this prefix, so
		// changing it orphans the status already persisted under the old preferences name.
		return "com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.";
	}
	
	/**
	 * The default maximum age for a cached playlist
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * The actions handled by this service.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/**
	 * Name of file for shared preferences.
	 */
	private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);

	private static final String PREF_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status of loading and/or saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The load intent carries a max age of 0, which accepts a cached playlist of any age; the
	 * 24-hour default applies only to intents that omit the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625289_PlaylistManager.class);
		intent.putExtra(Audio625289_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio625289_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * see the last state any instance wrote. An unknown stored name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio625289_PlaylistManager() {
		super("Audio625289_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here because onHandleIntent runs intents one at a time on a worker thread;
	 * a queued cancel would only run after the work it meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset on this instance, so later intents handled before the
				// service is destroyed also report as cancelled.
				cancelled = true;
				
				if (this.loader != null) {
					this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// A running save is left to finish on destroy so the playlist file is not cut short; only
		// loads, and saves while the status is not SAVING, are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Load the playlist from the specified filename if it is not older than the specified maximum age.
	 * 
	 * @param filename the name of the file containing the playlist.
	 * @param maxAgeMillisecs the maximum acceptable age of the file (0 accepts a file of any age.)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	
		Playlist playlist = null;
	
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			
			try {
				final long now = System.currentTimeMillis();
				
				this.loader.readHeader(this, filename);
				
				// Only read the playlist if loading was neither cancelled nor failed.
				if (!this.loader.isCancelled() && !this.loader.isInterrupted()) {
					// Age is taken against the time before loading began, so a slow load does not
					// count against the limit. Example: max age 86400000 and lastModified 90000000
					// ms before now gives STALE.
					final long age = now - this.loader.timestamp;
					
					// A negative age means the file's timestamp is in the future; with a positive
					// limit that file is treated as stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = this.loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The player is told about the playlist as soon as it is read, before the
						// loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any other I/O failure is reported as ERROR_LOADING, distinct from a missing
				// file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Handles the load, expand and save actions and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true to other
            	// components while the load runs.
            	setStatus(PlaylistStatus.LOADING);
	        	
	            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {

					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// A cancel arriving at any point through the service flag, the loader or the
					// expander suppresses the result broadcasts and reports CANCELLED_LOADING
					// instead.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							// Broadcast that there is no current playlist available.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
					}
				}
				else {
	            	// A null or empty file name fails immediately without touching the loader.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
	            	setStatus(PlaylistStatus.EXPANDING);
			
                    final Playlist currentPlaylist = getCurrentPlaylist();
                    
                    Playlist expandedPlaylist = null;
                    
					if (currentPlaylist != null) {
                    	final String playlistId = currentPlaylist.id;
						// A missing extra yields id 0, and getStringArray throws on an id it
						// cannot resolve, so all four ids must be supplied.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String fileName = intent.getStringExtra(EXTRA_FILENAME);
						
						// A null file name passes this test, but savePlaylist then rejects it and
						// broadcasts ERROR_SAVING.
						final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
						if (this.cancelled) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    	broadcastError(null, currentPlaylist.id);
	                    	return;
						}
						else if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionResId);
									final String[] types = resources.getStringArray(typesResId);
									// The expanded playlist keeps the current playlist's identity
									// and metadata; only the tracks come from the resource arrays.
									this.expander.description = currentPlaylist.description;
									this.expander.imageUrl = currentPlaylist.imageUrl;
									this.expander.author = currentPlaylist.author;
									this.expander.link = currentPlaylist.link;
									expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					
						// Returning here skips both the save and the expanded broadcast, so a
						// cancelled expansion never replaces the current playlist.
						if (this.expander != null && this.expander.isCancelled()) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    	broadcastError(null, playlistId);
	                    	return;
                    	}
						else if (expandedPlaylist != null) {
			            	setStatus(PlaylistStatus.EXPANDED);
						
							// The player is notified with the expanded playlist, before the
							// current playlist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
							
			        		if (saveAfterExpanding) {
			        			savePlaylist(expandedPlaylist, fileName);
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
            	
                // A null current playlist or an empty file name ends in ERROR_SAVING rather than
                // an exception.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        }
	        // ACTION_CANCEL is handled in onStartCommand.
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        // Reached both for invalid arguments and after a failed save; a successful save returns
        // earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before the call, so setStatus must always come
        // first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the matching
				// broadcast is sent.
				editor.commit();
			}
		}
	}
}
