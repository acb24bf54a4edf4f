/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each outcome goes out as a local broadcast. Each status
 * change is also written to SharedPreferences, so other code can query it through the static
 * helpers without reaching the service. The static currentPlaylist holds the last loaded or
 * expanded playlist, and the expand and save actions read it, so a load or setCurrentPlaylist call
 * must come first. Cancel requests skip the worker queue and are handled in onStartCommand, where
 * they flag the running loader and expander.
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

public class Audio625287_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a cancel intent and checked by onHandleIntent after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced for every load and save, so onStartCommand and onDestroy can mark whichever one is
	 * running as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Static, so it outlives a service instance that stops between intents in the same process.
	 */
	private static Playlist currentPlaylist = null;

	public Audio625287_PlaylistManager()
	{
		super("Audio625287_PlaylistManager");
	}

	/**
	 * Builds an intent that asks this service to load the given playlist file,
	 * without any limit on the age of the file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; an intent without this extra gets
		// a 24-hour limit in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads only the header first to get the file timestamp, and reads the whole playlist only
	 * when it is fresh enough. For example, with maxAgeMillis 86,400,000 and a file written
	 * 90,000,000 ms ago, the age is over the limit, so the status becomes STALE and null is
	 * returned. A timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			PlaylistStatus newStatus;
			
			try
			{
				long timeNow = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				// A cancelled or interrupted header read sets ERROR_LOADING here; onHandleIntent
				// then sees the cancel flags and replaces it with CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isInterrupted())
				{
					long playlistAge = timeNow - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 ||
						(playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Every path without an exception returns here, so the setStatus below runs only
				// after a caught exception.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private static final String ACTION_LOAD = "com.mivorio.dev763908.app1072948.Audio625287.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625287.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev763908.app1072948.Audio625287.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625287.PlaylistManager.action.CANCEL";

	private static final String PREFIX = "com.mivorio.dev763908.app1072948.Audio625287.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev763908.app1072948.Audio625287.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the "Audio625287." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev763908.app1072948.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread at once, while intents passed to super wait
			// behind the running one. The cancel intent still reaches onHandleIntent, where no
			// branch matches it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels a loader or expander that
				// is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop an unfinished loader unless the playlist is being saved
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null &&
				(playlistLoader.isLoading() ||
				 playlistLoader.isSaving()))
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The expander is cancelled even while saving, unlike the loader above.
		if (playlistExpander != null &&
			(playlistExpander.isRunning() ||
			 playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * These helpers read the stored status rather than the field, so callers need no instance of
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is missing.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														  24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of the three flags turns the result into CANCELLED_LOADING and drops a playlist
			// that was already read.
			if (cancelled || 
				(playlistLoader != null && 
				 playlistLoader.isCancelled()) || 
				(playlistExpander != null && 
				 playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist changes only on a successful load, so expand and save then
					// work on this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a current playlist; without one the else branch reports
			// ERROR_EXPANDING with neither filename nor id.
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null)
			{
				String playlistId = playlist.id;
				// Missing resource ids default to 0 and are passed unchanged to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
											 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander keeps the id and title and copies the other metadata, then
						// builds a new playlist from the four string arrays, read in parallel.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// Cancellation wins over a result. A null result gives ERROR_EXPANDING. Otherwise
				// AudioService is told, currentPlaylist is replaced, the expanded broadcast goes
				// out, and a save follows if it was asked for.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
					// The save runs on this same worker thread before the next queued intent.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current, loaded or expanded, under the given filename.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename. The loader is stored in the field so a
	 * cancel or onDestroy can reach it, but onDestroy leaves the loader alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
			// Only an IOException reaches the error status below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Keeps the field and the stored preference the same, so getStoredStatus sees what the service
	 * sees.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref(PREF_KEY_STATUS, status);
	}
	
	private void writeStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes at once, so the stored status is in place before the broadcast
				// that follows each setStatus.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    
	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed; filename and playlist id are added
		// only when they are known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
