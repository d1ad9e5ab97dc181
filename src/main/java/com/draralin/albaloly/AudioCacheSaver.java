/*
 * Writes one registered AudioCacheMap to disk per request on the IntentService worker. It runs in
 * the foreground with the notification it shares with AudioCacheUpdater. The map is looked up by
 * filename through AudioCacheService, and the result goes out as a local broadcast carrying that
 * filename.
 */
package com.draralin.albaloly;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name, and broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.draralin.albaloly.extra.FILENAME";

	private static final String BROADCAST_SAVED = "com.draralin.albaloly.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.draralin.albaloly.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.draralin.albaloly.AudioCacheSaver.broadcast.ERROR";

	private static final String CACHE_CHANNEL_ID = "audio_cache";

	private volatile boolean stopped;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/** Started with startForegroundService, the cache writers show this while they work. */
	static Notification savingNotification(Context context) {
		// The channel id must match a channel created elsewhere for the notification to appear on
		// Android 8 and later.
		return new NotificationCompat.Builder(context, CACHE_CHANNEL_ID)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		// Called first, before any work, because a service started with startForegroundService
		// must enter the foreground promptly.
		startForeground(R.id.audio_cache_notification, savingNotification(this));
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR is the default, so a filename with no registered map reports ERROR without writing
		// anything.
		String result = BROADCAST_ERROR;
		// A stop is checked once, before the write; a write already under way is not interrupted.
		if (stopped) {
			result = BROADCAST_CANCELLED;
		} else if (cache != null) {
			try {
				cache.save(this, filename);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
