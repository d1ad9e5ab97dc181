/*
 * Lists what a bound client does with the audio cache: change an item's state, start or delete
 * downloads, ask whether an item is cached or downloaded, and resolve paths.
 */
package com.draralin.albaloly;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it: AudioCacheService implements it, and its binder
 * hands the service out.
 */
public interface CacheStatusApi
{
	interface StatusListener {
		/**
		 * AudioCacheMap calls this after releasing its lock, on the thread that changed the
		 * status.
		 */
		void onStatusChanged(String key, CacheItem.Status newStatus);
	}

	void setStatusListener(StatusListener listener);

	void setItemState(String key, int priority, CacheItem.Status status);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemPriority(String key, int priority);

	void setItemPinned(String key, boolean pinned);

	boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadItem(String key);

	boolean deleteItem(String key);

	boolean isItemDownloaded(String key);

	boolean isItemCached(String key);

	String getCachePath();

	String getItemPath(String key);

	String getItemFileName(String key);
}
