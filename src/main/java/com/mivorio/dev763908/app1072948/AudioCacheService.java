/*
 * Runs the app's audio cache as an Android service. It holds an in-memory AudioCacheMap for the
 * currently selected cache file and starts downloads, loads, saves and deletes by handing intents
 * to other services. It then listens for their local broadcasts to update item state and to
 * rebroadcast status to the rest of the app. Shared state ties these together: currentCache and
 * currentFilename name the active map; pendingUrls and activeDownloads decide when to leave the
 * foreground; loadingFilename and savingFilename allow one load and one save in flight;
 * lastChangeTime against lastSaveTime decides whether a save is needed. onCreate must run first,
 * because it obtains the broadcast manager and registers every receiver.
 */
package com.mivorio.dev763908.app1072948;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev763908.app1072948.AudioCacheMap.FileDeleteCallback;
import com.mivorio.dev763908.app1072948.CacheEventListener.ItemCallback;
import com.mivorio.dev763908.app1072948.CacheItem.CacheState;
import com.mivorio.dev763908.app1072948.FileDeleteTask.DeleteResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
	/**
	 * Capacity passed to each AudioCacheMap this service creates.
	 */
	final static int CACHE_SIZE = 1024;
	final static String EXTRA_FILE = "com.mivorio.dev763908.app1072948.extra.FILE";
	final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT";
	final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.STATUS_CHANGE";
	final static String EXTRA_STATUS = "com.mivorio.dev763908.app1072948.extra.STATUS";
	final static String EXTRA_FILENAME = "com.mivorio.dev763908.app1072948.extra.FILENAME";
	/**
	 * Set in onCreate; every status broadcast and every receiver goes through this in-process
	 * manager.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the cache file whose load is in flight, or empty; it blocks a duplicate startLoad
	 * and filters stale loader results.
	 */
	private String loadingFilename;
	/**
	 * Name of the cache file whose save is in flight, or empty; startSave refuses a second save of
	 * the same name until the saver reports back.
	 */
	private String savingFilename;
	/**
	 * Stamped whenever an item changes state or a cache is loaded or merged; compared with
	 * lastSaveTime to detect unsaved work.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the running save; on success it becomes lastSaveTime, so changes made while
	 * the save ran still count as unsaved.
	 */
	private long saveStartTime;
	/**
	 * URLs whose downloads this service is tracking; kept null instead of empty so isPending can
	 * short-circuit.
	 */
	private Set<String> pendingUrls;
	private ItemCallback externalListener;
	/**
	 * Counts raises of the foreground notification; the finishing handlers lower it, and when it
	 * reaches zero they save and leave the foreground.
	 */
	private int activeDownloads;

	/**
	 * Each call raises the counter; reusing the same notification id makes startForeground replace
	 * the shown notification instead of adding one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads ++;
		startForeground(R.id.audio_download_notification, notification);
	}

	final static String BROADCAST_DOWNLOADED = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.DOWNLOADED";
	final static String BROADCAST_DOWNLOADING = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.DOWNLOADING";
	final static String BROADCAST_DELETED = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.DELETED";
	final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.ALREADY_IN_CACHE";
	final static String EXTRA_FROM_URI = "com.mivorio.dev763908.app1072948.extra.FROM_URI";
	final static String EXTRA_TO_PATH = "com.mivorio.dev763908.app1072948.extra.TO_PATH";
	final static int ICON = android.R.drawable.stat_sys_download;
	final static String BROADCAST_LOADED = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.LOADED";
	final static String BROADCAST_SAVED = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.SAVED";
	final static String BROADCAST_CANCELLED = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.CANCELLED";
	final static String BROADCAST_ERROR = "com.mivorio.dev763908.app1072948.AudioCache.broadcast.ERROR";
	final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE";
	final static String NOTIFICATION_CHANNEL = "audio_cache";
	/**
	 * Static, so it outlives any one service instance; startSave places a map here and passes only
	 * its file name in the intent.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;
	static int getCacheSize() { return CACHE_SIZE; }
	/**
	 * A null map removes the name's entry; a null or empty name is ignored. The registry is
	 * created on first use.
	 */
	public static void putCache(String filename,AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0) return;
		if(cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
		if(cacheRegistry == null) return;
		if(cache != null) cacheRegistry.put(filename,cache);
		else cacheRegistry.remove(filename);
	}
	/**
	 * Returns null for an empty name or when nothing was ever registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if(filename == null || filename.length() <= 0 || cacheRegistry == null) return null;
		return cacheRegistry.get(filename);
	}

	/**
	 * Writes a permanent flag to private preferences, for example key "notfound_a.cache" set to
	 * true for file "a.cache"; isNotFound reads it back, and mergeAndDelete then skips that name
	 * for good.
	 */
	private static void markNotFound(Context context,String filename) {
		if(filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		String key = "notfound_"+filename;
		editor.putBoolean(key,true);
		editor.apply();
	}

	/**
	 * Ignored for an empty name, a null map, or a name already being saved. savingFilename stays
	 * set until the saver receiver sees SAVED, CANCELLED or ERROR for that name.
	 */
	private void startSave(String filename,AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) return;
		Intent intent = new Intent(this,AudioCacheSaver.class);
		// The map is registered before the saver starts, so the name carried in the intent can be
		// resolved to it.
		putCache(filename,cache);
		intent.putExtra(EXTRA_FILENAME,filename);
		savingFilename = filename;
		// Taken before the start call, so anything changed after this moment compares newer than
		// the eventual lastSaveTime.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this,intent);
	}

	/**
	 * Re-registers the outgoing map under its own name and saves it; setCurrent calls this before
	 * selectCache swaps currentCache.
	 */
	private void saveCurrent() {
		putCache(currentFilename,currentCache);
		saveCache(currentFilename);
	}

	/**
	 * Empty until a file is selected; an empty name makes setCurrent merge the entries gathered so
	 * far into the first selected file.
	 */
	private String currentFilename = "";
	/**
	 * With no map registered for the name, a fresh empty map becomes current at once and the
	 * loader is started; its contents arrive later through the LOADED broadcast, which calls back
	 * here with isNew true. With a registered map, this service's callbacks are reattached; when
	 * isNew is true and the map differs from the current one, the current map's entries are merged
	 * into it before it replaces it.
	 */
	private void selectCache(String filename,boolean isNew) {
		AudioCacheMap cache = getCache(filename);
		if(cache == null) {
			cache = new AudioCacheMap(AudioCacheService.getCacheSize(),deleteCallback);
			currentCache = cache;
			cache.itemCallback = statusListener;
			putCache(filename,cache);
			startLoad(filename);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.itemCallback = statusListener;
			if(isNew && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Expects a non-null name, and an empty one is ignored. Selecting the current name again does
	 * nothing. Switching away from a named file saves that file first. When currentCache is null,
	 * as after onDestroy, the file is selected without merging or saving.
	 */
	public void setCurrent(String filename) {
		if(filename.length() <= 0) return;
		if(currentCache != null) {
			if(filename.equals(currentFilename)) return;
			if(currentFilename == null || currentFilename.length() <= 0) {
				selectCache(filename,true);
				return;
			}
			saveCurrent();
		}

		selectCache(filename,false);
	}

	private static boolean isNotFound(Context context,String filename) {
		if(filename == null || filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if(prefs == null) return false;
		String key = "notfound_"+filename;
		return prefs.getBoolean(key,false);
	}

	/**
	 * Asks the loader to read another cache file in merge mode; names flagged not found and the
	 * current file are skipped. The loader receiver's LOADED branch does the merge and the delete.
	 */
	public void mergeAndDelete(String filename) {
		if(filename.length() <= 0) return;
		if(isNotFound(this,filename)) return;
		if(filename.equals(currentFilename)) return;
		Intent intent = new Intent(this,AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE,true);
		startService(intent);
	}

	/**
	 * Starts a save of the current file only when some item changed after the last successful save
	 * began.
	 */
	private void saveIfChanged() {
		boolean needsSave = hasUnsavedChanges();
		if(needsSave) {
			long currentMillis = System.currentTimeMillis();
			startSave(currentFilename,currentCache);
		}
	}

	private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

	/**
	 * File name to load once the running save ends; every saver outcome starts it and clears it,
	 * and startLoad clears it when that name is loaded directly.
	 */
	private String queuedFilename = "";

	/**
	 * Given to every map this service creates or adopts; it turns a delete result into a DELETED
	 * broadcast, or into an ERROR broadcast whose message names the path.
	 */
	private FileDeleteCallback deleteCallback = new FileDeleteCallback() {
		@Override
		public void onFileDeleted(String url,String path,boolean success) {
			if(success) {
				broadcastDeleted(url,path);
			} else {
				String filename = getString(R.string.unable_to_delete_file,path);
				broadcastErrorMessage(url,filename);
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteCallback declared above is already set
	 * when this map is built.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(CACHE_SIZE,deleteCallback);

	/**
	 * Built once and reused; callers change the content text and progress on this shared builder.
	 * The channel it names is created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			Context context = getApplicationContext();
			String channelId = NOTIFICATION_CHANNEL;
			notificationBuilder = new NotificationCompat.Builder(context,channelId)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(ICON)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Acts when the intent's cache file name equals the current one, or when the current map
	 * already holds the URL; otherwise a broadcast changes nothing here except the hand-off of a
	 * finished download to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = false;
			String cacheFilename = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.AUDIO_CACHE_FILENAME");
			if(cacheFilename != null && cacheFilename.equals(currentFilename)) isCurrent = true;
			if("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || currentCache.containsItem(fromUri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setItemStatus(fromUri,CacheState.DOWNLOADING);
						// Only the URL is recorded here, and the counter is left unchanged; the
						// decrements below clamp it at zero.
						addPendingUrl(fromUri);
						broadcastDownloading(fromUri,path);
					}
				}
			}
			if("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || currentCache.containsItem(fromUri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setItemFlag(fromUri,true);
						currentCache.setItemStatus(fromUri,CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent != null) {
								try {
									// A cancelled autoplay PendingIntent is ignored, and the
									// download still counts as finished.
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException ex) {
								}
							}
						}
						// Read before the removal below, which may drop the whole set and make
						// isPending false.
						boolean wasPending = isCurrent || isPending(fromUri);
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(fromUri,path);
						// Only a tracked download lowers the counter; the last one to finish saves
						// the map and removes the foreground notification.
						if(wasPending) {
							activeDownloads --;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for another cache file are recorded in that file by the updater
					if(!isCurrent) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Forwarded only when the cache name, URL and target path are all
						// non-empty.
						if(cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
							// All original extras, autoplay ones included, are copied, then KEY
							// and PATH are set for the updater; its SAVED reply is handled by
							// AudioCacheUpdaterReceiver.
							if(intent != null) updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUDIO_CACHE_FILENAME",cacheFilename);
							updateIntent.putExtra("com.mivorio.dev763908.app1072948.extra.KEY",fromUri);
							updateIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PATH",path);
							ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
						}
					}
				}
			}
			if("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || currentCache.containsItem(fromUri)) {
						long partial = intent.getLongExtra("com.mivorio.dev763908.app1072948.extra.PROGRESS_BYTES",0);
						long total = intent.getLongExtra("com.mivorio.dev763908.app1072948.extra.TOTAL_BYTES",0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						String filename = "";
						// Keeps the part after the last '/' or, if there is none, after the last
						// '\'; for example "/cache/audio/x.mp3" gives "x.mp3". A null path leaves
						// the text empty.
						if(path != null) {
							filename = path;
							int i = filename.lastIndexOf('/');
							if(i < 0) i = filename.lastIndexOf('\\');
							if(i >= 0) filename = filename.substring(i+1);
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(filename);
						// Missing byte counts default to 0. Example: total 5000 and partial 1250
						// show the bar a quarter full.
						builder.setProgress((int)total,(int)partial,false);
						Notification notification = builder.build();
						// Same id as the foreground notification, so the progress updates it in
						// place.
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			}
			if("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || currentCache.containsItem(fromUri)) {
						currentCache.setItemStatus(fromUri,CacheState.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's message is forwarded in EXTRA_FILE; without one, a bare
						// ERROR carrying an empty EXTRA_FILE is sent.
						if(message != null && message.length() > 0) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_ERROR);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra(EXTRA_FILE,message);
							localBroadcastManager.sendBroadcast(statusIntent);
						} else {
							broadcastError();
						}
						boolean wasPending = isCurrent || isPending(fromUri);
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty()) pendingUrls = null;
						}
						if(wasPending) {
							activeDownloads --;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || currentCache.containsItem(fromUri)) {
						// Sends no broadcast of its own; unlike the DOWNLOADED and ERROR branches,
						// the pending set is touched only when the URL counts as pending.
						currentCache.setItemStatus(fromUri,CacheState.CANCELLED);
						boolean wasPending = isCurrent || isPending(fromUri);
						if(wasPending) {
							if(pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if(pendingUrls.isEmpty()) pendingUrls = null;
							}
							activeDownloads --;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Installed as itemCallback on each map this service uses. Every item state change stamps
	 * lastChangeTime, so the next saveIfChanged saves; it then rebroadcasts STATUS_CHANGE with the
	 * status name and item id, and passes the change on to externalListener when one is set.
	 */
	private ItemCallback statusListener = new ItemCallback() {
		@Override
		public void onItemReady(String id,CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction(BROADCAST_STATUS_CHANGE);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(EXTRA_STATUS,status.name());
			statusIntent.putExtra(EXTRA_FILE,id);
			localBroadcastManager.sendBroadcast(statusIntent);
			if(externalListener != null) externalListener.onItemReady(id,status);
		}
	};

	/**
	 * The delegating setters below do nothing and the getters return empty defaults once
	 * currentCache is null, as it is after onDestroy.
	 */
	public void setItemStatus(String url,CacheState status) {
		if(currentCache != null) currentCache.setItemStatus(url,status);
	}

	public void updateItem(String url,int i,CacheState status) {
		if(currentCache != null) currentCache.updateItem(url,i,status);
	}

	public void setItemFlag(String key,boolean flagged) {
		if(currentCache != null) currentCache.setItemFlag(key,flagged);
	}

	public void setPosition(String url,int position) {
		if(currentCache != null) currentCache.setItemPosition(url,position);
	}

	public void setItemSize(String url,int bytes) {
		if(currentCache != null) currentCache.setItemSize(url,bytes);
	}

	public CacheItem getCacheItem(String key) {
		return currentCache != null ? currentCache.getCacheItem(key) : CacheItem.empty();
	}

	public boolean containsItem(String url) {
		return currentCache != null ? currentCache.containsItem(url) : false;
	}

	public boolean isCached(String url) {
		return currentCache != null ? currentCache.isCached(url) : false;
	}

	public String getPath(String url) {
		return currentCache != null ? currentCache.getPath(url) : "";
	}

	public String getTempPath(String url) {
		return currentCache != null ? currentCache.getTempPath(url) : "";
	}

	public String getDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	/**
	 * Every broadcast helper sends its action with CATEGORY_DEFAULT through the local manager
	 * only.
	 */
	final void broadcastDownloading(String url,String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_DOWNLOADING);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FROM_URI,url);
		statusIntent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDownloaded(String url,String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_DOWNLOADED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FROM_URI,url);
		statusIntent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_CANCELLED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_LOADED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Reports a failure without naming a file or giving a message.
	 */
	final void broadcastError() {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILE,"");
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastErrorMessage(String url,String message) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_ERROR_MESSAGE,message);
		statusIntent.putExtra(EXTRA_FILE,url);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDeleted(String url,String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_DELETED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FROM_URI,url);
		statusIntent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastAlreadyInCache(String url,String path) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FROM_URI,url);
		statusIntent.putExtra(EXTRA_TO_PATH,path);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Always saves currentCache, even under a name other than currentFilename when
	 * ACTION_SAVE_CACHE passes one.
	 */
	private void saveCache(String filename) {
		startSave(filename,currentCache);
	}

	/**
	 * Results for any name other than savingFilename are ignored. Every matching outcome clears
	 * savingFilename and then starts the queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename)) {
					// The start time is used, not the finish time, so edits made during the save
					// keep hasUnsavedChanges true.
					lastSaveTime = saveStartTime;
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_SAVED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_FILENAME,filename);
					localBroadcastManager.sendBroadcast(statusIntent);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || filename.length() <= 0) return;
				// Merge mode: the map the loader produced becomes the current map. It keeps the
				// current file name, absorbs the old current entries, and is re-registered under
				// that name. Its own file is deleted with the result ignored, flagged not found,
				// and dropped from the registry.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
					// merge the loaded cache with the current one, then delete its file
					boolean needsDelete = false;
					if(filename.length() > 0 && !filename.equals(currentFilename)) {
						AudioCacheMap cache = getCache(filename);
						if(cache != null) {
							needsDelete = true;
							AudioCacheMap newCache = cache;
							if(newCache != null) {
								newCache.deleteCallback = deleteCallback;
								newCache.itemCallback = statusListener;
								if(newCache != currentCache && currentCache != null)
									newCache.mergeFrom(currentCache);
								currentCache = newCache;
								putCache(currentFilename,currentCache);
								// Resolved in the app's private files directory; the delete runs
								// only if the file is there.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists())
									new FileDeleteTask(new IgnoringDeleteCallback(AudioCacheService.this,path)).execute(path);
								// Flagging stops a later mergeAndDelete from loading this name
								// again.
								markNotFound(AudioCacheService.this,filename);
								if(filename.length() > 0 && cacheRegistry != null) cacheRegistry.remove(filename);
							}
						}
					}
					// Nothing merged means no change stamp and no LOADED broadcast.
					if(!needsDelete) return;
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					return;
				}
				// A normal load counts only for the file still selected; results for a file
				// switched away from are dropped.
				if(!filename.equals(currentFilename)) return;
				// isNew true lets the map registered for this name absorb entries added to the
				// placeholder map while the load ran.
				selectCache(filename,true);
				if(filename.equals(queuedFilename))
					queuedFilename = "";
				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(filename);
				loadingFilename = "";
			} else if("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(loadingFilename)) return;
				broadcastCancelled(filename);
				loadingFilename = "";
			} else if("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is simply flagged, so it is never requested again
				// and no error is broadcast.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
					markNotFound(AudioCacheService.this,filename);
					return;
				}
				if(filename == null || !filename.equals(loadingFilename)) return;
				broadcastError();
				loadingFilename = "";
			} else if("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A merge-mode load error is dropped silently; the name is not flagged, so a later
				// mergeAndDelete may retry it.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)) {
					return;
				}
				if(filename == null || !filename.equals(loadingFilename)) return;
				broadcastError();
				loadingFilename = "";
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads recorded in a cache file other than the current
	 * one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.KEY");
				if(url == null || url.length() <= 0) return;

				String path = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.PATH");
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
				if(autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if(autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch(PendingIntent.CanceledException e) {
						}
					}
				}
				// A tracked URL gets the same bookkeeping as a finished download in the downloader
				// receiver; an untracked one still gets the DOWNLOADED broadcast.
				if(isPending(url)) {
					if(pendingUrls != null) {
						pendingUrls.remove(url);
						if(pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(url,path);
					activeDownloads --;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(url,path);
				}
				return;
			}
			// CANCELLED and ERROR only release tracking for a pending URL and broadcast nothing.
			if("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.KEY");
				if(url == null || url.length() <= 0) return;
				if(!isPending(url)) return;
				if(pendingUrls != null) {
					pendingUrls.remove(url);
					if(pendingUrls.isEmpty()) pendingUrls = null;
				}
				activeDownloads --;
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
			if("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.KEY");
				if(url == null || url.length() <= 0) return;
				if(!isPending(url)) return;
				if(pendingUrls != null) {
					pendingUrls.remove(url);
					if(pendingUrls.isEmpty()) pendingUrls = null;
				}
				activeDownloads --;
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
		}
	}

	/**
	 * Points the static directory that AudioCacheMap uses at the "audio" folder under the app
	 * cache directory.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.directory = new File(getCacheDir(),"audio").getPath();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
		// download progress stays quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int priority = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL,name,priority);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the EMPTY placeholder with a real map before the status
		// listener is attached.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(CACHE_SIZE,deleteCallback);
		currentCache.itemCallback = statusListener;
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev763908.app1072948.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver,filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,filter);
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,filter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev763908.app1072948.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver,filter);
		}
	}

	/**
	 * Receivers are unregistered first so that no late result changes state during teardown.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after savingFilename was reset, so an earlier save of the same name cannot block
		// this final one.
		saveIfChanged();
		if(currentCache != null) {
			// Detached because the map may stay in the static registry after this instance is
			// gone.
			currentCache.itemCallback = null;
			currentCache.deleteCallback = null;
		}
		// A null map turns the public item methods into no-ops.
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	final static String ACTION_START = "com.mivorio.dev763908.app1072948.AudioCache.action.START";
	final static String ACTION_SAVE_CACHE = "com.mivorio.dev763908.app1072948.AudioCache.action.SAVE_CACHE";
	final static String ACTION_LOAD_CACHE = "com.mivorio.dev763908.app1072948.AudioCache.action.LOAD_CACHE";
	final static String ACTION_SET_ITEM = "com.mivorio.dev763908.app1072948.AudioCache.action.SET_ITEM";
	final static String ACTION_DOWNLOAD = "com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "com.mivorio.dev763908.app1072948.AudioCache.action.DELETE";
	final static String EXTRA_OVERWRITE = "com.mivorio.dev763908.app1072948.extra.OVERWRITE";
	final static String EXTRA_AUTOPLAY = "com.mivorio.dev763908.app1072948.extra.AUTOPLAY";
	final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev763908.app1072948.extra.ONLY_IF_CHANGED";
	final static String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev763908.app1072948.extra.MERGE_AND_DELETE";

	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Starts a download without overwrite, autoplay or a PendingIntent.
	 */
	public boolean queueDownload(String url) {
		return download(url,false,false,null);
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file present, or just
	 * started. It returns false with no map, an empty URL, or caching disabled. overwrite only
	 * skips the cached-file check.
	 */
	public boolean download(String url,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
		if(isPending(url)) return true;
		if(currentCache == null || url == null || url.length() <= 0)
			return false;
		if(!overwrite && currentCache.isCached(url)) {
			String toFile = currentCache.getPath(url);
			File toPath = new File(toFile);
			if(toPath.exists()) {
				// A cached entry whose file still exists is marked READY and reported as
				// ALREADY_IN_CACHE; a missing file falls through to a new download.
				currentCache.setItemStatus(url,CacheState.READY);
				broadcastAlreadyInCache(url,toFile);
				return true;
			}
		}
		if(!CacheSettings.isEnabled()) return false;
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The foreground notification is shown and the counter raised only after the checks
		// above, so each raise is matched by a URL that is marked pending below.
		showForegroundNotification(notification);
		currentCache.setItemStatus(url,CacheState.QUEUED);
		String cacheDirectory = currentCache.getDirectory();
		File cachePath = new File(cacheDirectory);
		// The return value is ignored; mkdirs is false when the directory already exists.
		cachePath.mkdirs();
		// The temp path is stored on the item before the downloader starts.
		String tempFile = currentCache.generateTempPath(url);
		currentCache.setTempPath(url,tempFile);
		Intent intent = new Intent(this,FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI,url);
		intent.putExtra(EXTRA_TO_PATH,currentCache.getPath(url));
		intent.putExtra("com.mivorio.dev763908.app1072948.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra(EXTRA_AUTOPLAY,autoplay);
		intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUDIO_CACHE_FILENAME",currentFilename);
		intent.putExtra("com.mivorio.dev763908.app1072948.extra.TIMESTAMP",System.currentTimeMillis());
		if(autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
		// The downloader always receives false here, whatever the overwrite argument.
		intent.putExtra(EXTRA_OVERWRITE,false);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		// text/html is listed as an unacceptable type for the downloader.
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev763908.app1072948.extra.UNACCEPTABLE_MIME_TYPES",mimeTypes);
		startService(intent);
		// The URL is marked pending after the start, which matches the counter raised above.
		addPendingUrl(url);
		return true;
	}

	private void addPendingUrl(String url) {
		if(pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is sent a cancel; pending tracking and the counter change
	 * later, when CANCELLED arrives.
	 */
	public void cancelDownload(String url) {
		if(currentCache != null && url != null && url.length() > 0) {
			CacheState status = currentCache.getStatus(url);
			if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev763908.app1072948.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI,url);
				intent.putExtra("com.mivorio.dev763908.app1072948.extra.TIMESTAMP",System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUDIO_CACHE_FILENAME",currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever caching is enabled and the URL is cached, even though deletion
	 * finishes later and may fail. A file already gone is cleared at once without a broadcast.
	 */
	public boolean deleteDownload(final String url) {
		if(currentCache != null && url != null && url.length() > 0 && CacheSettings.isEnabled() && currentCache.isCached(url)) {
			final String path = currentCache.getPath(url);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					DeleteResultCallback resultCallback = new DeleteResultCallback() {
						@Override
						public void onResult(boolean deleted) {
							if(deleted) {
								// The flag is cleared and the status reset to READY, so the item
								// counts as no longer stored.
								currentCache.setItemFlag(url,false);
								currentCache.setItemStatus(url,CacheState.READY);
								broadcastDeleted(url,path);
							} else {
								broadcastErrorMessage(url,getString(R.string.unable_to_delete_file,path));
							}
						}
					};
					new FileDeleteTask(resultCallback).execute(path);
				} else {
					currentCache.setItemFlag(url,false);
					currentCache.setItemStatus(url,CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A name already loading is not started twice; loadingFilename is cleared by the loader
	 * receiver when a result arrives.
	 */
	void startLoad(String filename) {
		if(filename == null || filename.length() <= 0
			|| filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this,AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		loadingFilename = filename;
		startService(intent);
		if(filename.equals(queuedFilename)) queuedFilename = "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Expects a non-null intent and action. START and SET_ITEM only keep the service started.
	 * SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given, and
	 * onlyIfChanged skips a save when nothing changed.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {

		} else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				if(currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
			if(!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				if(currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			startLoad(filename);
		} else if(action.equals(ACTION_SET_ITEM)) {

		} else if(action.equals(ACTION_DOWNLOAD)) {
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(url,overwrite,autoplay,autoplayIntent);
		} else if(action.equals(ACTION_DELETE)) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteDownload(url);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
