/*
 * IntentService that loads, expands and saves a Playlist, handling one queued intent at a time on
 * its worker thread. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the is... helpers, and
 * outcomes are reported through local broadcasts. The latest loaded or expanded playlist sits in a
 * static field that EXPAND and SAVE read, so a LOAD or a setLoadedPlaylist call must come first.
 * CANCEL is handled on the main thread in onStartCommand, setting flags that the worker checks
 * after it loads or expands.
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

public class Audio625278_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.action.CANCEL";
	
	/**
	 * onStartCommand writes these on the main thread and onHandleIntent reads them on the worker
	 * thread; volatile makes the writes visible across the two threads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	private static Playlist loadedPlaylist;

	public Audio625278_PlaylistManager() {
		super("Audio625278_PlaylistManager");
	}
	
    /**
     * The max age of 0 disables the age check in loadPlaylist, so the file is read however old its
     * header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625278_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
    }
	
	/**
	 * The header is read before the body so the age check can skip a full read. For example, a max
	 * age of 86,400,000 ms and a header written 90,000,000 ms ago gives STALE and no read. A
	 * timestamp in the future gives a negative age, which is also STALE unless the max age is 0 or
	 * less. The method returns null for cancelled, stale, missing or failed loads, and the status
	 * it records tells these apart.
	 */
	private Playlist loadPlaylist(String fn, long maxAgeInMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return pl;
		try {
			long now = System.currentTimeMillis();
			loader.readHeader(this, fn);
			if (loader.isCancelled() || loader.isInterrupted()) return pl;
			long age = now - loader.timestamp;
			// && binds tighter than ||, so a non-positive max age accepts any age.
			if (maxAgeInMilliSecs <= 0 || age >= 0 && age <= maxAgeInMilliSecs) {
				pl = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/**
	 * This reads the persisted value rather than the field, so it works from other components
	 * without a running service; it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferencesPrefix() {
		return "com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty file name records ERROR_SAVING and broadcasts an error
	 * without writing anything. Otherwise SAVING is persisted before the write, so
	 * isSavingOrExpanding reports true while it runs.
	 */
	private void savePlaylist(Playlist p, String fn) {
		if (p == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		try {
			loader.write(this, fn);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fn);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}
	
	/**
	 * The field and the preferences are kept in step; commit writes synchronously, which is
	 * acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void broadcastPlaylistSaved(String fn) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fn);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) return;
		ed.putString(key, s.name());
		ed.commit();
	}
	
	/**
	 * The current status name goes in the broadcast so receivers can tell which step failed; the
	 * file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fn, String pid) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", status.name());
		if (fn != null) intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fn);
		if (pid != null) intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", pid);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// stop any unfinished work, but let a save run to completion
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isSaving() || loader.isLoading())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread, before the intent is queued, so a CANCEL reaches a job that is
	 * already running. The intent is still handed to super and queued, but no action block in
	 * onHandleIntent matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fn = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets 0.
			long maxAgeInMilliSecs = intent.getLongExtra(
					"com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
			
			if (fn == null || "".equals(fn)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fn, null);
				return;
			}
			
			Playlist p = loadPlaylist(fn, maxAgeInMilliSecs);
		
			// A cancel that arrives during loading discards even a successfully read playlist, and
			// loadedPlaylist is left unchanged.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fn, null);
				return;
			}
			
			if (p != null) {
				if (p != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = p;
					i.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fn);
					i.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(i);
				}
				return;
			}

			{
				// The status carried here is what loadPlaylist recorded, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent i = new Intent();
				i.setAction("com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", fn);
				broadcastManager.sendBroadcast(i);
				return;
			}
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = getLoadedPlaylist();
			String pid = null;
			Playlist results = null;
			if (p != null) {
				pid = p.id;
				int filesId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fn = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
				// Saving happens only when the flag is set and the name is not empty; a null name
				// still passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveOnComplete = ("".equals(fn) ? false : intent.getBooleanExtra(
						"com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes its metadata from the loaded playlist, and build()
						// returns a separate playlist that holds the added tracks.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descs = res.getStringArray(descsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.author = p.author;
							expander.link = p.link;
							results = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				// This is checked after building, so a cancel during expansion drops the results.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
			
				if (results != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the expanded results, and loadedPlaylist is
					// replaced by them as well.
					AudioService.onPlaylistExpanded(results);
					if (results != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev763908.app1072948.Audio625278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = results;
						i.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID", results.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the EXPANDED broadcast, which moves the status on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveOnComplete) savePlaylist(results, fn);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else {
				// No playlist has been loaded, so the error carries a null id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pid);
			}
		}
		
		// The three action blocks are separate ifs, but every path of LOAD returns and no intent
		// has two actions, so each intent runs only one block.
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist p = getLoadedPlaylist();
			String fn = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME");
			savePlaylist(p, fn);
		}
	}

}
