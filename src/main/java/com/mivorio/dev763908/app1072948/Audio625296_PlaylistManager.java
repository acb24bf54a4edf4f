/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string and reporting each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in the status field and in a private
 * SharedPreferences store, so the static isLoading, isExpanding and isBusySaving checks can read
 * progress from any context without a reference to the service. The playlist from the last
 * successful load or expand is kept in a static field, and expand and save requests work on it, so
 * they depend on an earlier load or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which lets them flag the loader or expander that a running
 * request is using.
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
 * A service for loading, expanding, and saving playlists.
 * <p/>
 * This extends {@link android.app.IntentService}, so all requests
 * are queued and executed serially, on a worker thread.
 * <p/>
 * This also uses a local broadcast manager to send events when playlists
 * are loaded.
 */
public class Audio625296_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; volatile because onDestroy and onStartCommand read it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so after one cancel every later load or expand
	 * handled by this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed instance
	 * within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so a cancel on the main thread sees the loader the worker thread most recently
	 * created, whether it is reading or writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
	}
	/**
	 * EXPANDING also counts as saving, because an expand request can end with savePlaylist.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
	}
	public Audio625296_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio625296_PlaylistManager");
	}
	static Intent createLoadIntent(Context context, String filePath) {
		final Intent retval = new Intent(ACTION_LOAD, null, context,
				Audio625296_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filePath);
		// A max age of 0 switches off the staleness check in loadPlaylist, which applies only when
		// the age is above 0; intents without this extra get one day instead.
		retval.putExtra(EXTRA_MAX_AGE, (long)0);
		return retval;
	}
	/**
	 * Reads the header first and checks its timestamp, then reads the body only if the file is
	 * fresh enough. Returns null when the file is stale, when the loader reports cancelled or
	 * interrupted after the header (status is left as it was), or when reading fails.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist retval = null;
		long currentTimestamp;
		long savedTimestamp;
		long age;
		PlaylistStatus errorStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the header, so time spent reading is not added to the
				// age.
				currentTimestamp = System.currentTimeMillis();
				loader.readHeader(this, filePath);
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					savedTimestamp = loader.timestamp;
					// Example: with maxAgeMillisecs 86400000, a file saved 3600000 ms ago has age
					// 3600000 and is read; one saved 172800000 ms ago is past the limit and
					// returns STALE.
					age = currentTimestamp - savedTimestamp; //In milliseconds
					//If max age provided, and file is older (or future-dated; protection vs.
					//bad clock reads), we consider file to be stale, and we don't use it
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return retval;
					}
					retval = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(retval);
				}
				return retval;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached after one of the catches above, which are the only places errorStatus
			// is assigned.
			setStatus(errorStatus);
		}
		return retval;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	/**
	 * Reads from the same store name that putStatusPreference writes, and the two strings must
	 * match. Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		String statusName;
		final String storeName = "com.mivorio.dev763908.app1072948.Audio625296.PlaylistManager";
		final SharedPreferences prefs = context.getSharedPreferences(storeName, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusName);
		}
		return retval;
	}
	/**
	 * Carries the current status name so receivers can tell the cause apart; the filename and
	 * playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		// The status is written to the field and to preferences together, so in-service reads and
		// the static getters agree.
		putStatusPreference(KEY_STATUS, status);
	}
	public static String getActionPrefix() {
		// ACTION_PREFIX is built from this when the class is initialised, so every action and
		// broadcast name begins with it.
		return "com.mivorio.dev763908.app1072948.Audio625296." + "PlaylistManager" + ".";
	}
	private void putStatusPreference(String key, PlaylistStatus value) {
		final String storeName = "com.mivorio.dev763908.app1072948.Audio625296.PlaylistManager";
		final SharedPreferences prefs = getSharedPreferences(storeName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * A null playlist, or a null or empty filename, goes directly to ERROR_SAVING plus an error
	 * broadcast, as does an IOException from the write. Success sets SAVED and broadcasts the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a loader that writes, so a cancel request during the
			// save reaches it; onDestroy skips it while status is SAVING.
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
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override
	public void onCreate() {
		// broadcastManager must be set here because every broadcast helper uses it, and
		// IntentService calls onCreate before handling any intent.
		super.onCreate();
		//Prepare to be able to send events via a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		//Cancel loading if in progress
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		//Cancel expanding if in progress
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would see it only
			// after the current request finished. The intent is still passed to super, and
			// onHandleIntent ignores it because it matches none of its actions.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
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
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		long maxAgeMillisecs;
		Resources resources;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackFlags;
		String playlistId = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Load intents without a max age extra treat a file older than one day as stale.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					//Stop here if loading or expanding was cancelled
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							//Send a broadcast of the successfully loaded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so later expand
							// and save requests use this playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Rebuilds currentPlaylist from four parallel string-array resources whose ids
				// come from the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId, titlesResId, descriptionsResId, flagsResId;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					flagsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is true and the filename is not the empty
					// string.
					final boolean saveOnExpansion = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel sent during an earlier
					// request skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackFlags = resources.getStringArray(flagsResId);
								//Copy over other information about the playlist, from the
								//original playlist
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackFlags).build();
							}
						}
					}
					//Stop here if expanding was cancelled
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							//Send a broadcast of the successfully expanded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveOnExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist has been loaded, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, currentPlaylist is null and savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	/**
	 * 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;
	final private static String ACTION_PREFIX = getActionPrefix();
	final public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final public static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast"
		+ ".PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	final private static String KEY_STATUS = "STATUS";
	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers must read them
	 * through these constants.
	 */
	final private static String EXTRA_PREFIX = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.";
	final public static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final public static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	final private static String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
}
