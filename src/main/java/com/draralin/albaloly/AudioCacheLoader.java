/*
 * Runs on the IntentService worker thread, one request at a time. Each request's file is read into
 * a fresh AudioCacheMap. That map is registered with AudioCacheService only if the service has not
 * been destroyed in the meantime. The outcome goes out as a local broadcast that echoes the
 * filename and the merge-and-delete flag, so a receiver knows what to do with the registered map.
 */
package com.draralin.albaloly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file EXTRA_FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache), and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED
 * with the filename and EXTRA_MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Same extra name as AudioCacheSaver's, so one filename extra serves both services.
	 */
	private static final String EXTRA_FILENAME = "com.draralin.albaloly.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.draralin.albaloly.extra.MERGE_AND_DELETE";

	private static final String BROADCAST_LOADED = "com.draralin.albaloly.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.draralin.albaloly.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.draralin.albaloly.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.draralin.albaloly.AudioCacheLoader.broadcast.ERROR";

	/**
	 * onDestroy sets this on the main thread and the worker reads it, hence volatile.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cache.load(this, filename);
			// Checked only after the whole file has been read: a stop during the read still lets
			// the read finish, and the map is then dropped without being registered.
			if (stopped) {
				result = BROADCAST_CANCELLED;
			} else {
				AudioCacheService.registerCache(filename, cache);
				result = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported apart from an unreadable one and is not logged.
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		// When the request lacks the flag, it is echoed as false.
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
