/*
 * Loads, expands and saves a playlist on the service's worker thread, handling one queued intent
 * at a time in onHandleIntent. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus, isLoading and
 * isBusySaving even when the service is not running. Results go out as local broadcasts: loaded,
 * not loaded, expanded, saved or error. The current playlist lives in a static field: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it, so those two need an earlier load or
 * setCurrentPlaylist. A CANCEL intent is handled at once on the main thread in onStartCommand,
 * flagging the in-flight loader or expander so the worker's checks report cancellation.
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

public class Audio625281_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies it into the STATUS extra, so it must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a service instance; the next intent may be handled by a new
	 * instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on every load and save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel the current operation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by CANCEL it stays set for the rest of this service instance, so later intents
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	
	public Audio625281_PlaylistManager(){
		super("Audio625281_PlaylistManager");
	}
	
	 /**
	  * Max age 0 turns off the age check in loadPlaylist, which needs maxAgeMillis > 0; an intent
	  * without this extra gets the 86400000 ms (24 hours) default instead.
	  */
	 static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.LOAD", null, context, Audio625281_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	 
	/**
	 * Reads the header first to get the saved timestamp, then the body only if the file is young
	 * enough. It returns null when the file is stale, missing, unreadable or cancelled, with the
	 * status saying which. On success it sets FRESH and tells AudioService; the caller sets
	 * currentPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader != null){
			try {
				// Taken before the header read, so age is measured from the start of this call.
				long now = System.currentTimeMillis();
				this.playlistLoader.readHeader(this, filename);
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isInterrupted()){
					// Check the age of the playlist.
					long age = now - this.playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, age is
					// 90000000, so the result is STALE and null. A timestamp in the future gives a
					// negative age and is also stale.
					if(maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)){
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	 static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value, not the field, so it works from any component. It returns UNKNOWN
	 * when the key is absent; a stored name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts for both isLoading and isBusySaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix(){
		return "com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.";
	}
	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sets the field and persists the value synchronously, so callers can broadcast right after
	 * and pollers see the same value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.CANCEL".equals(action)){
				this.cancelled = true;
				// Stop any load or expansion that is in progress.
				if(this.playlistLoader != null)
					this.playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(playlistExpander != null)
					this.playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		// If anything is loading we need to interrupt it.
		if(status != PlaylistStatus.SAVING){
			if(this.playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				this.playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(this.playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before any work, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails with ERROR_LOADING and an error broadcast.
				if(filename != null && !"".equals(filename)){
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checks the flag and both helpers because cancellation can reach any of them
					// from the main thread during the load.
					if(!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())){
	
						if(playlist != null){
							// Let the UI know we're done.
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored statically so later EXPAND and SAVE intents operate on
								// it.
								Audio625281_PlaylistManager.this.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Sent when nothing was cancelled but no playlist came back; the
							// STATUS extra carries what loadPlaylist left, such as STALE or
							// NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.EXPAND".equals(action)){
				// Builds a new playlist from the current one's metadata plus tracks from four
				// string-array resources. With no current playlist it ends with ERROR_EXPANDING
				// and an error broadcast without ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = Audio625281_PlaylistManager.this.currentPlaylist;
				if(playlist != null){
					String playlistId = playlist.id;
					Resources resources = null;
					// All four ids must be supplied: a missing extra gives 0, which is not a valid
					// resource, and getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null && (resources = getResources()) != null){
							// The expander takes id and title; the lines below copy the remaining
							// metadata so the expanded playlist keeps it.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(this.playlistExpander != null){
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.imageUrl = playlist.imageUrl;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.link = playlist.link;
								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
				// Cancellation is checked before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio625281_PlaylistManager.this.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs on the same worker thread after the broadcast, so status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpanding){
						savePlaylist(expandedPlaylist, filename);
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
			else if("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.SAVE".equals(action)){
				// Saves the current playlist; if there is none or the filename is missing,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio625281_PlaylistManager.this.currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader and stores it in the field, so a CANCEL or onDestroy
	 * during the write targets this writer. Success gives SAVED and PLAYLIST_SAVED; an IOException
	 * gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String savePath){
		if(playlist == null || savePath == null || "".equals(savePath)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePath, null);
		}
		else {
			// Set again here because EXPAND calls this directly; onDestroy checks SAVING to leave
			// the writer running.
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(this.playlistLoader != null){
				try {
					this.playlistLoader.write(this, savePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savePath);
				}catch(IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePath, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String savePath){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", savePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Filename and playlist id are added only when not null, so receivers must check whether each
	 * extra is present.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}
}
