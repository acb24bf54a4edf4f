/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread,
 * picking the job from the intent action and reporting each outcome through local broadcasts.
 * Every status change goes through setStatus, which keeps it in a volatile field and also writes
 * it to shared preferences, so the static helpers such as isLoading read the latest status from
 * any context. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests work on, so a load (or setCurrentPlaylist) has to come first. A cancel
 * intent is caught in onStartCommand before it is queued; it flags the running job and stops the
 * service.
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

public class Audio625288_PlaylistManager extends IntentService {
	
	/**
	 * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand and does nothing
	 * once it reaches onHandleIntent.
	 */
	public static final String ACTION_LOAD   = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent on failure or cancellation with EXTRA_STATUS holding the status name, plus the filename
	 * or playlist id when known.
	 */
	public static final String BROADCAST_ERROR           = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Ids of string array resources that the expand action reads; a missing extra gives 0.
	 */
	public static final String EXTRA_FILES_RES_ID                = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID               = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID          = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME                    = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID                 = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                      = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
	/**
	 * Maximum age of the stored playlist for a load; zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_IN_MILLISECONDS     = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	/**
	 * Preferences file that holds the last status under PREFS_STATUS as the enum constant name.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static so it outlives this instance; load and expand set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset for this instance, so every later request in the
	 * queue is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	public Audio625288_PlaylistManager() {
		super(Audio625288_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 disables the staleness check, so a stored playlist of any age is loaded.
	 */
	static Intent createLoadIntent(final Context context,
									final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio625288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads the header first and returns null without reading the body if the loader was cancelled
	 * or interrupted, or if the age check fails; otherwise it reads the whole playlist, marks it
	 * FRESH and hands it to AudioService. A missing file gives NOT_FOUND, and any other
	 * IOException gives ERROR_LOADING; both return null.
	 */
	private Playlist loadPlaylist(final String pathName,
								  final long maxAgeInMillisecs) {
		Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.readHeader(this, pathName);
				if (loader.isCancelled() || loader.isInterrupted()) return playlist;
				final long finishTime = loader.timestamp;
				
	    		// Age is the start time minus the header timestamp: start 1,000,000 and timestamp
	    		// 400,000 give 600,000 ms, which is STALE with a max of 500,000. A negative age
	    		// (timestamp after start) is also STALE.
	    		final long timeSpent = startTime - finishTime;
	    		if (maxAgeInMillisecs > 0) {
	    			if (timeSpent < 0 ||
		    			timeSpent > maxAgeInMillisecs) {
	    				setStatus(PlaylistStatus.STALE);
	    				return playlist;
	    			}
	    		}
	    		
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				// update the playlist within the playback service
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
    		} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    			
		return playlist;
	}
		
	/**
	 * Falls back to UNKNOWN when the key is absent; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_STATUS)) {
				statusToReturn = 
					PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return statusToReturn;
	}
		
	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ names, but not by the EXTRA_ names.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev763908.app1072948.Audio625288.PlaylistManager.";
    }
	
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio625288_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty path breaks straight to the shared ERROR_SAVING tail.
	 * Otherwise it writes through a loader that wraps the playlist, and on success it sets SAVED,
	 * sends the saved broadcast and returns. An IOException also falls through to the error tail,
	 * which sends an error broadcast carrying the path.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String filepath) {
		do {
			if (playlist == null) {
			   	break;
			}
			if (filepath == null) {
			   	break;
			}
			if ("".equals(filepath)) {
			   	break;
			}
			
			setStatus(PlaylistStatus.SAVING);
	
			// Replacing the loader field lets a cancel request reach this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
	
			try {
				loader.write(this, filepath);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filepath);
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} while (false);
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filepath, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// The field is set before the write, so sendErrorBroadcast right after reports the new
		// status.
		saveStatus(PREFS_STATUS, status);
	}

	private void sendPlaylistSavedBroadcast(final String filepath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filepath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPrefsEdit = sharedPreferences.edit();
			if (sharedPrefsEdit != null) {
				sharedPrefsEdit.putString(key, value.name());
				// commit writes synchronously, so getStatus elsewhere sees the new status as soon
				// as setStatus returns.
				sharedPrefsEdit.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(final String filepath, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filepath != null) {
			intent.putExtra(EXTRA_FILENAME, filepath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	/**
	 * EXPANDING counts as both loading and saving in these helpers, because an expand request can
	 * end with a save.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcast helpers need this manager; IntentService calls onCreate before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// only cancel if it's not too late
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
			
		// An expander that is still pending or running is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		String intentAction;
		
		if (intent != null) {
			intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 24 * 60 * 60 * 1000); // 24 hours
				
				if (filepath != null) {
					if (!"".equals(filepath)) {
						final Playlist playlist = loadPlaylist(filepath, maxAgeInMilliseconds);
						// A cancel flag, a cancelled loader or a cancelled expander each skip to
						// CANCELLED_LOADING below. Otherwise a playlist is stored as current and
						// announced with filename and id, and a null result sends NOT_LOADED with
						// whatever status loadPlaylist left, such as STALE or NOT_FOUND.
						if (!cancelled) {
							if (loader == null || !loader.isCancelled()) {
								if (expander == null || !expander.isCancelled()) {
									if (playlist != null) {
										if (playlist != null) {
											final Intent broadcastIntent = new Intent();
											broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
											broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											Audio625288_PlaylistManager.currentPlaylist = playlist;
											broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
											broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
											broadcastManager.sendBroadcast(broadcastIntent);
										}
										
										return;
									}

									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
									broadcastManager.sendBroadcast(broadcastIntent);
									return;
								}
							}
						}
							
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filepath, null);
						return;
					}
				}
				
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filepath, null);
				return;
				
			} else if (ACTION_EXPAND.equals(intentAction)) {
				// Works on the static current playlist; if there is none, the tail below sends
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					Playlist expandedPlaylist = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
					final String filepath = intent.getStringExtra(EXTRA_FILENAME);
					// True only if the extra is set and the filename isn't empty; a null filename
					// passes here and is rejected later inside savePlaylist.
					final boolean saveAfterExpanding =
						!("".equals(filepath)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// Runs once; break jumps to the checks after the loop, leaving
					// expandedPlaylist null, which leads to ERROR_EXPANDING.
					do {
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlist.id);
							return;
						}
						if (playlist == null) {
							break;
						}
						
						final Resources resources = getResources();
						if (resources == null) {
							break;
						}
						
						expander =
							new Playlist.PlaylistExpander(playlist.id, 
														  playlist.title);
						if (expander == null) {
							break;
						}
							
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] tracktypes = resources.getStringArray(trackTypesResId);
						
						// carry the source playlist's settings over to the expander
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.imageUrl = playlist.imageUrl;
						
						// The four arrays are passed to addTracks together, then build produces
						// the new playlist.
						expandedPlaylist = 
		    	    		expander.addTracks(files, titles, descriptions, tracktypes).build();
						
					} while (false);
					
					// bail if we were asked to cancel
					if (expander != null && expander.isCancelled()) {
						// Checked before the result is used, so a cancel during expansion discards
						// even a built playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
	
					// On success the order is: set status EXPANDED, update AudioService, replace
					// the current playlist and broadcast its id, then save to filepath if
					// requested.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// update the playlist within the playback service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio625288_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filepath);
						}
						return;
					}
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
				
			} else if (ACTION_SAVE.equals(intentAction)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again and turns a
				// null playlist into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;

			} else if (ACTION_CANCEL.equals(intentAction)) {				
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String intentAction;
		
		if (intent != null) {
			intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
	
				// cancel everything ASAP
				if (loader != null) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
