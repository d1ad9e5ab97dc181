/*
 * Keeps an in-memory map of cached audio items, starts downloads through a separate downloader
 * service, and saves and loads the map through saver and loader services. Requests arrive through
 * onStartCommand or the CacheStatusApi methods; they update the map and start a helper service,
 * and each helper reports back by local broadcast to one of four inner receivers. Those receivers
 * update item status, the set of in-flight URIs and the active-download counter, then rebroadcast
 * results to the app. A load requested while a save is running waits in pendingLoad until the
 * saver reports. The static registry cachesByName lets other services find a map by its filename.
 */
package com.draralin.albaloly;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusApi
{
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM only start the service and do nothing
	 * else.
	 */
	private static final String ACTION_START = "com.draralin.albaloly.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.draralin.albaloly.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.draralin.albaloly.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.draralin.albaloly.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.draralin.albaloly.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.draralin.albaloly.AudioCache.action.DELETE";

	/**
	 * Sent to AudioCacheUpdater when a finished download belongs to a cache file other than the
	 * current one.
	 */
	private static final String ACTION_UPDATER_SET_DOWNLOADED = "com.draralin.albaloly.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Extra keys put on requests to the helper services and read back from the broadcasts they
	 * send.
	 */
	private static final String EXTRA_FILENAME = "com.draralin.albaloly.extra.FILENAME";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.draralin.albaloly.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_FROM_URI = "com.draralin.albaloly.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.draralin.albaloly.extra.TO_PATH";
	private static final String EXTRA_OVERWRITE = "com.draralin.albaloly.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "com.draralin.albaloly.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.draralin.albaloly.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TIMESTAMP = "com.draralin.albaloly.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.draralin.albaloly.extra.ACCEPT_HEADER";
	private static final String EXTRA_PROGRESS_BYTES = "com.draralin.albaloly.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.draralin.albaloly.extra.TOTAL_BYTES";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draralin.albaloly.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draralin.albaloly.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.draralin.albaloly.extra.ERROR_MESSAGE";
	private static final String EXTRA_MERGE_AND_DELETE = "com.draralin.albaloly.extra.MERGE_AND_DELETE";
	private static final String EXTRA_KEY = "com.draralin.albaloly.extra.KEY";
	private static final String EXTRA_PATH = "com.draralin.albaloly.extra.PATH";

	/**
	 * Broadcasts this service sends to the rest of the app through the local broadcast manager.
	 */
	private static final String BROADCAST_DOWNLOADED = "com.draralin.albaloly.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_SAVED = "com.draralin.albaloly.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.draralin.albaloly.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_DELETED = "com.draralin.albaloly.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CANCELLED = "com.draralin.albaloly.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.draralin.albaloly.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_ERROR = "com.draralin.albaloly.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_DOWNLOADING = "com.draralin.albaloly.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_CACHE_STATUS = "com.draralin.albaloly.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * The status extra carries the enum constant's name() string, not its ordinal.
	 */
	private static final String EXTRA_STATUS = "com.draralin.albaloly.extra.STATUS";
	private static final String EXTRA_FILE = "com.draralin.albaloly.extra.FILE";

	/**
	 * Replies from the saver service, handled by AudioCacheSaverReceiver.
	 */
	private static final String BROADCAST_AUDIO_CACHE_SAVED = "com.draralin.albaloly.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.draralin.albaloly.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_AUDIO_CACHE_ERROR = "com.draralin.albaloly.AudioCacheSaver.broadcast.ERROR";
	
	/**
	 * Replies from the loader service, handled by AudioCacheLoaderReceiver.
	 */
	private static final String BROADCAST_LOADER_LOADED = "com.draralin.albaloly.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_LOADER_CANCELLED = "com.draralin.albaloly.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_LOADER_FILE_NOT_FOUND = "com.draralin.albaloly.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_LOADER_ERROR = "com.draralin.albaloly.AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * Replies from the downloader service, handled by FileDownloaderReceiver.
	 */
	private static final String BROADCAST_DOWNLOADER_PROGRESS = "com.draralin.albaloly.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADER_DOWNLOADED = "com.draralin.albaloly.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADER_CANCELLED = "com.draralin.albaloly.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADER_DOWNLOADING = "com.draralin.albaloly.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADER_ERROR = "com.draralin.albaloly.FileDownloader.broadcast.ERROR";
	
	/**
	 * Replies from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
	 */
	private static final String BROADCAST_UPDATER_SAVED = "com.draralin.albaloly.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_UPDATER_CANCELLED = "com.draralin.albaloly.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_UPDATER_ERROR = "com.draralin.albaloly.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Added to every outgoing broadcast and to every receiver filter; an intent filter that lists
	 * categories matches only intents carrying them.
	 */
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	private static final String PREF_NAME = "AudioCacheService";
	/**
	 * markNotFound stores a true flag under this prefix followed by the cache filename, for
	 * example "notfound_" plus the filename.
	 */
	private static final String PREFERENCE_NOTFOUND = "notfound_";

	/**
	 * Channel created in onCreate on Android O and later; the notification builder always posts to
	 * it.
	 */
	private static final String CACHE_CHANNEL_ID = "audio_cache";

	// Keeps track of all the registered caches, by filename
	private static Map<String,AudioCacheMap> cachesByName;

	/**
	 * Each receiver is created and registered in onCreate and unregistered and nulled in
	 * onDestroy.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Raised by one for every foreground start in download and lowered when a tracked download
	 * finishes, is cancelled or fails; reaching zero triggers a save and leaves the foreground.
	 */
	private int activeDownloads;
	private long lastChangeTime;	// Timestamp for last change to cache
	private long lastSavedTime;		// Timestamp for last time cache was saved
	/**
	 * Copied into lastSavedTime when the save reports success, so a change stamped while the save
	 * was running still makes hasPendingChanges true afterwards.
	 */
	private long savingStartTime;	// Timestamp for the start of the running save
	
	/**
	 * Written into every download request, so downloader broadcasts can be told apart by which
	 * cache file they belong to.
	 */
	private String currentFilename = "";
	/**
	 * Name of the load in progress; a second request for the same name is dropped until this is
	 * reset to empty.
	 */
	private String loadingFilename;
	/**
	 * A non-empty value defers any load into pendingLoad and blocks a second save of the same
	 * name.
	 */
	private String savingFilename;
	/**
	 * Holds at most one deferred load; a later request replaces an earlier one.
	 */
	private String pendingLoad = "";

	/**
	 * URIs with a download in flight; created on first add and set back to null when it empties,
	 * so every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	
	private StatusListener listener;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates and the foreground start all share one
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Every call must be matched by one decrement in a receiver, or the counter never reaches zero
	 * and the service stays in the foreground. Reusing the same id replaces the visible
	 * notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Given to every map this service adopts: a successful delete sends DELETED with the key and
	 * path, and a failed one sends ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String from, String path, boolean result) {
			if (result) {
				broadcastDeleted(from, path);
			} else {
				String message = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(from, message);
			}
		}
	};

	/**
	 * Built at construction time, before onCreate; onCreate replaces it only when it is null or
	 * the shared EMPTY map.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	// Caches are registered here by filename, so that they can be looked up again.
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
			if (cachesByName !=null) {
				if (cache!=null) {
					cachesByName.put(filename,cache);
				} else {
					cachesByName.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Saved with apply(), which commits in memory at once and writes to disk in the background; a
	 * null or empty filename writes nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREFERENCE_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Registers the map before starting the saver, so the saver can fetch it with getCache by
	 * filename. It does nothing when a save of the same name is already running. For example,
	 * while "a" is saving, a second startSaving("a") returns at once, but startSaving("b")
	 * replaces savingFilename.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, cache);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			savingStartTime = System.currentTimeMillis();
			// On Android O and later, a service started this way must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0) {
			if (cachesByName != null) {
				result = cachesByName.get(filename);
			}
		}
		return result;
	}

	/**
	 * Adopts the map registered under another filename as the current cache, merges the current
	 * entries into it and re-registers it under currentFilename. It then deletes the old file,
	 * flags the old name as not found and drops its registry entry. Returns true only when such a
	 * map was registered; it returns false when the name is empty or equals currentFilename.
	 */
	private boolean mergeAndDelete(String filename) {
		boolean result = false;
		
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(currentFilename)) {
				AudioCacheMap priorCache = AudioCacheService.getCache(filename);
				if (priorCache != null) {
					result = true;
					if (priorCache != null) {
						priorCache.deleteListener = deleteListener;
						priorCache.statusListener = cacheStatusListener;
						// The merge runs into the adopted map, and it is skipped when both
						// references are already the same map.
						if (priorCache != cache && cache != null) {
							priorCache.mergeFrom(cache);
						}
						cache = priorCache;
						AudioCacheService.registerCache(currentFilename, cache);
					}
					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File file = getFileStreamPath(filename);
					String path = file.getAbsolutePath();
					if (file.exists()) {
						// The outcome of this delete is ignored; the map no longer refers to the
						// file either way.
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public void onDeleteResult(boolean result) {
							}
						});
						deleteTask.execute(path);
					}
					markNotFound(this, filename);
					AudioCacheService.registerCache(filename, null);
				}
			}
		}
		return result;
	}

	/**
	 * An event counts for this service when the broadcast names the current cache file, or when
	 * the URI is already marked downloaded in the current map. currentFile is recomputed for every
	 * broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean currentFile = (cacheFilename!=null && cacheFilename.equals(AudioCacheService.this.currentFilename));
			
			if (BROADCAST_DOWNLOADER_DOWNLOADING.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// A download that reports DOWNLOADING becomes tracked even if it started
				// elsewhere; adding a URI that is already tracked leaves the set unchanged.
				if (uri!=null && uri.length() > 0 && (currentFile || cache.isDownloaded(uri))) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(uri);
					
					broadcastDownloading(uri, path);
				}
			}
			
			if (BROADCAST_DOWNLOADER_DOWNLOADED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.isDownloaded(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The finished item is pinned before its status changes, so status
						// listeners see the pinned item.
						cache.setPinned(uri, true);
						cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {}
							}
						}
						// Read before the URI leaves the set, because isPending would report false
						// after the removal.
						boolean updateDatastore = currentFile || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						broadcastDownloaded(uri, path);
						
						if (updateDatastore) {
							activeDownloads--;
							// Clamped so that more completions than foreground starts cannot push
							// the counter below zero; saveIfChanged runs before the notification
							// is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache file, all original extras plus the cache filename, key and
					// path go to AudioCacheUpdater. This also runs when the URI passed the
					// isDownloaded check above, so both branches can act on one broadcast.
					if (!currentFile) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (cacheFilename != null && !cacheFilename.isEmpty() &&
								uri != null && !uri.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent setDownloaded = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent!=null) setDownloaded.putExtras(intent.getExtras());
							setDownloaded.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
							setDownloaded.putExtra(EXTRA_KEY,uri);
							setDownloaded.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
						}
					}
				}
			}
			if (BROADCAST_DOWNLOADER_PROGRESS.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.isDownloaded(uri)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Shows only the last path segment, trying '/' first and then '\'; for
						// example "/files/audio/track.mp3" becomes "track.mp3", and a path with
						// neither separator is shown whole.
						String filename = "";
						if (path != null) {
							filename = path;
							int slash = filename.lastIndexOf('/');
							if (slash < 0) slash = filename.lastIndexOf('\\');
							if (slash >= 0) filename = filename.substring(slash + 1);
						}
						Notification note = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id as the foreground notification, so the progress bar
						// updates that notification in place.
						notificationManager.notify(R.id.audio_download_notification, note);
					}
				}
			}
			if (BROADCAST_DOWNLOADER_CANCELLED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.isDownloaded(uri)) {
						cache.setStatus(uri, CacheItem.Status.CANCELLED);
						// Same bookkeeping as a finished download, except that no DOWNLOADED
						// broadcast or autoplay happens.
						boolean updateDatastore = (currentFile || isPending(uri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if (updateDatastore) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if (BROADCAST_DOWNLOADER_ERROR.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.isDownloaded(uri)) {
						cache.setStatus(uri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// Without a message, the generic error broadcast goes out with an empty
						// file extra instead of the URI.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(uri, errorMessage);
						} else {
							broadcastError();
						}
						boolean updateDatastore = (currentFile || isPending(uri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if (updateDatastore) {
							activeDownloads--;
							if (activeDownloads <= 0) {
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
	 * Creates a low-importance notification channel that is hidden on the lock screen and has no
	 * badge, lights or vibration. It then makes sure a usable map with the status listener is in
	 * place and registers the four receivers. Saving and loading names are reset to empty on
	 * registration so no old operation blocks new ones.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(CACHE_CHANNEL_ID, channelName, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		
		// EMPTY is a shared map and must not be used as the working cache, so it is replaced with
		// a new one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheStatusListener;
		
		if (fileDownloaderReceiver == null) {   // Just to be sure
			IntentFilter fileDownloadFilter = new IntentFilter(BROADCAST_DOWNLOADER_DOWNLOADED);
			fileDownloadFilter.addAction(BROADCAST_DOWNLOADER_DOWNLOADING);
			fileDownloadFilter.addAction(BROADCAST_DOWNLOADER_PROGRESS);
			fileDownloadFilter.addAction(BROADCAST_DOWNLOADER_CANCELLED);
			fileDownloadFilter.addAction(BROADCAST_DOWNLOADER_ERROR);
			fileDownloadFilter.addCategory(CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloadFilter);
			}
		}
		if (saverReceiver == null) {    // Just to be sure.
			IntentFilter saverFilter = new IntentFilter(BROADCAST_AUDIO_CACHE_SAVED);
			saverFilter.addAction(BROADCAST_AUDIO_CACHE_CANCELLED);
			saverFilter.addAction(BROADCAST_AUDIO_CACHE_ERROR);
			saverFilter.addCategory(CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(BROADCAST_LOADER_LOADED);
			loaderFilter.addAction(BROADCAST_LOADER_FILE_NOT_FOUND);
			loaderFilter.addAction(BROADCAST_LOADER_CANCELLED);
			loaderFilter.addAction(BROADCAST_LOADER_ERROR);
			loaderFilter.addCategory(CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(BROADCAST_UPDATER_SAVED);
			updaterFilter.addAction(BROADCAST_UPDATER_CANCELLED);
			updaterFilter.addAction(BROADCAST_UPDATER_ERROR);
			updaterFilter.addCategory(CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	
	/**
	 * Receivers are unregistered first so no late replies reach this instance. Any unsaved change
	 * then starts a save, which needs the cache field, so it runs before the field is nulled.
	 * Detaching the listeners stops a map that is still in the static registry from calling into
	 * this destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver!=null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		if (cache!=null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * SAVE and LOAD fall back to currentFilename when no filename extra is given. With
	 * ONLY_IF_CHANGED set, a save starts only when lastChangeTime is later than lastSavedTime.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasPendingChanges()) saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(uri);
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// request arrives.
		return START_NOT_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	/*
	 * APIs
	 */

	private void broadcastAlreadyInCache(String from, String to) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ALREADY_IN_CACHE);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FROM_URI, from);
		result.putExtra(EXTRA_TO_PATH, to);

		localBroadcastManager.sendBroadcast(result);
	}

	/**
	 * Both times start at zero, so nothing counts as pending until a status change; for example, a
	 * change at 1000 after a save started at 900 gives true.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * Every status change in the current map stamps lastChangeTime, sends STATUS_CHANGE with the
	 * status name and the key, and forwards the change to the single external listener if one is
	 * set.
	 */
	private CacheStatusApi.StatusListener cacheStatusListener = new CacheStatusApi.StatusListener() {

		@Override
		public void onStatusChanged(String key, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();

			Intent statusChangeIntent = new Intent();
			statusChangeIntent.setAction(BROADCAST_CACHE_STATUS);
			statusChangeIntent.addCategory(CATEGORY_DEFAULT);
			statusChangeIntent.putExtra(EXTRA_STATUS, newStatus.name());
			statusChangeIntent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(statusChangeIntent);

			if (listener != null) listener.onStatusChanged(key, newStatus);
		}
	};

	@Override
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Always saves the map in the cache field, whatever filename is given.
	 */
	void saveCache(String filename) {
		startSaving(filename, cache);
	}

	@Override
	public void setItemState(String key, int priority, CacheItem.Status status) {
		if (cache != null) {
			cache.setState(key, priority, status);
		}
	}

	@Override
	public void setItemStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	void broadcastDownloaded(String from, String to) {
		Intent result = new Intent();
		result.setAction(BROADCAST_DOWNLOADED);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FROM_URI, from);
		result.putExtra(EXTRA_TO_PATH, to);

		localBroadcastManager.sendBroadcast(result);
	}

	void broadcastDownloading(String from, String to) {
		Intent result = new Intent();
		result.setAction(BROADCAST_DOWNLOADING);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FROM_URI, from);
		result.putExtra(EXTRA_TO_PATH, to);

		localBroadcastManager.sendBroadcast(result);
	}

	/**
	 * When nothing is registered under the filename, a new empty map is created, registered and a
	 * load is started for it. Otherwise the registered map is adopted and, with mergeDownloaded,
	 * the previous map's entries are merged into it. currentFilename is updated in both cases.
	 */
	void switchCache(String filename, boolean mergeDownloaded) {
		AudioCacheMap newCache = AudioCacheService.getCache(filename);
		if (newCache==null) {
			cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
			cache.statusListener = cacheStatusListener;
			AudioCacheService.registerCache(filename, cache);
			loadCache(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;
			if (mergeDownloaded && cache!=null && newCache !=cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the URI is already in flight, when it is cached and its file still exists,
	 * or when a download was started. It returns false with no map, an empty URI, or no network.
	 */
	@Override
	public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		// Checked before the null test; isPending returns false for null.
		if (isPending(from)) return true;   // Already in the works
		if (cache != null && ((from != null) && from.length() > 0)) {
			if (!overwrite && cache.isCached(from)) {
				// No need to download if the file is already here.
				String to = cache.getItemPath(from);
				// A cached entry whose file has gone missing falls through to a fresh download.
				if (new File(to).exists()) {
					cache.setStatus(from, CacheItem.Status.READY);
					broadcastAlreadyInCache(from, to);
					return true;
				}
			}
			// Only try if online.
			if (NetworkChecker.isOnline()) {
				cache.setStatus(from, CacheItem.Status.QUEUED);
				File path = new File(cache.getPath());
				//noinspection ResultOfMethodCallIgnored
				path.mkdirs();
				// The map's own temp path is recorded on the item before the downloader starts.
				String partialPath = cache.getTempPath(from);
				cache.setTempPath(from,partialPath);
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra(EXTRA_FROM_URI, from);
				download.putExtra(EXTRA_TO_PATH, cache.getItemPath(from));
				download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				download.putExtra(EXTRA_AUTOPLAY, autoplay);
				// FileDownloaderReceiver compares this tag with currentFilename to decide whether
				// the result belongs to the current cache.
				download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				download.putExtra(EXTRA_OVERWRITE, overwrite);
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				// Responses of type text/html are listed as unacceptable, while the accept header
				// asks for any audio type.
				download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);
				Notification note = getNotificationBuilder()
						.setContentText("")
						.build();
				// Goes foreground and raises activeDownloads before the downloader starts, so the
				// matching decrement in a receiver can only come after.
				startForegroundNotification(note);
				startService(download);
				result = true;
				// The URI is tracked only once the request is sent; later calls for it return true
				// at the isPending check.
				addPendingDownload(from);
			}
		}
		return result;
	}

	/**
	 * Later callers change the shared builder, so each build shows the text and progress set most
	 * recently.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CACHE_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Returns an empty string when there is no map.
	 */
	@Override
	public String getCachePath() {
		String result = "";
		if (cache != null) {
			result = cache.getPath();
		}
		return result;
	}

	@Override
	public void setItemPriority(String key, int priority) {
		if (cache != null) {
			cache.setPriority(key, priority);
		}
	}

	/**
	 * While a save is running, the filename is only remembered in pendingLoad. Otherwise a load
	 * starts unless the same name is already loading. For example, saving "a" then calling
	 * loadCache("b") stores "b"; when the saver reports, loadCache("b") starts the loader and
	 * clears pendingLoad.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (savingFilename != null && savingFilename.length() > 0) {
				pendingLoad = filename;
			} else if (!filename.equals(loadingFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(loadIntent);
				if (filename.equals(pendingLoad)) pendingLoad = "";
			}
		}
	}


	
	void broadcastDeleted(String from, String to) {
		Intent result = new Intent();
		result.setAction(BROADCAST_DELETED);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FROM_URI, from);
		result.putExtra(EXTRA_TO_PATH, to);

		localBroadcastManager.sendBroadcast(result);
	}

	@Override
	public void setItemPinned(String key, boolean pinned) {
		if (cache!=null) {
			cache.setPinned(key, pinned);
		}
	}
	
	/**
	 * Sends the error broadcast with an empty file extra and no message.
	 */
	void broadcastError() {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILE,"");
		
		localBroadcastManager.sendBroadcast(result);
	}

	void broadcastErrorMessage(String from, String message) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_ERROR_MESSAGE, message);
		result.putExtra(EXTRA_FILE, from);

		localBroadcastManager.sendBroadcast(result);
	}
	
	/**
	 * Safe when the set is null or the URI is null.
	 */
	boolean isPending(String uri) {
		return (pendingDownloads!=null && uri != null && pendingDownloads.contains(uri));
	}

	/**
	 * Same as download with no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public boolean downloadItem(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Acts only when online and the key is cached, and then returns true even if the path is empty
	 * and nothing is removed. A file that exists is deleted in the background, and the map is
	 * updated in the callback. A file already missing only unpins the item and resets it to READY,
	 * with no DELETED broadcast.
	 */
	@Override
	public boolean deleteItem(final String key) {
		if (cache != null && key != null && key.length() > 0) {
			if (NetworkChecker.isOnline() && cache.isCached(key)) {
				final String path = cache.getItemPath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public void onDeleteResult(boolean result) {
								if (result) {
									cache.setPinned(key,false);
									cache.setStatus(key,CacheItem.Status.READY);
									broadcastDeleted(key,path);
								} else {
									String message = getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(key,message);
								}
							}
						});
						deleteTask.execute(path);
					} else {
						cache.setPinned(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() when there is no map, never null from this method itself.
	 */
	public CacheItem getItem(String key) {
		CacheItem result;
		if (cache != null) {
			result = cache.getItem(key);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * These lookups return false or an empty string when there is no map, instead of failing.
	 */
	@Override
	public boolean isItemDownloaded(String key) {
		boolean result = false;
		if (cache!=null) {
			result = cache.isDownloaded(key);
		}
		return result;
	}

	@Override
	public boolean isItemCached(String key) {
		boolean result = false;
		if (cache!=null) {
			result = cache.isCached(key);
		}
		return result;
	}

	@Override
	public String getItemPath(String key) {
		String result = "";
		if (cache!=null) {
			result = cache.getItemPath(key);
		}
		return result;
	}

	@Override
	public String getItemFileName(String key) {
		String result = "";
		if (cache!=null) {
			result = cache.getItemFileName(key);
		}
		return result;
	}

	/**
	 * With the merge flag, a loaded file is folded into the current cache by mergeAndDelete, and
	 * LOADED is broadcast only if a map was merged. Without the flag, only the current file is
	 * accepted: switchCache adopts the map registered under that name, merging the in-memory
	 * entries into it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_LOADER_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						if (mergeAndDelete(filename)) {
							// Stamping the change time makes the next saveIfChanged write the
							// merged map.
							lastChangeTime = System.currentTimeMillis();    // Make sure it saves the merged cache
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(pendingLoad)) pendingLoad = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if (BROADCAST_LOADER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load in progress can be cancelled; replies for other names are ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if (BROADCAST_LOADER_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// For merge loads, a missing file is only flagged in preferences; for normal
				// loads, an error is broadcast when it is the load in progress.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if (BROADCAST_LOADER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are ignored; loadingFilename is not reset for them.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * SAVED runs autoplay and always broadcasts DOWNLOADED, while the pending set and counter
	 * change only for a tracked URI. CANCELLED and ERROR only do that bookkeeping and send no
	 * broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_UPDATER_SAVED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key!=null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}
					boolean updateDatastore = isPending(key);
					if (updateDatastore) {
						if (pendingDownloads!=null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if (BROADCAST_UPDATER_CANCELLED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key!=null && key.length() > 0) {
					boolean updateDatastore = isPending(key);
					if (updateDatastore) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (BROADCAST_UPDATER_ERROR.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key!=null && key.length() > 0) {
					boolean updateDatastore = isPending(key);
					if (updateDatastore) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Replies count only for the save in progress. Only success moves lastSavedTime, to the save's
	 * start time. All three outcomes clear savingFilename before running any deferred load, since
	 * loadCache would otherwise defer the load again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_AUDIO_CACHE_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename!=null && filename.equals(savingFilename)) {
					lastSavedTime = savingStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if (BROADCAST_AUDIO_CACHE_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if (BROADCAST_AUDIO_CACHE_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Saves under currentFilename; while that is still empty, startSaving does nothing.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * Sent after the saver confirms the save that was in progress.
	 */
	void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_SAVED);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(result);
	}

	/**
	 * Sent after a loaded file is adopted or merged into the current cache.
	 */
	void broadcastLoaded(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_LOADED);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(result);
	}

	/**
	 * Used for both cancelled saves and cancelled loads, so listeners tell them apart only by
	 * filename.
	 */
	void broadcastCancelled(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_CANCELLED);
		result.addCategory(CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(result);
	}
}
