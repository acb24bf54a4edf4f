/*
 * Runs playlist load, expand and save requests on a background worker thread, reports each outcome
 * as a local broadcast, and records progress as a status string in private shared preferences so
 * other components can query it through the static helpers. A load reads the header first, rejects
 * a playlist older than the requested maximum age, then reads the whole playlist and makes it the
 * static current playlist. An expand takes that current playlist, adds track data from four
 * string-array resources, replaces it and can then save it; a save writes the current playlist to
 * a named file. A cancel intent is caught in onStartCommand before it is queued; it sets a flag
 * and cancels the active loader or expander, and onHandleIntent checks for that at several points
 * in each job.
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

public class Audio625286_PlaylistManager extends IntentService {

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;						// Loads and saves a Playlist
	private volatile PlaylistExpander expander;				// Expands a Playlist by adding track info
	/**
	 * Mirrors the last value passed to setStatus; its name becomes the STATUS extra in ERROR and
	 * NOT_LOADED broadcasts, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The status of the current change in state

	// the result of the last successful load or expand operation
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	// Intent Action and extras that this class is interested in
	public static final String ACTION_LOAD = "com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys use a prefix without the Audio625286 segment, so the string from getPrefix
	 * matches the action and broadcast names but not these keys.
	 */
	public static final String _EXT_FILENAME = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";

	public static final String _EXT_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String _EXT_FILES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID";
	public static final String _EXT_TITLES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID";
	public static final String _EXT_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String _EXT_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String _EXT_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String _EXT_STATUS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
	public static final String _EXT_PLAYLIST_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast intent Action and extras this class annouces
	public static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.broadcast." + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.broadcast." + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.broadcast." + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.broadcast." + "ERROR";

	/**
	 * The maximum age is set to 0, which loadPlaylist treats as no age limit, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625286_PlaylistManager.class);
		intent.putExtra(_EXT_FILENAME, filename);
		intent.putExtra(_EXT_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio625286_PlaylistManager() {
		super("Audio625286_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component with a context
	 * can ask without a service instance; it reports whatever status was last committed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus curStatus = getStatus(contextWrapper);
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus curStatus = getStatus(contextWrapper);
		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio625286_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Need to access broadcast manager to notify caller of status
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is not marked cancelled, so a write already under way is
	 * left to finish.
	 */
	@Override
	public void onDestroy() {
		// cancel any running load or expand when the service is being destroyed
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.loadState = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Runs on the IntentService worker thread, one intent at a time
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(_EXT_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(_EXT_MAX_AGE_MILLISECS, 86400000L);

				// An empty filename is passed on as an extra in the error broadcast, while a null
				// one is left out because broadcastError skips null values.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// Cancellation wins over success: if the flag is set or the loader or expander
					// reports cancellation, a playlist that was read is dropped and
					// CANCELLED_LOADING is broadcast instead.
					if (!cancelled && ( (loader == null) || !loader.isCancelled() ) && ((expander == null) || !expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction(ACTION_PLAYLIST_LOADED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;

								outIntent.putExtra(_EXT_FILENAME, playlistFilename);
								outIntent.putExtra(_EXT_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(outIntent);
							}
						} else {
							// The status extra tells why: STALE when the header is too old,
							// NOT_FOUND or ERROR_LOADING on read failures, or still LOADING when
							// the loader was interrupted without being cancelled.
							Intent outIntent = new Intent();
							outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);

							outIntent.putExtra(_EXT_STATUS, status.name());

							outIntent.putExtra(_EXT_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one, ERROR_EXPANDING is broadcast with neither filename nor id.
				Playlist playlist = getCurrentPlaylist();
				String playlistID = null;

				if (playlist != null) {
					playlistID = playlist.id;

					// get the extras that were passed to us
					final int filesResourceID = intent.getIntExtra(_EXT_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(_EXT_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(_EXT_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(_EXT_TRACK_TYPES_RES_ID, 0);

					final String playlistFilename = intent.getStringExtra(_EXT_FILENAME);
					// A null filename still passes this test, so with the extra set to true
					// savePlaylist is called later and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(playlistFilename))
							&& intent.getBooleanExtra(_EXT_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// get an expander and fill it with the settings we need
							PlaylistExpander expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Published to the field before the tracks are added so
								// onStartCommand or onDestroy can cancel it while addTracks runs.
								this.expander = expander;

								// read in the resource arrays themselves
								final String[] files = resources.getStringArray(filesResourceID);
								final String[] titles = resources.getStringArray(titlesResourceID);
								final String[] descriptions = resources.getStringArray(descriptionsResourceID);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceID);

								// copy the playlist's settings into the expander
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;

								// addTracks returns the expander that is then built; the built
								// playlist replaces the local one.
								expander = this.expander.addTracks(files, titles, descriptions,
										trackTypes);
								playlist = expander.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancelled expander wins over a built playlist: the result is dropped and
					// currentPlaylist keeps the unexpanded version.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist, before currentPlaylist is replaced
							// further down.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								outIntent.putExtra(_EXT_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(outIntent);
							}

							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast, so listeners receive EXPANDED
								// first and then SAVED or ERROR.
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { //SAVE
				// Saves whatever getCurrentPlaylist holds; before any load it is null, which gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(_EXT_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start before the intent is queued, so a cancel takes
	 * effect while an earlier intent is still inside onHandleIntent; the cancel intent is still
	 * passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// checked by onHandleIntent so that pending work ends early
				cancelled = true;

				if (loader != null) {
					loader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Asks the system to stop the service once the active work has been flagged as
				// cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The STATUS extra comes from the field, so callers set status first; filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistID) {
		Intent outIntent = new Intent();
		outIntent.setAction(ACTION_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(_EXT_STATUS, status.name());

		if (playlistFilename != null) {
			outIntent.putExtra(_EXT_FILENAME, playlistFilename);
		}

		if (playlistID != null) {
			outIntent.putExtra(_EXT_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * With maxPlaylistAge 86400000 and a header timestamp 90000000 ms before now, the age 90000000
	 * exceeds the limit, so the status is STALE and null is returned; a timestamp in the future
	 * gives a negative age and is also STALE, and maxPlaylistAge 0 skips the check.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxPlaylistAge) {
		Playlist result = null;

		// load the asset
		PlaylistLoader loader = new PlaylistLoader();
		if (loader != null) {
			this.loader = loader;
			try {
				final long nowMilliSecs = System.currentTimeMillis();

				loader.readHeader(this, playlistFilename);

				// If the header read was cancelled or interrupted, null is returned with the
				// status left at LOADING.
				if (!this.loader.isCancelled() && !this.loader.isInterrupted()) {
					final long timeSinceLastChangeMilliSecs = nowMilliSecs - this.loader.timestamp;
					if (maxPlaylistAge > 0 && (timeSinceLastChangeMilliSecs < 0 || timeSinceLastChangeMilliSecs > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before the LOADED broadcast and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught ahead of IOException because it is a subclass; a
				// missing file gives NOT_FOUND and other read failures ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with no write; otherwise the
	 * loader is published to the field before writing so a cancel can reach it, and a write
	 * failure broadcasts ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, final String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			PlaylistLoader loader = new PlaylistLoader(playlist);

			if (loader != null) {
				this.loader = loader;
				try {
					this.loader.write(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	private void broadcastSaved(String playlistFilename) {
		Intent outIntent = new Intent();
		outIntent.setAction(ACTION_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(_EXT_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Updates the in-memory field and the persisted copy together; commit writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * The key and preferences name must match what getStatus reads, or status queries fall back to
	 * UNKNOWN.
	 */
	private void saveStatus(String statusName, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625286.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(statusName, playlistStatus.name());
				editor.commit();
			}
		}
	}
}
