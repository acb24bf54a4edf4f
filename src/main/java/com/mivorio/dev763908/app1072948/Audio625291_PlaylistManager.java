/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static isExpanding-style checks
 * can read progress from any component. A loaded or expanded playlist becomes the static current
 * playlist. Expand builds on that playlist and save writes it out, and an expand can chain a save.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the service, cancels
 * the active loader and expander, and stops the service.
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

public class Audio625291_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last status written to preferences. It is volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it survives beyond a single service instance; later expand and save intents use
	 * whatever a load or expand left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * One loader field serves both reading and writing, and onStartCommand and onDestroy reach it
	 * from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept after an expand finishes, so a later load in the same instance also treats an already
	 * cancelled expander as a cancelled load.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	// volatile since set from another thread:
	private volatile boolean cancelled;

	/** action constants */
	private static final String ACTION_LOAD = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.action.CANCEL";
	
	/** broadcast constants */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager.broadcast.ERROR";

	/** extra constants */
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1072948.PlaylistManager.extra.PLAYLIST_ID";
	
	/** PREF constants */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREF_PREFIX = "com.mivorio.dev763908.app1072948.Audio625291.PlaylistManager";
	
	/**
	 * Action to load a @{link Playlist} given a file name and a max
	 * age.  Notice that if the file where the Playlist is stored does not exists or
	 * the file timestamp is beyond the max age, no Playlist will be loaded and 
	 * the status is set accordingly.
	 */
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio625291_PlaylistManager.ACTION_LOAD,
			null, context, Audio625291_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return i;
	}
	
	/**
	 * Reads only the header first to get the file's timestamp, and reads the full playlist only if
	 * it is young enough. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null in
	 * every case except FRESH. If the loader reports cancelled or interrupted after the header, no
	 * status is set here and the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		Playlist playlist = null;
		long now;
		long then;
		long dt;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// now is taken before the header is read, so time spent reading the header does
				// not count toward the age.
				now = System.currentTimeMillis();
				this.loader.readHeader(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isInterrupted()) {
					then = this.loader.timestamp;
					dt = now - then;
					// Example: a max age of 86,400,000 and a timestamp two hours old gives dt
					// 7,200,000, which is FRESH. A timestamp in the future gives a negative dt and
					// is STALE, as is anything older than the max age, unless the max age is 0 or
					// less.
					if ((max_age_millis <= 0) || ((dt >= 0) && (dt <= max_age_millis))) {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller makes this playlist current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it parses the stored enum name, so
	 * a stored string matching no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio625291_PlaylistManager.PREF_PREFIX,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}
	
	public static String getPrefix() {
		return PREF_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Action to save a @{link Playlist} in a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or a write IOException all end in
		// ERROR_SAVING and an error broadcast carrying the filename. Success sets SAVED and
		// broadcasts the filename.
		boolean error = false;
		if ((playlist != null) && (filename != null)
			&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and replaces any loader left from a
			// load, so a cancel arriving now targets this save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
			else {
				return;
			}
		}
		else {
			error = true;
		}
		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated first because broadcastError reads it, so setStatus must be called
	 * before broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(saved);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(Audio625291_PlaylistManager.PREF_PREFIX,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlist_id) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, which is how receivers tell the kind of
		// failure apart.
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		this.broadcaster.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status rather than the field, so any component holding a
	 * Context can use them without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio625291_PlaylistManager() {
		super("Audio625291_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark a running write as cancelled. Otherwise, a loading or saving loader is flagged
		// CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// An expander that is still pending or running is cancelled whatever the status is.
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions.
	 * This runs on the service's background thread.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it.
				final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000L*60L*60L*24L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, max_age_millis);
					// Cancellation is checked even after a successful load. The service flag, the
					// loader, or an expander left from an earlier expand each turn the result into
					// CANCELLED_LOADING, so no loaded broadcast is sent and the current playlist
					// is not replaced.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled())
						&& ((this.expander == null) || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that a playlist has been loaded
								Intent loaded = new Intent();
								loaded.setAction((this.BROADCAST_PLAYLIST_LOADED));
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see it.
								Audio625291_PlaylistManager.setCurrentPlaylist(playlist);
								loaded.putExtra(EXTRA_FILENAME, filename);
								loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(loaded);
							}
						}
						else {
							// Braodcast that no playlist could be loaded
							Intent not_loaded = new Intent();
							not_loaded.setAction((this.BROADCAST_PLAYLIST_NOT_LOADED));
							not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							not_loaded.putExtra(EXTRA_STATUS, this.status.name());
							not_loaded.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(not_loaded);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename never reaches the loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Get Playlist
				Playlist playlist = Audio625291_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlist_id = playlist.id;
					Playlist result = null;
					// Each of the four ids defaults to 0 when absent and is passed to
					// getStringArray, so callers must supply string-array resource ids.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set the save still runs
					// and ends in ERROR_SAVING. An empty filename turns the save off.
					final boolean save_after_expanding = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Expand the playlist
					if (this.cancelled) {
						// Launch was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if ((playlist != null)) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] expand_files = resources.getStringArray(files_res_id);
								final String[] expand_titles = resources.getStringArray(titles_res_id);
								final String[] expand_descriptions = resources.getStringArray(descriptions_res_id);
								final String[] expand_types = resources.getStringArray(track_types_res_id);
								// The expanded playlist copies the current playlist's id, title,
								// source, image URL, author and link.
								this.expander.source = playlist.source;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.link = playlist.link;
								Playlist expanded = this.expander.addTracks(expand_files, expand_titles,
									expand_descriptions, expand_types).build();
								result = expanded;
							}
						}
					}
					// A cancel that arrived during the build takes precedence over a built result.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist_id);
					}
					else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The audio service is notified before the result becomes current and is
						// broadcast. Any save runs last, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							// If the playlist could be expanded, broadcast that it could be 
							Intent expanded = new Intent();
							expanded.setAction((this.BROADCAST_PLAYLIST_EXPANDED));
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio625291_PlaylistManager.setCurrentPlaylist(result);
							expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcaster.sendBroadcast(expanded);
						}
						if (save_after_expanding) {
							this.savePlaylist(result, filename);
						}
					}
					else {
						// Braodcast that the playlist could not be expanded
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist_id);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist checks the playlist and filename itself and overwrites this status
				// with the outcome.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio625291_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while the worker is still busy. The CANCEL intent is still passed to super and
		// later does nothing in onHandleIntent.
		boolean stop_service = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so later load and expand intents handled
				// by this instance also end as cancelled.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stop_service = true;
			}
		}
		if (stop_service) {
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
