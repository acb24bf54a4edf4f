/*
 * Loads, expands and saves a playlist in the background as an IntentService, which handles one
 * queued intent at a time on its worker thread and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the action to loadPlaylist, the expand step or savePlaylist. Each
 * step records its progress through setStatus, which keeps the status both in a field and in
 * SharedPreferences so the static isLoading-style checks can read it from any context. The loaded
 * or expanded playlist is kept in the static currentPlaylist, which the expand and save actions
 * read. A cancel intent is caught in onStartCommand on the main thread, so it can flag the loader
 * and expander while an earlier intent is still running.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev763908.app1072948.Playlist.PlaylistExpander;
import com.mivorio.dev763908.app1072948.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625284_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it, and broadcastError copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent in onStartCommand and checked by the load and expand actions on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save, and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Static so it outlives a single service run: the expand action builds from it, the save
	 * action writes it, and other classes reach it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so the broadcast helpers must not run before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	private final static String ACTION_PREFIX = "com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.";

	private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL_LOAD = ACTION_PREFIX + "action.CANCEL";

	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * SharedPreferences file holding the persisted status under KEY_STATUS.
	 */
	private final static String PREFS = "com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager";

	private final static String EXTRA_PREFIX = "com.mivorio.dev763908.app1072948.PlaylistManager.";

	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private final static String KEY_STATUS = "STATUS";

	/**
	 * Used when a load intent lacks EXTRA_MAX_AGE_MS: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private final static long DEFAULT_MAX_AGE_MS = 24L * 60L * 60L * 1000L;//24 hours

	public Audio625284_PlaylistManager() {
		super("Audio625284_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, so the file is read however
	 * old it is.
	 */
	static Intent buildLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio625284_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, (long) 0);
		return intent;
	}
	
	/**
	 * Reads the header first and reads the full playlist only when the header's timestamp is
	 * recent enough, then sets FRESH and notifies AudioService; an old header gives STALE and a
	 * null result. For example, with maxAge 86,400,000 and a header written 3,600,000 ms ago, the
	 * age is in range and the playlist loads, while a timestamp later than now gives a negative
	 * age and counts as stale. A cancelled or interrupted header read leaves the status unchanged
	 * and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus s = null;
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long currMs = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					long age = currMs - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND with no stack trace, kept apart from the other
				// read failures below.
				s = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			if (s != null) {
				setStatus(s);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet, so
	 * callers can check progress without a service instance.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException from the write instead sets ERROR_SAVING and sends an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			// The status is set before broadcastError because that broadcast copies the current
			// status field.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Every status change goes through here so the field and the persisted value stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent supportIntent = new Intent();
		supportIntent.setAction(ACTION_PLAYLIST_SAVED);
		supportIntent.addCategory(Intent.CATEGORY_DEFAULT);
		supportIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(supportIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so static readers see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the status name so receivers can tell which step failed; the filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent supportIntent = new Intent();
		supportIntent.setAction(ACTION_ERROR);
		supportIntent.addCategory(Intent.CATEGORY_DEFAULT);
		supportIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) supportIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) supportIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(supportIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getSavedStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, so callers waiting for a load also wait for an expansion.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getSavedStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expansion may end in a save when EXTRA_SAVE_AFTER_EXPANDING is set, so both count here.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getSavedStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the status is SAVING, an active loader is left to finish its write; otherwise it is
		// marked cancelled. A pending or running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename check so isLoading reports true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to 24 hours, unlike buildLoadIntent, which sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation from any source wins over the load result, even when a playlist
					// was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent supportIntent = new Intent();
								supportIntent.setAction(ACTION_PLAYLIST_LOADED);
								supportIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current only on success, so a failed load
								// keeps the previous one for the expand and save actions.
								currentPlaylist = playlist;
								supportIntent.putExtra(EXTRA_FILENAME, filename);
								supportIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(supportIntent);
							}
						} else {
							// A null playlist without cancellation follows a stale, missing or
							// unreadable file, and the status name in the broadcast tells which.
							Intent supportIntent = new Intent();
							supportIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							supportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							supportIntent.putExtra(EXTRA_STATUS, status.name());
							supportIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(supportIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; with none loaded, the request fails
				// at once with ERROR_EXPANDING and no id.
				Playlist playlistStub = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistStub != null) {
					String playlistId = playlistStub.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the boolean extra. An empty filename turns it
					// off, while a missing filename passes this check and is then refused by
					// savePlaylist with ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStub.id);						
						return;
					} else {
						if (playlistStub != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(playlistStub.id, playlistStub.title);
								if (expander != null) {
									// The four arrays come from resource ids passed in the intent
									// and go together to addTracks; the stub's description, image,
									// author and link carry over to the expanded playlist.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlistStub.description;
									expander.imageUrl = playlistStub.imageUrl;
									expander.author = playlistStub.author;
									expander.link = playlistStub.link;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}    
					}

					// A cancel that arrives while the playlist is being built outranks the built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Listeners are notified with the expanded playlist, and the broadcast
						// below carries its id.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent supportIntent = new Intent();
							supportIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							supportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stub as current before the
							// optional save, so the save writes the expanded version.
							currentPlaylist = expandedPlaylist;
							supportIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(supportIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again and reports its own outcome, including when no
				// playlist is current.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_LOAD.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
		// later on the worker thread. Catching the cancel here lets it reach a load or expansion
		// already in progress instead of waiting its turn in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_LOAD.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued, and its later
				// branch in onHandleIntent does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
