/*
 * Keeps cache entries keyed by uri in an access-ordered LinkedHashMap, so iteration runs from
 * least to most recently used and the first unpinned entry is the one to evict. Every mutator goes
 * through obtain, which creates a missing entry through add and may evict another to stay within
 * maxItems. Status listeners are called only after the map's monitor is released. save and load
 * write and read the entries in iteration order, so the recency order survives a round trip.
 */
package com.draralin.albaloly;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cached audio items by uri, in least recently used order. When one more item would pass
 * maxItems, the least recently used unpinned item leaves and its file is deleted. The cache file
 * is a JSON array of the items, oldest use first.
 */
public class AudioCacheMap
{
	interface DeleteCallback {
		void onDeleteResult(String from, String path, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String FOLDER = "albaloly";

	/**
	 * Both listener fields are copied into a local before each call, so another thread swapping
	 * one cannot make it null between the check and the call.
	 */
	volatile DeleteCallback deleteListener;
	volatile CacheStatusApi.StatusListener statusListener;

	private final int maxItems;
	/**
	 * The third argument, true, makes get and put count as a use and move the entry to the end;
	 * containsKey and iterating values leave the order alone.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, DeleteCallback deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			add(item);
		}
		return item;
	}

	private void add(CacheItem item) {
		// Replacing an existing key never evicts; only a new key at or above the limit does. With
		// maxItems 3 and three entries, a fourth key evicts one first, so the size stays 3. If
		// every entry is pinned, nothing leaves and the map grows to 4.
		if (!items.containsKey(item.key) && items.size() >= maxItems) {
			evictLeastRecentlyUsed();
		}
		items.put(item.key, item);
	}

	private void evictLeastRecentlyUsed() {
		for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
			CacheItem item = it.next();
			if (!item.pinned) {
				it.remove();
				// The file deleted is the finished file at the item's set or default path, not its
				// .part file.
				File file = new File(pathOf(item.key, item));
				if (file.exists()) {
					boolean deleted = file.delete();
					DeleteCallback callback = deleteListener;
					if (callback != null) callback.onDeleteResult(item.key, file.getPath(), deleted);
				}
				return;
			}
		}
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		CacheStatusApi.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	/**
	 * The listener runs after the synchronized block ends, on the caller's thread, with the map
	 * unlocked.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			obtain(key).status = status;
		}
		notifyStatus(key, status);
	}

	public void setState(String key, int priority, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.priority = priority;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setPriority(String key, int priority) {
		obtain(key).priority = priority;
	}

	public synchronized void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).path = path;
	}

	public synchronized void setTempPath(String key, String tempPath) {
		obtain(key).tempPath = tempPath;
	}

	/** Where FileDownloader writes the file until it is complete. */
	public String getTempPath(String key) {
		return getItemPath(key) + ".part";
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getItemPath(String key) {
		// items.get counts as a use, so asking for a path moves the entry to the most recent end.
		return pathOf(key, items.get(key));
	}

	private String pathOf(String key, CacheItem item) {
		if (item != null && item.path != null && item.path.length() > 0) return item.path;
		return getPath() + "/" + getItemFileName(key);
	}

	/** The last segment of the uri's path: "http://host/a/song.mp3" gives "song.mp3". */
	public String getItemFileName(String key) {
		String segment = Uri.parse(key).getLastPathSegment();
		return segment != null ? segment : "";
	}

	/** The app's folder under the public Music directory, where the audio files are kept. */
	public String getPath() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER).getPath();
	}

	public synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	/** Copies the other map's pinned (downloaded) items over this map's entries for those keys. */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under other's lock and added under this one, so the two monitors are
		// never held at the same time.
		List<CacheItem> downloaded = new ArrayList<>();
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				if (item.pinned) downloaded.add(new CacheItem(item));
			}
		}
		synchronized (this) {
			// Each copy replaces this map's entry for the same key and becomes the most recent; a
			// new key may evict an unpinned entry.
			for (CacheItem item : downloaded) add(item);
		}
	}

	/** Writes the map to the app's private file of that name. */
	synchronized void save(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// tempPath is not written, so loaded items come back without one. JSONObject.put with
			// a null path drops the field, which load reads back as null.
			for (CacheItem item : items.values()) {
				array.put(new JSONObject()
						.put("key", item.key)
						.put("path", item.path)
						.put("priority", item.priority)
						.put("pinned", item.pinned)
						.put("status", item.status.name()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Adds the items of the app's private file of that name; FileNotFoundException when there is
	 * none.
	 */
	synchronized void load(Context context, String filename) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) text.write(buffer, 0, count);
		}
		try {
			JSONArray array = new JSONArray(text.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem(json.getString("key"));
				item.path = json.optString("path", null);
				item.priority = json.optInt("priority");
				item.pinned = json.optBoolean("pinned");
				// A missing status reads as READY. An unknown name throws
				// IllegalArgumentException, which is turned into IOException like a JSON error;
				// items added before the bad entry stay in the map.
				item.status = CacheItem.Status.valueOf(json.optString("status", CacheItem.Status.READY.name()));
				// add applies the limit as items arrive, so a file with more entries than maxItems
				// keeps all pinned entries and the later unpinned ones.
				add(item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
