/*
 * Runs playlist load, expand, save and cancel requests, with IntentService handling queued intents
 * one at a time on its worker thread. Load reads a file header, checks its timestamp against a max
 * age, reads the body and keeps the result in the static currentPlaylist. Expand builds a new
 * playlist from that current one plus track data held in string-array resources, and can then save
 * it. Each step records its status both in a field and in private SharedPreferences, which the
 * static helpers read back for other components. Results and failures go out as local broadcasts;
 * a cancel request arrives through onStartCommand and flags the running loader and expander.
 */
package com.mivorio.dev763908.app1072948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625299_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load or save, so a cancel from the main thread reaches whichever loader
	 * is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND on this same
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the playlist outlives the service instance between requests; EXPAND and SAVE read
	 * it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio625299_PlaylistManager() {
		super("Audio625299_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so destroying the service does not
		// mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or interrupted; on
	 * cancel or interrupt the status stays as the caller set it, usually LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// Taken before the header read, so the time spent reading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			
			loader.readHeader(this, filename);
			
			if (!loader.isCancelled()) {
				if (!loader.isInterrupted()) {
					long age = now - loader.timestamp;
					
					// With the one-day default of 86,400,000 ms, a 25-hour-old header gives an age
					// of 90,000,000 ms and is STALE; a timestamp in the future gives a negative
					// age and is STALE too.
					if (maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			failureStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			failureStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// Only exceptions overwrite the status here; the success and stale paths have already set
		// it.
		if (failureStatus != PlaylistStatus.UNKNOWN) {
			setStatus(failureStatus);
		}
		
		return playlist;
	}

	/**
	 * Null or empty input skips the write and reports ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// The enum name is stored so readStatus can turn it back with valueOf.
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is in the preferences before the
				// worker moves on.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus first for the
	 * broadcast to name the right failure.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Creates an intent that makes this service load the playlist
	 * from the given file. A max age of 0 disables the staleness check.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.action.LOAD", null,
				context, Audio625299_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; intents from createLoadIntent
				// always carry 0.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load because a cancel can arrive mid-read; a playlist read in
				// that window is discarded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when
					// the loader was interrupted.
					broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlist.id;
				Resources resources = null;
				// Each missing resource-id extra defaults to 0.
				int filesResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
				// A null filename also reads the flag; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else {
					if (playlist != null)
						resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) { 
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the current playlist's metadata so the expanded playlist
							// keeps its description, image, author and link along with the id and
							// title given to the constructor.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while tracks were added or the playlist was built.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is notified with the expanded playlist. The
					// expanded one only goes into currentPlaylist afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so listeners hear of the
					// expansion before the SAVED broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if ("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy; the CANCEL intent still goes to super and is later queued, where
	 * onHandleIntent matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise it returns the last value setStatus
	 * wrote, even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the stored status, so it works without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Matches the start of the action and broadcast names used here; the extra keys use a shorter
	 * prefix and do not start with it.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev763908.app1072948.Audio625299.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
