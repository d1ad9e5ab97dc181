/*
 * Handles only SET_DOWNLOADED requests. It takes the map registered for the named cache file, or
 * else reads that file, marks the key as a pinned download at the given path, and writes the file
 * back. Pinning keeps the entry out of eviction. Every extra of the request comes back in the
 * reply broadcast.
 */
package com.draralin.albaloly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the key becomes
 * pinned and DOWNLOADED at EXTRA_PATH in that file's map, and the file is written. It broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.draralin.albaloly.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draralin.albaloly.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.draralin.albaloly.extra.KEY";
	private static final String EXTRA_PATH = "com.draralin.albaloly.extra.PATH";

	private static final String BROADCAST_SAVED = "com.draralin.albaloly.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.draralin.albaloly.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.draralin.albaloly.AudioCacheUpdater.broadcast.ERROR";

	private volatile boolean stopped;

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are ignored and get no reply.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = BROADCAST_ERROR;
		try {
			// The registered map, else the file, else a new map.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					cache.load(this, filename);
				} catch (FileNotFoundException e) {
					// A file not written yet starts empty.
				}
			}
			// The three setters each take the map's lock separately. When the key is new and the
			// map is full, the first one may evict another unpinned entry before this key is
			// pinned.
			cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
			cache.setPinned(key, true);
			// setStatus notifies the map's status listener; a map created here has none.
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A stop skips only the write: a registered map already holds the change in memory.
			if (stopped) {
				result = BROADCAST_CANCELLED;
			} else {
				cache.save(this, filename);
				result = BROADCAST_SAVED;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
