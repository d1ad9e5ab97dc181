/*
 * A mutable record with public fields; AudioCacheMap guards it with its own lock, and CacheItem
 * does no locking itself.
 */
package com.draralin.albaloly;

/**
 * One entry of an AudioCacheMap: the uri it is kept under and what is known of its file.
 */
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String key;
	public String path;
	public String tempPath;
	public int priority;
	public boolean pinned;
	public Status status = Status.READY;

	public CacheItem(String key) {
		this.key = key;
	}

	/**
	 * Copies every field, tempPath included, so the entries mergeFrom adds share no object with
	 * the other map's entries.
	 */
	CacheItem(CacheItem other) {
		this(other.key);
		path = other.path;
		tempPath = other.tempPath;
		priority = other.priority;
		pinned = other.pinned;
		status = other.status;
	}

	/** Stands in for an unknown key, so callers never get null. */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
