/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Each step records its progress through setStatus, which keeps the volatile status field
 * and a SharedPreferences entry in step, so the static is* queries can read it from any component.
 * Results go out as local broadcasts, and their status extra comes from that field. The static
 * currentPlaylist is shared by all jobs: a successful load or expansion replaces it, and expand
 * and save read it.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625282_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot; readStatus and writeStatus use this prefix with that dot cut off as the
	 * SharedPreferences file name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev763908.app1072948.Audio625282.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	// Extra data keys: actions
	private static final String EXTRA_PREFIX = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Extra data keys: broadcast
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives each service instance; the expand and save jobs read it, and only
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy and by broadcastError, which copies its
	 * name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand while a job may be running on the worker thread;
	 * once true it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio625282_PlaylistManager() {
		super(Audio625282_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Reads the persisted status, so callers need no running service; returns UNKNOWN when no
	 * status has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expansion counts as loading here and also counts as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625282_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because cancellation arrives from onStartCommand on another
			// thread; expander may be left over from an earlier expand job in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null playlist without cancellation means the read did not succeed; the status
			// extra carries the status that loadPlaylist left, such as STALE or NOT_FOUND.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			broadcastLoaded(filename, playlist);
			return;
		}

		// Expansion works on currentPlaylist, so a load or a call to setCurrentPlaylist must have
		// run earlier in this process.
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = sourcePlaylist.id;
			boolean saveAfterExpanding = false;
			Playlist playlist = null;
			// Absent resource ids default to 0; all four arrays are looked up and passed together
			// to addTracks.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so the save flag can still be read; savePlaylist
			// then rejects the null name and reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else {
				final Resources res = getResources();
				if (res != null) {
					// The expander starts from the source playlist's id and title, and the lines
					// below copy its other metadata, so only the track list is rebuilt from
					// resources.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						final String[] trackFilesArray = res.getStringArray(filesResId);
						final String[] trackTitlesArray = res.getStringArray(titlesResId);
						final String[] trackDescriptionsArray = res.getStringArray(descriptionsResId);
						final String[] trackTypesArray = res.getStringArray(trackTypesResId);
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.author = sourcePlaylist.author;
						expander.link = sourcePlaylist.link;
						playlist = expander.addTracks(trackFilesArray, trackTitlesArray, trackDescriptionsArray, trackTypesArray).build();
					}
				}
			}

			// A cancel that arrives during addTracks or build is caught here, after that work has
			// finished.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService learns of the new playlist before receivers do; broadcastExpanded also
			// makes it the currentPlaylist.
			AudioService.onPlaylistExpanded(playlist);
			broadcastExpanded(playlist);
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
			// filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// A cancel intent still reaches the queue because onStartCommand passes it on to super, so
		// this branch must do nothing.
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a file write in progress is not marked
		// cancelled; a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job that is
		// running now instead of waiting behind it.
		if ((intent !=null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist with the specified filename.
	 * If the playlist is stale, i.e. older than the specified maxAge, the method returns null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				// readHeader fills timestamp; the age is measured from the time taken before the
				// read, so time spent reading the header does not count.
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					long age = startTime - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before startTime,
					// the age is 90000000, so the result is STALE; a timestamp after startTime
					// gives a negative age, which is also STALE; a maxAge of 0 skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before broadcastLoaded sets currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the read is stale, missing, unreadable, cancelled or interrupted.
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Every failure (a null playlist, a null or empty filename, or an IOException from write)
		// falls through to ERROR_SAVING and an error broadcast; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Because loader is replaced with a writer here, onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Must run before any broadcastError call, since that call reads status for its status extra.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		writeStatus("STATUS", playlistStatus);
	}

	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status before the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers that call
			// getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when non-null, so receivers must allow for
		// either one to be absent.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
